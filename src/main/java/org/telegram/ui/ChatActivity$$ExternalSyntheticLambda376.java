/*
 * Lets a ChatActivity.ChatActivityFragmentView serve as an IBlur3Capture source. capture draws
 * through the view's drawList with the caller's canvas and rectangle. Hash calculation is left to
 * the interface default in IBlur3Capture$_CC.
 */
package org.telegram.ui;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture$_CC;
import org.telegram.ui.Components.blur3.capture.IBlur3Hash;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda376 implements IBlur3Capture {
    public final /* synthetic */ ChatActivity.ChatActivityFragmentView f$0;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda376(ChatActivity.ChatActivityFragmentView chatActivityFragmentView) {
        this.f$0 = chatActivityFragmentView;
    }

    @Override // org.telegram.ui.Components.blur3.capture.IBlur3Capture
    public /* synthetic */ void captureCalculateHash(IBlur3Hash iBlur3Hash, RectF rectF) {
        // captureCalculateHash is not customised, so the default helper decides what goes into the
        // hash.
        IBlur3Capture$_CC.$default$captureCalculateHash(this, iBlur3Hash, rectF);
    }

    @Override // org.telegram.ui.Components.blur3.capture.IBlur3Capture
    public final void capture(Canvas canvas, RectF rectF) {
        // The canvas and rectangle go straight to drawList without any save, clip or translation
        // here. Any canvas state needed must be set by the caller or by drawList.
        this.f$0.drawList(canvas, rectF);
    }
}
