// Stand-in for the backend's messages area: each account's dialogs and messages kept in memory (both sides of a private
// chat hold their own copy, numbered per account): send (text, photos, files), forward, history, read, delete; users.getUsers;
// a new message reaches the peer as a pushed update.
package org.telegram.tgnet;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;

public class ServerMessages implements StandInServer.Handler {
    /** One account's messages (oldest first) with its own message ids, and per dialog the read marks {inbox, outbox}. */
    private static final class Box {
        final ArrayList<TLRPC.Message> messages = new ArrayList<>();
        final HashMap<Long, int[]> readMarks = new HashMap<>();
        final HashSet<Long> keptEmpty = new HashSet<>();
        int lastId;
        int pts;
    }

    /** The most messages one deleteHistory call removes. */
    private static final int HISTORY_BATCH = 100;

    private final HashMap<Long, Box> boxes = new HashMap<>();
    private long lastMediaId;
    // The peer's copy of each message, both ways: a delete for both sides removes it too.
    private final IdentityHashMap<TLRPC.Message, TLRPC.Message> twins = new IdentityHashMap<>();

    @Override
    public Object[] handle(StandInServer server, long userId, TLObject request) {
        if (request instanceof TLRPC.TL_users_getUsers) {
            Vector result = new Vector();
            for (TLRPC.InputUser input : ((TLRPC.TL_users_getUsers) request).id) {
                TLRPC.User user = user(server, userId, input.user_id);
                if (user != null) {
                    result.objects.add(user);
                }
            }
            return StandInServer.reply(result);
        } else if (request instanceof TLRPC.TL_messages_getDialogs) {
            return StandInServer.reply(dialogs(server, userId));
        } else if (request instanceof TLRPC.TL_messages_getPinnedDialogs) {
            // pins are kept by the app on the device; the server pins nothing
            return StandInServer.reply(new TLRPC.TL_messages_peerDialogs());
        } else if (request instanceof TLRPC.TL_messages_getHistory) {
            return history(server, userId, (TLRPC.TL_messages_getHistory) request);
        } else if (request instanceof TLRPC.TL_messages_getMessages) {
            return byIds(server, userId, ((TLRPC.TL_messages_getMessages) request).id);
        } else if (request instanceof TLRPC.TL_messages_sendMessage) {
            return send(server, userId, (TLRPC.TL_messages_sendMessage) request);
        } else if (request instanceof TLRPC.TL_messages_sendMedia) {
            return sendMedia(server, userId, (TLRPC.TL_messages_sendMedia) request);
        } else if (request instanceof TLRPC.TL_messages_forwardMessages) {
            return forward(server, userId, (TLRPC.TL_messages_forwardMessages) request);
        } else if (request instanceof TLRPC.TL_messages_deleteMessages) {
            return delete(userId, (TLRPC.TL_messages_deleteMessages) request);
        } else if (request instanceof TLRPC.TL_messages_deleteHistory) {
            return deleteHistory(server, userId, (TLRPC.TL_messages_deleteHistory) request);
        } else if (request instanceof TLRPC.TL_messages_readHistory) {
            return readHistory(server, userId, (TLRPC.TL_messages_readHistory) request);
        } else if (request instanceof TLRPC.TL_messages_markDialogUnread) {
            TLRPC.InputDialogPeer peer = ((TLRPC.TL_messages_markDialogUnread) request).peer;
            long dialogId = peer == null ? 0 : dialogId(server, userId, peer.peer);
            if (dialogId == 0) {
                return StandInServer.error(400, "PEER_ID_INVALID");
            }
            // unread=true is ignored and unread=false reads the dialog up to its last incoming
            // message; the real server only sets or clears a separate unread mark.
            if (!((TLRPC.TL_messages_markDialogUnread) request).unread) {
                marks(box(userId), dialogId)[0] = lastIncoming(box(userId), dialogId);
            }
            return StandInServer.reply(new TLRPC.TL_boolTrue());
        }
        return null;
    }

    private Box box(long userId) {
        return boxes.computeIfAbsent(userId, id -> new Box());
    }

    private static int[] marks(Box box, long dialogId) {
        return box.readMarks.computeIfAbsent(dialogId, id -> new int[2]);
    }

