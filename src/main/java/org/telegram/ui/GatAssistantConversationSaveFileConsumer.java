/*
 * Captures a conversation, an Activity and a JSON object, and accept passes them with the arriving
 * File to conversation.saveDownloadedFile. The Activity stays referenced for as long as this
 * consumer lives.
 */
package org.telegram.ui;

import android.app.Activity;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class GatAssistantConversationSaveFileConsumer implements Consumer {
    public final GatAssistantConversation conversation;
    public final Activity activity;
    public final JSONObject json;

    public GatAssistantConversationSaveFileConsumer(GatAssistantConversation conversation, Activity activity, JSONObject json) {
        this.conversation = conversation;
        this.activity = activity;
        this.json = json;
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        this.conversation.saveDownloadedFile(this.activity, this.json, (File) value);
    }
}
