/*
 * Carries the state captured when a forward request is sent and, when the network layer calls run
 * with a response or error, passes all of it unchanged to
 * GatGroupChatActivity.onForwardSelectedGroupMessageResponse. The class holds no logic of its own.
 * Every field is final and set only in the constructor, so the callback hands back exactly the
 * values of the request that created it.
 */
package org.telegram.ui;

import android.content.Context;

import java.util.ArrayList;

import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Hands the forward request's response back to GatGroupChatActivity. */
public final class GatGroupChatForwardRequestDelegate implements RequestDelegate {
    public final GatGroupChatActivity activity;
    public final int[] indexes;
    public final CharSequence title;
    public final MessagesStorage.TopicKey topicKey;
    public final boolean flag;
    public final int firstIndex;
    public final int secondIndex;
    public final String[] names;
    public final int[] counts;
    public final Context context;
    public final DialogsActivity dialogsActivity;
    /**
     * Raw list passed through with no element type check.
     */
    public final ArrayList items;
    public final int position;

    public GatGroupChatForwardRequestDelegate(GatGroupChatActivity activity, int[] indexes,
                                             CharSequence title, MessagesStorage.TopicKey topicKey,
                                             boolean flag, int firstIndex, int secondIndex,
                                             String[] names, int[] counts, Context context,
                                             DialogsActivity dialogsActivity, ArrayList items,
                                             int position) {
        this.activity = activity;
        this.indexes = indexes;
        this.title = title;
        this.topicKey = topicKey;
        this.flag = flag;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.names = names;
        this.counts = counts;
        this.context = context;
        this.dialogsActivity = dialogsActivity;
        this.items = items;
        this.position = position;
    }

    @Override
    public void run(TLObject response, TLRPC.TL_error error) {
        // Both response and error are forwarded; the activity method decides which one is set.
        activity.onForwardSelectedGroupMessageResponse(indexes, title, topicKey, flag,
                firstIndex, secondIndex, names, counts, context, dialogsActivity, items, position, response, error);
    }
}