    /** The user as the viewer sees it: the server's account copied, self only for the viewer's own. */
    static TLRPC.User user(StandInServer server, long viewerId, long id) {
        TLRPC.User account = server.getUser(id);
        if (account == null) {
            return null;
        }
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = account.id;
        user.access_hash = account.access_hash;
        user.first_name = account.first_name;
        user.last_name = account.last_name;
        user.username = account.username;
        user.phone = account.phone;
        user.photo = account.photo;
        // The phone is copied for every viewer here, whereas the real server applies the owner's
        // privacy settings to it.
        user.status = account.status;
        user.self = id == viewerId;
        return user;
    }

    /** The dialog an input peer names for this user; 0 when it names no one the server knows. A group is -id, for its members. */
    private static long dialogId(StandInServer server, long userId, TLRPC.InputPeer peer) {
        if (peer instanceof TLRPC.TL_inputPeerSelf) {
            return userId;
        }
        if (peer instanceof TLRPC.TL_inputPeerChat) {
            return server.chats.isMember(peer.chat_id, userId) ? -peer.chat_id : 0;
        }
        if (peer instanceof TLRPC.TL_inputPeerUser && server.getUser(peer.user_id) != null) {
            return peer.user_id;
        }
        return 0;
    }

    private static TLRPC.Peer peer(long dialogId) {
        TLRPC.Peer peer = dialogId > 0 ? new TLRPC.TL_peerUser() : new TLRPC.TL_peerChat();
        peer.user_id = Math.max(dialogId, 0);
        peer.chat_id = Math.max(-dialogId, 0);
        return peer;
    }

