/*
 * Holds ten values captured while a ChatActivity menu is built. On a click it passes all of them,
 * plus the clicked View, to ChatActivity._lambda$createMenu$292. Nothing is computed here. The
 * constructor's argument order must match the target method's parameter order, because the fields
 * are read back in declaration order.
 */
package org.telegram.ui;

import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda282 implements View.OnClickListener {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ ArrayList f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ TLRPC.InputPeer f$6;
    /**
     * f$7 keeps a reference to an int array, not a copy, so the click sees whatever the array
     * holds at that moment.
     */
    public final /* synthetic */ int[] f$7;
    public final /* synthetic */ CharSequence f$8;
    public final /* synthetic */ boolean f$9;
    public final /* synthetic */ Utilities.CallbackReturn f$10;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda282(ChatActivity chatActivity, int i, ArrayList arrayList, String str, String str2, String str3, TLRPC.InputPeer inputPeer, int[] iArr, CharSequence charSequence, boolean z, Utilities.CallbackReturn callbackReturn) {
        this.f$0 = chatActivity;
        this.f$1 = i;
        this.f$2 = arrayList;
        this.f$3 = str;
        this.f$4 = str2;
        this.f$5 = str3;
        this.f$6 = inputPeer;
        this.f$7 = iArr;
        this.f$8 = charSequence;
        this.f$9 = z;
        this.f$10 = callbackReturn;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked View is appended as the last argument, after every captured value.
        this.f$0._lambda$createMenu$292$org_telegram_ui_ChatActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
