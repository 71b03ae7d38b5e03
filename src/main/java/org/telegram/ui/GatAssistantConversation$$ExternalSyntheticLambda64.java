package org.telegram.ui;

import java.io.File;
import java.util.function.Consumer;

public final /* synthetic */ class GatAssistantConversation$$ExternalSyntheticLambda64 implements Consumer {
    public final /* synthetic */ GatAssistantConversation f$0;

    public /* synthetic */ GatAssistantConversation$$ExternalSyntheticLambda64(GatAssistantConversation conversation) {
        this.f$0 = conversation;
    }

    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        this.f$0.showForwardChooser((File) value);
    }
}
