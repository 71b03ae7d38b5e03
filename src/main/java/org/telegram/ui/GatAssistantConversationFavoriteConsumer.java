/*
 * Holds a conversation and a JSON object until a File arrives, then passes both with the file to
 * conversation.encodeAndSendFavorite. The raw Consumer accepts any object, but a non-null value
 * that is not a File fails the cast.
 */
package org.telegram.ui;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class GatAssistantConversationFavoriteConsumer implements Consumer {
    public final GatAssistantConversation conversation;
    public final JSONObject json;

    public GatAssistantConversationFavoriteConsumer(GatAssistantConversation conversation, JSONObject json) {
        this.conversation = conversation;
        this.json = json;
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        this.conversation.encodeAndSendFavorite(this.json, (File) value);
    }
}
