// Stand-in for the framework's message wrapper.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessageObject {
    public final int currentAccount;
    public TLRPC.Message messageOwner;

    public MessageObject(int account, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = account;
        messageOwner = message;
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        TLRPC.Peer peer = messageOwner.peer_id;
        if (peer == null) {
            return 0;
        }
        return peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    public boolean isMediaEmpty() {
        return messageOwner.media == null || messageOwner.media instanceof TLRPC.TL_messageMediaEmpty;
    }
}
