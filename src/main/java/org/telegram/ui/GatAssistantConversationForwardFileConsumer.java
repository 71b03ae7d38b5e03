/*
 * Defers conversation.showForwardChooser until a File arrives; a non-null value of another type
 * fails the cast in accept, and andThen keeps the interface's default chaining.
 */
package org.telegram.ui;

import java.io.File;
import java.util.function.Consumer;

public final class GatAssistantConversationForwardFileConsumer implements Consumer {
    public final GatAssistantConversation conversation;

    public GatAssistantConversationForwardFileConsumer(GatAssistantConversation conversation) {
        this.conversation = conversation;
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        this.conversation.showForwardChooser((File) value);
    }
}
