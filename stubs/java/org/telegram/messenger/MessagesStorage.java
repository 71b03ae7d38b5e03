// Stand-in for the framework's per-account storage: users, chats and dialog flags, in memory.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesStorage {
    public static class TopicKey {
        public long dialogId;
        public long topicId;

        public static TopicKey of(long dialogId, long topicId) {
            TopicKey key = new TopicKey();
            key.dialogId = dialogId;
            key.topicId = topicId;
            return key;
        }
    }

    private static final MessagesStorage[] instances = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final HashMap<Long, TLRPC.User> users = new HashMap<>();
    private final HashMap<Long, TLRPC.Chat> chats = new HashMap<>();
    private final HashMap<Long, Long> dialogFlags = new HashMap<>();

    public static synchronized MessagesStorage getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new MessagesStorage(account);
        }
        return instances[account];
    }

    private MessagesStorage(int account) {
        currentAccount = account;
    }

    public synchronized void cleanup(boolean isLogin) {
        users.clear();
        chats.clear();
        dialogFlags.clear();
    }

    public synchronized void putUsersAndChats(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats, boolean withTransaction, boolean useQueue) {
        if (users != null) {
            for (TLRPC.User user : users) {
                this.users.put(user.id, user);
            }
        }
        if (chats != null) {
            for (TLRPC.Chat chat : chats) {
                this.chats.put(chat.id, chat);
            }
        }
    }

    public synchronized void setDialogFlags(long dialogId, long flags) {
        dialogFlags.put(dialogId, flags);
    }

    public synchronized long getDialogFlags(long dialogId) {
        Long flags = dialogFlags.get(dialogId);
        return flags != null ? flags : 0;
    }
}
