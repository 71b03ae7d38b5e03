package org.telegram.ui;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

public final /* synthetic */ class GatAssistantConversation$$ExternalSyntheticLambda33 implements Runnable {
    public final /* synthetic */ GatAssistantConversation f$0;
    public final /* synthetic */ BooleanSupplier f$1;
    public final /* synthetic */ boolean[] f$2;
    public final /* synthetic */ ArrayList f$3;
    public final /* synthetic */ ArrayList f$4;
    public final /* synthetic */ ArrayList f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ DialogsActivity f$9;

    public /* synthetic */ GatAssistantConversation$$ExternalSyntheticLambda33(GatAssistantConversation conversation, BooleanSupplier supplier, boolean[] flags, ArrayList firstList, ArrayList secondList, ArrayList thirdList, boolean flag, int firstValue, int secondValue, DialogsActivity dialogsActivity) {
        this.f$0 = conversation;
        this.f$1 = supplier;
        this.f$2 = flags;
        this.f$3 = firstList;
        this.f$4 = secondList;
        this.f$5 = thirdList;
        this.f$6 = flag;
        this.f$7 = firstValue;
        this.f$8 = secondValue;
        this.f$9 = dialogsActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0.sendToDialogs(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
