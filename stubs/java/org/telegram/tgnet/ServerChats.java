// Stand-in for the backend's groups area: groups with their members and roles (owner, members) kept in memory;
// answers messages.getChats, getFullChat, getOnlines and editChatPhoto (groups here are basic chats, not channels).
// ServerMessages stores a group's messages for each member.
package org.telegram.tgnet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ServerChats implements StandInServer.Handler {
    private static final int MEMBER = 0, OWNER = 1;

    private static final class Group {
        final TLRPC.TL_chat chat = new TLRPC.TL_chat();
        final LinkedHashMap<Long, Integer> roles = new LinkedHashMap<>();
    }

    private final HashMap<Long, Group> groups = new HashMap<>();
    private long lastChatId = 5000;
    private long lastPhotoId;

    /** A group that the backend made for the owner with the members (the app asks for it by a biz action, which the
     *  server can't tell apart); each of them is told by a pushed update. */
    public TLRPC.Chat create(StandInServer server, long ownerId, String title, long... memberIds) {
        synchronized (server) {
            Group group = new Group();
            group.chat.id = ++lastChatId;
            group.chat.title = title;
            group.roles.put(ownerId, OWNER);
            for (long id : memberIds) {
                group.roles.putIfAbsent(id, MEMBER);
            }
            groups.put(group.chat.id, group);
            for (long id : group.roles.keySet()) {
                TLRPC.TL_updates updates = new TLRPC.TL_updates();
                updates.chats.add(chatFor(group, id));
                server.pushUpdates(id, updates);
                server.messages.keepListed(id, -group.chat.id);
            }
            return chatFor(group, ownerId);
        }
    }

    boolean isMember(long chatId, long userId) {
        Group group = groups.get(chatId);
        return group != null && group.roles.containsKey(userId);
    }

    ArrayList<Long> members(long chatId) {
        Group group = groups.get(chatId);
        return group == null ? new ArrayList<>() : new ArrayList<>(group.roles.keySet());
    }

    /** The group as the viewer sees it: creator for its owner, left for one who isn't a member. */
    TLRPC.Chat chatFor(long chatId, long viewerId) {
        Group group = groups.get(chatId);
        return group == null ? null : chatFor(group, viewerId);
    }

    private static TLRPC.Chat chatFor(Group group, long viewerId) {
        TLRPC.TL_chat chat = new TLRPC.TL_chat();
        chat.id = group.chat.id;
        chat.title = group.chat.title;
        chat.photo = group.chat.photo;
        chat.participants_count = group.roles.size();
        Integer role = group.roles.get(viewerId);
        chat.creator = role != null && role == OWNER;
        chat.left = role == null;
        return chat;
    }

    @Override
    public Object[] handle(StandInServer server, long userId, TLObject request) {
        if (request instanceof TLRPC.TL_messages_getChats) {
            TLRPC.messages_Chats result = new TLRPC.messages_Chats();
            for (long id : ((TLRPC.TL_messages_getChats) request).id) {
                TLRPC.Chat chat = chatFor(id, userId);
                if (chat != null) {
                    result.chats.add(chat);
                }
            }
            return StandInServer.reply(result);
        } else if (request instanceof TLRPC.TL_channels_getChannels || request instanceof TLRPC.TL_channels_getFullChannel
                || request instanceof TLRPC.TL_channels_editPhoto || request instanceof TLRPC.TL_channels_deleteHistory) {
            // Every channel request fails with CHANNEL_INVALID because groups here are only basic
            // chats; the real server serves channels.
            return StandInServer.error(400, "CHANNEL_INVALID");
        } else if (request instanceof TLRPC.TL_messages_getFullChat) {
            return fullChat(server, userId, ((TLRPC.TL_messages_getFullChat) request).chat_id);
        } else if (request instanceof TLRPC.TL_messages_getOnlines) {
            TLRPC.InputPeer peer = ((TLRPC.TL_messages_getOnlines) request).peer;
            if (peer == null || !isMember(peer.chat_id, userId)) {
                return StandInServer.error(400, "PEER_ID_INVALID");
            }
            TLRPC.TL_chatOnlines result = new TLRPC.TL_chatOnlines();
            for (long id : members(peer.chat_id)) {
                TLRPC.User user = server.getUser(id);
                if (user != null && user.status instanceof TLRPC.TL_userStatusOnline && user.status.expires > server.now()) {
                    result.onlines++;
                }
            }
            return StandInServer.reply(result);
        } else if (request instanceof TLRPC.TL_messages_editChatPhoto) {
            return editPhoto(server, userId, (TLRPC.TL_messages_editChatPhoto) request);
        }
        return null;
    }

    private Object[] fullChat(StandInServer server, long userId, long chatId) {
        Group group = groups.get(chatId);
        if (group == null || !group.roles.containsKey(userId)) {
            return StandInServer.error(400, "CHAT_ID_INVALID");
        }
        TLRPC.TL_messages_chatFull result = new TLRPC.TL_messages_chatFull();
        result.full_chat = new TLRPC.ChatFull();
        result.full_chat.id = chatId;
        result.full_chat.participants = new TLRPC.ChatParticipants();
        for (java.util.Map.Entry<Long, Integer> entry : group.roles.entrySet()) {
            TLRPC.ChatParticipant participant = entry.getValue() == OWNER ? new TLRPC.TL_chatParticipantCreator() : new TLRPC.ChatParticipant();
            participant.user_id = entry.getKey();
            result.full_chat.participants.participants.add(participant);
            TLRPC.User user = ServerMessages.user(server, userId, entry.getKey());
            if (user != null) {
                result.users.add(user);
            }
        }
        result.chats.add(chatFor(group, userId));
        return StandInServer.reply(result);
    }

    /** Only the owner sets the photo; every member is told of the new photo. */
    private Object[] editPhoto(StandInServer server, long userId, TLRPC.TL_messages_editChatPhoto req) {
        Group group = groups.get(req.chat_id);
        Integer role = group == null ? null : group.roles.get(userId);
        if (role == null) {
            return StandInServer.error(400, "CHAT_ID_INVALID");
        }
        if (role != OWNER) {
            return StandInServer.error(403, "CHAT_ADMIN_REQUIRED");
        }
        // Only a newly uploaded photo is accepted; the real call also takes an existing photo, or
        // an empty one that removes the photo.
        if (!(req.photo instanceof TLRPC.TL_inputChatUploadedPhoto) || ((TLRPC.TL_inputChatUploadedPhoto) req.photo).file == null) {
            return StandInServer.error(400, "PHOTO_INVALID");
        }
        group.chat.photo = new TLRPC.ChatPhoto();
        group.chat.photo.photo_id = ++lastPhotoId;
        TLRPC.TL_updates reply = null;
        for (long id : group.roles.keySet()) {
            TLRPC.TL_updates updates = new TLRPC.TL_updates();
            updates.chats.add(chatFor(group, id));
            if (id == userId) {
                reply = updates;
            } else {
                server.pushUpdates(id, updates);
            }
        }
        return StandInServer.reply(reply);
    }
}
