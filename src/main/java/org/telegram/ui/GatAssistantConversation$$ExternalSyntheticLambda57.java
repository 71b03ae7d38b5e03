package org.telegram.ui;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class GatAssistantConversation$$ExternalSyntheticLambda57 implements Consumer {
    public final /* synthetic */ GatAssistantConversation f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ GatAssistantConversation$$ExternalSyntheticLambda57(GatAssistantConversation conversation, JSONObject json) {
        this.f$0 = conversation;
        this.f$1 = json;
    }

    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        this.f$0.encodeAndSendFavorite(this.f$1, (File) value);
    }
}
