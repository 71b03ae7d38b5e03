/*
 * ThemeDescription delegate that calls _lambda$getThemeDescriptions$388 on one ChatActivity when a
 * color has been set. Animation progress reports go to the interface's default helper instead.
 */
package org.telegram.ui;

import org.telegram.ui.ActionBar.ThemeDescription;
import org.telegram.ui.ActionBar.ThemeDescription$ThemeDescriptionDelegate$_CC;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda378 implements ThemeDescription.ThemeDescriptionDelegate {
    public final /* synthetic */ ChatActivity f$0;

    @Override // org.telegram.ui.ActionBar.ThemeDescription.ThemeDescriptionDelegate
    public /* synthetic */ void onAnimationProgress(float f) {
        // No ChatActivity-specific behaviour is attached to progress updates.
        ThemeDescription$ThemeDescriptionDelegate$_CC.$default$onAnimationProgress(this, f);
    }

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda378(ChatActivity chatActivity) {
        this.f$0 = chatActivity;
    }

    @Override // org.telegram.ui.ActionBar.ThemeDescription.ThemeDescriptionDelegate
    public final void didSetColor() {
        // didSetColor takes no arguments, so the target must read any new colors itself.
        this.f$0._lambda$getThemeDescriptions$388$org_telegram_ui_ChatActivity();
    }
}
