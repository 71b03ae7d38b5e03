package org.telegram.ui;

import android.view.View;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class GatAssistantConversation$$ExternalSyntheticLambda58 implements Consumer {
    public final /* synthetic */ GatAssistantConversation f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ View f$2;

    public /* synthetic */ GatAssistantConversation$$ExternalSyntheticLambda58(GatAssistantConversation conversation, JSONObject json, View view) {
        this.f$0 = conversation;
        this.f$1 = json;
        this.f$2 = view;
    }

    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        this.f$0.openImagePreview(this.f$1, this.f$2, (File) value);
    }
}
