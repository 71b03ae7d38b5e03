package org.telegram.ui;

import android.app.Activity;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class GatAssistantConversation$$ExternalSyntheticLambda23 implements Consumer {
    public final /* synthetic */ GatAssistantConversation f$0;
    public final /* synthetic */ Activity f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ GatAssistantConversation$$ExternalSyntheticLambda23(GatAssistantConversation conversation, Activity activity, JSONObject json) {
        this.f$0 = conversation;
        this.f$1 = activity;
        this.f$2 = json;
    }

    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        this.f$0.saveDownloadedFile(this.f$1, this.f$2, (File) value);
    }
}
