/*
 * Confirms from server responses that an outgoing message was delivered. acknowledgedId extracts
 * the server message ID from a send response. contains and matches look for the outgoing message
 * among new-message updates. recovered rebuilds an update set from a fetched message list, using
 * the pts values of the original send response.
 */
package org.telegram.ui;

import org.telegram.tgnet.TLRPC;

final class GatFundsCardDelivery {

    static int acknowledgedId(TLRPC.Updates response, long randomId) {
        if (response instanceof TLRPC.TL_updateShortSentMessage) {
            // The short form has no random ID to compare, so it is accepted only if it is outgoing
            // with a positive ID; 0 means not acknowledged.
            return response.out && response.id > 0 ? response.id : 0;
        }
        for (TLRPC.Update update : response.updates) {
            // Links the server ID to the request through its random_id; the first matching update
            // wins.
            if (update instanceof TLRPC.TL_updateMessageID && ((TLRPC.TL_updateMessageID) update).random_id == randomId) {
                return ((TLRPC.TL_updateMessageID) update).id;
            }
        }
        return 0;
    }

    static boolean contains(TLRPC.Updates updates, long senderId, long dialogId, String message) {
        for (TLRPC.Update update : updates.updates) {
            // Only new-message and new-channel-message updates carry a message; all other update
            // types yield null and never match.
            TLRPC.Message value = update instanceof TLRPC.TL_updateNewMessage ? ((TLRPC.TL_updateNewMessage) update).message
                : update instanceof TLRPC.TL_updateNewChannelMessage ? ((TLRPC.TL_updateNewChannelMessage) update).message : null;
            if (matches(value, senderId, dialogId, message)) {
                return true;
            }
        }
        return false;
    }

    static boolean matches(TLRPC.Message value, long senderId, long dialogId, String message) {
        // The message must be outgoing, have a positive ID and text exactly equal to the expected
        // string, and have a peer.
        if (value == null || value.id <= 0 || !value.out || !message.equals(value.message) || value.peer_id == null) {
            return false;
        }
        // Builds the dialog ID: users keep their positive ID, while chats and channels are
        // negated; for example, channel_id 555 gives -555.
        long peer = value.peer_id.user_id != 0 ? value.peer_id.user_id
            : -(value.peer_id.chat_id != 0 ? value.peer_id.chat_id : value.peer_id.channel_id);
        // A message without from_id is rejected even if the peer matches.
        return peer == dialogId && value.from_id != null && value.from_id.user_id == senderId;
    }

    static TLRPC.Updates recovered(TLRPC.messages_Messages response, TLRPC.Updates sent, int messageId,
        long senderId, long dialogId, String message, boolean channel) {
        if (response == null) {
            return null;
        }
        for (TLRPC.Message value : response.messages) {
            // Both the expected message ID and its content must match; other messages in the list
            // are skipped.
            if (value.id != messageId || !matches(value, senderId, dialogId, message)) {
                continue;
            }
            TLRPC.TL_updates updates = new TLRPC.TL_updates();
            // Carries the users and chats from the response so the rebuilt updates can resolve the
            // message's peers.
            updates.users.addAll(response.users);
            updates.chats.addAll(response.chats);
            updates.date = value.date;
            // The channel flag picks the update type; both types take pts and pts_count from the
            // original send response.
            if (channel) {
                TLRPC.TL_updateNewChannelMessage update = new TLRPC.TL_updateNewChannelMessage();
                update.message = value;
                update.pts = sent.pts;
                update.pts_count = sent.pts_count;
                updates.updates.add(update);
            } else {
                TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
                update.message = value;
                update.pts = sent.pts;
                update.pts_count = sent.pts_count;
                updates.updates.add(update);
            }
            return updates;
        }
        return null;
    }
}
