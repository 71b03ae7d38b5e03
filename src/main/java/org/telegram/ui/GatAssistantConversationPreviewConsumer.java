/*
 * Captures a conversation, a JSON object and a view, and once a File arrives passes all three with
 * the file to conversation.openImagePreview. A non-null value that is not a File fails the cast in
 * accept.
 */
package org.telegram.ui;

import android.view.View;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class GatAssistantConversationPreviewConsumer implements Consumer {
    public final GatAssistantConversation conversation;
    public final JSONObject json;
    public final View view;

    public GatAssistantConversationPreviewConsumer(GatAssistantConversation conversation, JSONObject json, View view) {
        this.conversation = conversation;
        this.json = json;
        this.view = view;
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        this.conversation.openImagePreview(this.json, this.view, (File) value);
    }
}