    private static long dialogOf(TLRPC.Message message) {
        TLRPC.Peer peer = message.peer_id;
        return peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    private static int lastIncoming(Box box, long dialogId) {
        int last = 0;
        for (TLRPC.Message message : box.messages) {
            if (dialogOf(message) == dialogId && !message.out) {
                last = Math.max(last, message.id);
            }
        }
        return last;
    }

    /**
     * Every dialog comes back in one answer; the real server pages them by offset and limit.
     */
    private TLRPC.TL_messages_dialogs dialogs(StandInServer server, long userId) {
        Box box = box(userId);
        HashMap<Long, TLRPC.Message> tops = new HashMap<>();
        HashMap<Long, Integer> unread = new HashMap<>();
        for (TLRPC.Message message : box.messages) {
            long dialogId = dialogOf(message);
            tops.put(dialogId, message);
            if (!message.out && message.id > marks(box, dialogId)[0]) {
                unread.merge(dialogId, 1, Integer::sum);
            }
        }
        for (long dialogId : box.keptEmpty) {
            tops.putIfAbsent(dialogId, null);
        }
        ArrayList<Long> order = new ArrayList<>(tops.keySet());
        order.sort((a, b) -> Integer.compare(tops.get(b) == null ? 0 : tops.get(b).id, tops.get(a) == null ? 0 : tops.get(a).id));
        TLRPC.TL_messages_dialogs result = new TLRPC.TL_messages_dialogs();
        for (long dialogId : order) {
            TLRPC.Dialog dialog = new TLRPC.Dialog();
            dialog.id = dialogId;
            dialog.peer = peer(dialogId);
            TLRPC.Message top = tops.get(dialogId);
            dialog.top_message = top == null ? 0 : top.id;
            dialog.unread_count = unread.getOrDefault(dialogId, 0);
            dialog.read_outbox_max_id = marks(box, dialogId)[1];
            result.dialogs.add(dialog);
            if (top != null) {
                result.messages.add(top);
            }
            addUser(server, userId, result.users, dialogId);
            addChat(server, userId, result.chats, dialogId);
        }
        return result;
    }

    private static void addChat(StandInServer server, long viewerId, ArrayList<TLRPC.Chat> chats, long dialogId) {
        TLRPC.Chat chat = dialogId < 0 ? server.chats.chatFor(-dialogId, viewerId) : null;
        if (chat != null) {
            chats.add(chat);
        }
    }

    /** Keeps the dialog listed for the user while it has no message (a new group). */
    void keepListed(long userId, long dialogId) {
        box(userId).keptEmpty.add(dialogId);
    }

    private static void addUser(StandInServer server, long viewerId, ArrayList<TLRPC.User> users, long id) {
        for (TLRPC.User known : users) {
            if (known.id == id) {
                return;
            }
        }
        TLRPC.User user = user(server, viewerId, id);
        if (user != null) {
            users.add(user);
        }
    }

    /** Newest first, older than offset_id and below max_id when they are set, at most limit. */
    private Object[] history(StandInServer server, long userId, TLRPC.TL_messages_getHistory req) {
        long dialogId = dialogId(server, userId, req.peer);
        if (dialogId == 0) {
            return StandInServer.error(400, "PEER_ID_INVALID");
        }
        ArrayList<TLRPC.Message> messages = box(userId).messages;
        TLRPC.TL_messages_messages result = new TLRPC.TL_messages_messages();
        for (int i = messages.size() - 1; i >= 0 && (req.limit <= 0 || result.messages.size() < req.limit); i--) {
            TLRPC.Message message = messages.get(i);
            // offset_date, add_offset and min_id are not applied here, unlike the real call.
            if (dialogOf(message) == dialogId && (req.offset_id == 0 || message.id < req.offset_id)
                    && (req.max_id == 0 || message.id < req.max_id)) {
                result.messages.add(message);
                addUser(server, userId, result.users, message.from_id == null ? 0 : message.from_id.user_id);
            }
        }
        addUser(server, userId, result.users, dialogId);
        addUser(server, userId, result.users, userId);
        addChat(server, userId, result.chats, dialogId);
        return StandInServer.reply(result);
    }

    private Object[] byIds(StandInServer server, long userId, ArrayList<Integer> ids) {
        TLRPC.TL_messages_messages result = new TLRPC.TL_messages_messages();
        for (int id : ids) {
            TLRPC.Message found = find(box(userId), id);
            if (found == null) {
                found = new TLRPC.TL_messageEmpty();
                found.id = id;
            } else {
                addUser(server, userId, result.users, dialogOf(found));
            }
            result.messages.add(found);
        }
        return StandInServer.reply(result);
    }

    private static TLRPC.Message find(Box box, int id) {
        for (TLRPC.Message message : box.messages) {
            if (message.id == id) {
                return message;
            }
        }
        return null;
    }

    private Object[] send(StandInServer server, long userId, TLRPC.TL_messages_sendMessage req) {
        long dialogId = dialogId(server, userId, req.peer);
        if (dialogId == 0) {
            return StandInServer.error(400, "PEER_ID_INVALID");
        }
        if (req.message == null || req.message.trim().isEmpty()) {
            return StandInServer.error(400, "MESSAGE_EMPTY");
        }
        // Entities from the request are not copied onto the message, while the real server keeps
        // them.
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.message = req.message;
        message.random_id = req.random_id;
        if (req.reply_to instanceof TLRPC.TL_inputReplyToMessage) {
            message.reply_to = new TLRPC.TL_messageReplyHeader();
            message.reply_to.reply_to_msg_id = ((TLRPC.TL_inputReplyToMessage) req.reply_to).reply_to_msg_id;
        }
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        deliver(server, userId, dialogId, message, updates);
        return StandInServer.reply(updates);
    }

    /** A file sent from the device: as a photo (its pixel size kept), or as a document with its name, type and size. */
    private Object[] sendMedia(StandInServer server, long userId, TLRPC.TL_messages_sendMedia req) {
        if (req.dialog_id == 0 || (req.dialog_id > 0 ? server.getUser(req.dialog_id) == null : !server.chats.isMember(-req.dialog_id, userId))) {
            return StandInServer.error(400, "PEER_ID_INVALID");
        }
        File file = req.path == null ? null : new File(req.path);
        if (file == null || !file.isFile() || file.length() == 0) {
            return StandInServer.error(400, "MEDIA_EMPTY");
        }
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.message = "";
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (req.force_document || bounds.outWidth <= 0) {
            TLRPC.TL_document document = new TLRPC.TL_document();
            document.id = ++lastMediaId;
            document.date = server.now();
            document.size = file.length();
            // A file that doesn't decode as an image gets application/octet-stream here, while the
            // real server records the MIME type given by the client.
            document.mime_type = bounds.outMimeType != null ? bounds.outMimeType : "application/octet-stream";
            TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
            name.file_name = file.getName();
            document.attributes.add(name);
            message.media = new TLRPC.TL_messageMediaDocument();
            message.media.document = document;
        } else {
            TLRPC.TL_photo photo = new TLRPC.TL_photo();
            photo.id = ++lastMediaId;
            photo.date = server.now();
            TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
            size.w = bounds.outWidth;
            size.h = bounds.outHeight;
            size.size = (int) file.length();
            photo.sizes.add(size);
            message.media = new TLRPC.TL_messageMediaPhoto();
            message.media.photo = photo;
        }
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        deliver(server, userId, req.dialog_id, message, updates);
        return StandInServer.reply(updates);
    }

    private Object[] forward(StandInServer server, long userId, TLRPC.TL_messages_forwardMessages req) {
        long from = dialogId(server, userId, req.from_peer);
        long to = dialogId(server, userId, req.to_peer);
        if (from == 0 || to == 0) {
            return StandInServer.error(400, "PEER_ID_INVALID");
        }
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        for (int i = 0; i < req.id.size(); i++) {
            TLRPC.Message source = find(box(userId), req.id.get(i));
            if (source == null || dialogOf(source) != from) {
                return StandInServer.error(400, "MESSAGE_ID_INVALID");
            }
            if (source.noforwards) {
                return StandInServer.error(400, "CHAT_FORWARDS_RESTRICTED");
            }
        }
        for (int i = 0; i < req.id.size(); i++) {
            TLRPC.Message source = find(box(userId), req.id.get(i));
            TLRPC.TL_message message = new TLRPC.TL_message();
            message.message = source.message;
            message.media = source.media;
            message.entities.addAll(source.entities);
            message.random_id = i < req.random_id.size() ? req.random_id.get(i) : 0;
            if (!req.drop_author) {
                // The header is left empty, whereas the real server fills in the original sender
                // and date.
                message.fwd_from = new TLRPC.MessageFwdHeader();
            }
            deliver(server, userId, to, message, updates);
        }
        return StandInServer.reply(updates);
    }

    /**
     * Stores the message for the sender and, in a private chat with someone else, a copy for the peer, in a group one for
     * each other member; they get it as an update.
     */
    private void deliver(StandInServer server, long userId, long dialogId, TLRPC.TL_message message, TLRPC.TL_updates reply) {
        message.date = server.now();
        message.out = true;
        message.from_id = peer(userId);
        message.peer_id = peer(dialogId);
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID | (message.media != null ? TLRPC.MESSAGE_FLAG_HAS_MEDIA : 0);
        Box box = box(userId);
        message.id = ++box.lastId;
        box.messages.add(message);
        box.keptEmpty.remove(dialogId);
        TLRPC.TL_updateMessageID sent = new TLRPC.TL_updateMessageID();
        sent.id = message.id;
        sent.random_id = message.random_id;
        reply.updates.add(sent);
        reply.updates.add(newMessage(box, message));
        addUser(server, userId, reply.users, dialogId);
        addChat(server, userId, reply.chats, dialogId);
        if (dialogId < 0) {
            for (long member : server.chats.members(-dialogId)) {
                if (member != userId) {
                    copy(server, userId, member, dialogId, message);
                }
            }
        } else if (dialogId != userId) {
            TLRPC.Message copy = copy(server, userId, dialogId, userId, message);
            twins.put(message, copy);
            twins.put(copy, message);
        }
    }

    /** The recipient's copy of the message, in its dialog (the sender's private chat, or the group), pushed as an update. */
    private TLRPC.Message copy(StandInServer server, long userId, long recipient, long dialogId, TLRPC.TL_message message) {
        TLRPC.TL_message copy = new TLRPC.TL_message();
        Box peerBox = box(recipient);
        copy.id = ++peerBox.lastId;
        copy.flags = message.flags;
        copy.date = message.date;
        copy.message = message.message;
        copy.media = message.media;
        copy.fwd_from = message.fwd_from;
        copy.entities.addAll(message.entities);
        copy.unread = true;
        copy.from_id = peer(userId);
        copy.peer_id = peer(dialogId);
        peerBox.messages.add(copy);
        peerBox.keptEmpty.remove(dialogId);
        TLRPC.TL_updates incoming = new TLRPC.TL_updates();
        incoming.updates.add(newMessage(peerBox, copy));
        addUser(server, recipient, incoming.users, userId);
        addChat(server, recipient, incoming.chats, dialogId);
        server.pushUpdates(recipient, incoming);
        return copy;
    }

    private static TLRPC.TL_updateNewMessage newMessage(Box box, TLRPC.Message message) {
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = message;
        update.pts = ++box.pts;
        update.pts_count = 1;
        return update;
    }

    /** Removes the user's copies; for both sides (revoke) only of messages the user sent. */
    private Object[] delete(long userId, TLRPC.TL_messages_deleteMessages req) {
        Box box = box(userId);
        ArrayList<TLRPC.Message> found = new ArrayList<>();
        for (int id : req.id) {
            TLRPC.Message message = find(box, id);
            if (message != null) {
                // A revoke of an incoming message is refused here, though the real server lets
                // either side of a private chat delete it for both.
                if (req.revoke && !message.out) {
                    return StandInServer.error(403, "MESSAGE_DELETE_FORBIDDEN");
                }
                found.add(message);
            }
        }
        for (TLRPC.Message message : found) {
            remove(userId, message, req.revoke);
        }
        // No update about the removal is pushed to the peer here, unlike the real server.
        return StandInServer.reply(affected(box, found.size()));
    }

    private void remove(long userId, TLRPC.Message message, boolean revoke) {
        box(userId).messages.remove(message);
        TLRPC.Message twin = twins.remove(message);
        if (twin != null) {
            twins.remove(twin);
            if (revoke) {
                box(dialogOf(message)).messages.remove(twin);
            }
        }
    }

    private static TLRPC.TL_messages_affectedMessages affected(Box box, int count) {
        TLRPC.TL_messages_affectedMessages result = new TLRPC.TL_messages_affectedMessages();
        box.pts += count;
        result.pts = box.pts;
        result.pts_count = count;
        return result;
    }

    /**
     * Removes the dialog's messages up to max_id (all when 0), oldest first and at most HISTORY_BATCH a call: while some
     * remain, offset says so and the same request must come again. Once none remain: on both sides when revoke, and
     * just_clear keeps the dialog listed.
     */
    private Object[] deleteHistory(StandInServer server, long userId, TLRPC.TL_messages_deleteHistory req) {
        long dialogId = dialogId(server, userId, req.peer);
        if (dialogId == 0) {
            return StandInServer.error(400, "PEER_ID_INVALID");
        }
        Box box = box(userId);
        ArrayList<TLRPC.Message> found = new ArrayList<>();
        int remaining = 0;
        for (TLRPC.Message message : box.messages) {
            if (dialogOf(message) == dialogId && (req.max_id <= 0 || message.id <= req.max_id)) {
                if (found.size() < HISTORY_BATCH) {
                    found.add(message);
                } else {
                    remaining++;
                }
            }
        }
        int until = 0;
        for (TLRPC.Message message : found) {
            remove(userId, message, false);
            until = Math.max(until, message.date);
        }
        if (remaining == 0) {
            // for both sides: the peer's copy of the chat goes up to the same point, also what this side had already removed
            if (req.revoke && dialogId > 0 && dialogId != userId) {
                ArrayList<TLRPC.Message> peerMessages = box(dialogId).messages;
                for (int i = peerMessages.size() - 1; i >= 0; i--) {
                    if (dialogOf(peerMessages.get(i)) == userId && peerMessages.get(i).date <= until) {
                        twins.remove(peerMessages.remove(i));
                    }
                }
            }
            if (req.just_clear) {
                box.keptEmpty.add(dialogId);
            } else {
                box.keptEmpty.remove(dialogId);
            }
        }
        TLRPC.TL_messages_affectedHistory result = new TLRPC.TL_messages_affectedHistory();
        box.pts += found.size();
        result.pts = box.pts;
        result.pts_count = found.size();
        result.offset = remaining;
        return StandInServer.reply(result);
    }

    /** Marks the dialog read up to max_id here, and the sender's copies read on their side. */
    private Object[] readHistory(StandInServer server, long userId, TLRPC.TL_messages_readHistory req) {
        long dialogId = dialogId(server, userId, req.peer);
        if (dialogId == 0) {
            return StandInServer.error(400, "PEER_ID_INVALID");
        }
        Box box = box(userId);
        int[] marks = marks(box, dialogId);
        int count = 0;
        for (TLRPC.Message message : box.messages) {
            if (dialogOf(message) == dialogId && !message.out && message.id > marks[0] && message.id <= req.max_id) {
                message.unread = false;
                count++;
                TLRPC.Message twin = twins.get(message);
                if (twin != null) {
                    twin.unread = false;
                    // The sender's outbox mark moves, but no read update is pushed to them, unlike
                    // the real server.
                    int[] peerMarks = marks(box(dialogId), userId);
                    peerMarks[1] = Math.max(peerMarks[1], twin.id);
                }
            }
        }
        marks[0] = Math.max(marks[0], req.max_id);
        return StandInServer.reply(affected(box, count));
    }
}
