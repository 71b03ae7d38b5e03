/*
 * Utilities.Callback that receives a HashMap and hands it to
 * ChatActivity._lambda$didSelectDialogsWithPermissions$356. It sends along GatForwardPermissions,
 * a DialogsActivity, two lists, a CharSequence, a flag and two ints captured beforehand. Unlike
 * ChatActivity$$ExternalSyntheticLambda381, the permissions are already known and the callback
 * waits for a map instead.
 */
package org.telegram.ui;

import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.Utilities;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda382 implements Utilities.Callback {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ GatForwardPermissions f$1;
    public final /* synthetic */ DialogsActivity f$2;
    public final /* synthetic */ ArrayList f$3;
    public final /* synthetic */ CharSequence f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ ArrayList f$8;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda382(ChatActivity chatActivity, GatForwardPermissions gatForwardPermissions, DialogsActivity dialogsActivity, ArrayList arrayList, CharSequence charSequence, boolean z, int i, int i2, ArrayList arrayList2) {
        this.f$0 = chatActivity;
        this.f$1 = gatForwardPermissions;
        this.f$2 = dialogsActivity;
        this.f$3 = arrayList;
        this.f$4 = charSequence;
        this.f$5 = z;
        this.f$6 = i;
        this.f$7 = i2;
        this.f$8 = arrayList2;
    }

    @Override // org.telegram.messenger.Utilities.Callback
    public final void run(Object obj) {
        // The raw HashMap cast accepts any HashMap whatever its key and value types, and null
        // passes too. Any other object throws ClassCastException.
        this.f$0._lambda$didSelectDialogsWithPermissions$356$org_telegram_ui_ChatActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, (HashMap) obj);
    }
}
