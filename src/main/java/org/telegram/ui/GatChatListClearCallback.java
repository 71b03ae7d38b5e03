package org.telegram.ui;

import android.content.Context;

import java.util.function.BiConsumer;

public final class GatChatListClearCallback implements BiConsumer {
    public final GatChatListActivity activity;
    public final long generation;
    public final Context context;

    public GatChatListClearCallback(GatChatListActivity activity, long generation, Context context) {
        this.activity = activity;
        this.generation = generation;
        this.context = context;
    }

    @Override
    public final void accept(Object ok, Object message) {
        this.activity.onChatListCleared(this.generation, this.context, (Boolean) ok, (String) message);
    }

    @Override
    public BiConsumer andThen(BiConsumer biConsumer) {
        return BiConsumer.super.andThen(biConsumer);
    }
}
