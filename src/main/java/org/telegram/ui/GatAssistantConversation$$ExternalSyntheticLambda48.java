package org.telegram.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

public final /* synthetic */ class GatAssistantConversation$$ExternalSyntheticLambda48 implements Consumer {
    public final /* synthetic */ GatAssistantConversation f$0;
    public final /* synthetic */ ArrayList f$1;
    public final /* synthetic */ ArrayList f$2;
    public final /* synthetic */ ArrayList f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ GatAssistantConversation$$ExternalSyntheticLambda48(GatAssistantConversation conversation, ArrayList firstList, ArrayList secondList, ArrayList thirdList, int count) {
        this.f$0 = conversation;
        this.f$1 = firstList;
        this.f$2 = secondList;
        this.f$3 = thirdList;
        this.f$4 = count;
    }

    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        this.f$0._lambda$prepareSelectedMedia$53$org_telegram_ui_GatAssistantConversation(this.f$1, this.f$2, this.f$3, this.f$4, (File) value);
    }
}
