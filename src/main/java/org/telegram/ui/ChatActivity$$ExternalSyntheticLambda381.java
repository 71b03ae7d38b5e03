/*
 * Consumer that waits for a GatForwardPermissions value, then calls
 * ChatActivity._lambda$didSelectDialogsWithPermissions$355. It passes along a DialogsActivity, two
 * lists, a string, two flags, two ints and a TopicsFragment captured earlier. The received
 * permissions are appended as the last argument. It holds no logic of its own.
 */
package org.telegram.ui;

import java.util.ArrayList;
import java.util.function.Consumer;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda381 implements Consumer {
    public final /* synthetic */ ChatActivity f$0;
    /**
     * f$1 and f$8 hold references to screen objects, which stay reachable for as long as this
     * consumer is.
     */
    public final /* synthetic */ DialogsActivity f$1;
    public final /* synthetic */ ArrayList f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ TopicsFragment f$8;
    public final /* synthetic */ ArrayList f$9;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda381(ChatActivity chatActivity, DialogsActivity dialogsActivity, ArrayList arrayList, String str, boolean z, boolean z2, int i, int i2, TopicsFragment topicsFragment, ArrayList arrayList2) {
        this.f$0 = chatActivity;
        this.f$1 = dialogsActivity;
        this.f$2 = arrayList;
        this.f$3 = str;
        this.f$4 = z;
        this.f$5 = z2;
        this.f$6 = i;
        this.f$7 = i2;
        this.f$8 = topicsFragment;
        this.f$9 = arrayList2;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // A non-GatForwardPermissions object throws ClassCastException at the cast, while null
        // passes through to the target unchanged.
        this.f$0._lambda$didSelectDialogsWithPermissions$355$org_telegram_ui_ChatActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, (GatForwardPermissions) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        // andThen is the standard Consumer default: this accept runs first, then the given
        // consumer.
        return Consumer.super.andThen(consumer);
    }
}
