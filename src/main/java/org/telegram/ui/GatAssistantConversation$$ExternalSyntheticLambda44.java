package org.telegram.ui;

import java.util.function.Consumer;

public final /* synthetic */ class GatAssistantConversation$$ExternalSyntheticLambda44 implements Consumer {
    public final /* synthetic */ Runnable f$0;

    public /* synthetic */ GatAssistantConversation$$ExternalSyntheticLambda44(Runnable runnable) {
        this.f$0 = runnable;
    }

    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        GatAssistantConversation._lambda$showForwardChooser$57(this.f$0, (GatForwardPermissions) value);
    }
}
