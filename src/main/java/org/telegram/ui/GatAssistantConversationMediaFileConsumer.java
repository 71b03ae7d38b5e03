/*
 * Waits for a File and then calls conversation.onSelectedMediaFile with the three captured lists,
 * the captured count and that file, in that order. The lists are held by reference, so their
 * contents when accept runs are what the conversation sees, while count is fixed when the consumer
 * is built.
 */
package org.telegram.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

public final class GatAssistantConversationMediaFileConsumer implements Consumer {
    public final GatAssistantConversation conversation;
    public final ArrayList firstList;
    public final ArrayList secondList;
    public final ArrayList thirdList;
    public final int count;

    public GatAssistantConversationMediaFileConsumer(GatAssistantConversation conversation, ArrayList firstList, ArrayList secondList, ArrayList thirdList, int count) {
        this.conversation = conversation;
        this.firstList = firstList;
        this.secondList = secondList;
        this.thirdList = thirdList;
        this.count = count;
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object value) {
        this.conversation.onSelectedMediaFile(this.firstList, this.secondList, this.thirdList, this.count, (File) value);
    }
}
