// Stand-in for the framework's per-account storage: users, chats, full users, dialog flags and messages in memory, with its queue.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Users, chats, full users, dialog flags and messages are kept only in in-memory maps guarded by
 * the object's lock, so nothing outlives the process, unlike the real class, which writes them to
 * an SQLite database. Reads and writes run at once on the caller's thread.
 */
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
    private static DispatchQueue storageQueue;

    private final int currentAccount;
    private final HashMap<Long, TLRPC.User> users = new HashMap<>();
    private final HashMap<Long, TLRPC.Chat> chats = new HashMap<>();
    private final HashMap<Long, TLRPC.UserFull> fullUsers = new HashMap<>();
    private final HashMap<Long, Long> dialogFlags = new HashMap<>();
    private final HashMap<Long, TreeMap<Integer, TLRPC.Message>> messages = new HashMap<>();

    public static synchronized MessagesStorage getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new MessagesStorage(account);
        }
        return instances[account];
    }

    private MessagesStorage(int account) {
        currentAccount = account;
    }

    public static synchronized DispatchQueue getStorageQueue() {
        if (storageQueue == null) {
            storageQueue = new DispatchQueue("storageQueue");
        }
        return storageQueue;
    }

    public synchronized void cleanup(boolean isLogin) {
        users.clear();
        chats.clear();
        fullUsers.clear();
        dialogFlags.clear();
        messages.clear();
    }

    /**
     * Both flags are ignored here, and the maps change at once on the caller's thread. In the real
     * class, useQueue moves the database write onto the storage queue, and withTransaction wraps
     * that write in a transaction.
     */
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

    public synchronized ArrayList<TLRPC.User> getUsers(ArrayList<Long> ids) {
        ArrayList<TLRPC.User> result = new ArrayList<>();
        for (Long id : ids) {
            TLRPC.User user = users.get(id);
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }

    public synchronized ArrayList<TLRPC.Chat> getChats(ArrayList<Long> ids) {
        ArrayList<TLRPC.Chat> result = new ArrayList<>();
        for (Long id : ids) {
            TLRPC.Chat chat = chats.get(id);
            if (chat != null) {
                result.add(chat);
            }
        }
        return result;
    }

    /** Keeps the user's full info, and hands it to the controller's cache. */
    public void updateUserInfo(TLRPC.UserFull userFull, boolean onlyIfExists) {
        synchronized (this) {
            if (onlyIfExists && !fullUsers.containsKey(userFull.id)) {
                return;
            }
            fullUsers.put(userFull.id, userFull);
        }
        MessagesController.getInstance(currentAccount).putUserFull(userFull);
    }

    public synchronized void setDialogFlags(long dialogId, long flags) {
        dialogFlags.put(dialogId, flags);
    }

    // messages

    private static long dialogIdOf(TLRPC.Message message) {
        return message.dialog_id != 0 ? message.dialog_id : MessageObject.getPeerId(message.peer_id);
    }

    synchronized void putMessages(ArrayList<TLRPC.Message> list) {
        if (list == null) {
            return;
        }
        for (TLRPC.Message message : list) {
            if (message != null && message.id > 0 && !(message instanceof TLRPC.TL_messageEmpty)) {
                messages.computeIfAbsent(dialogIdOf(message), id -> new TreeMap<>()).put(message.id, message);
            }
        }
    }

    synchronized void deleteMessages(long dialogId, ArrayList<Integer> ids) {
        TreeMap<Integer, TLRPC.Message> dialog = messages.get(dialogId);
        if (dialog != null) {
            for (Integer id : ids) {
                dialog.remove(id);
            }
        }
    }

    /** Drops the dialog's messages up to (and with) the id. */
    synchronized void clearDialogMessages(long dialogId, int maxId) {
        TreeMap<Integer, TLRPC.Message> dialog = messages.get(dialogId);
        if (dialog != null) {
            dialog.headMap(maxId, true).clear();
        }
    }

    synchronized TLRPC.Message getLastMessage(long dialogId) {
        TreeMap<Integer, TLRPC.Message> dialog = messages.get(dialogId);
        return dialog == null || dialog.isEmpty() ? null : dialog.lastEntry().getValue();
    }

    /**
     * The ids of the dialog's stored messages up to (and with) maxId, given on the main thread; null when the account
     * no longer belongs to the user.
     */
    public void getDialogMessageIdsThroughId(long dialogId, int maxId, long userId, Utilities.Callback<ArrayList<Integer>> callback) {
        getStorageQueue().postRunnable(() -> {
            ArrayList<Integer> ids = null;
            if (userId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                synchronized (this) {
                    TreeMap<Integer, TLRPC.Message> dialog = messages.get(dialogId);
                    ids = dialog == null ? new ArrayList<>() : new ArrayList<>(dialog.headMap(maxId, true).keySet());
                }
            }
            ArrayList<Integer> result = ids;
            AndroidUtilities.runOnUIThread(() -> callback.run(result));
        });
    }

    /** The server cleared the dialog's history: the copy here goes too. */
    public void onDeleteQueryComplete(long dialogId) {
        AndroidUtilities.runOnUIThread(() -> MessagesController.getInstance(currentAccount).clearLocalDialogHistory(dialogId));
    }

    /** Stores a voice message's transcription with the message. */
    public synchronized void updateMessageVoiceTranscription(long dialogId, int messageId, String text, TLRPC.Message message) {
        TLRPC.Message stored = stored(dialogId, messageId, message);
        stored.voiceTranscription = text;
        stored.voiceTranscriptionFinal = message.voiceTranscriptionFinal;
        stored.voiceTranscriptionOpen = message.voiceTranscriptionOpen;
    }

    public synchronized void updateMessageVoiceTranscriptionOpen(long dialogId, int messageId, TLRPC.Message message) {
        stored(dialogId, messageId, message).voiceTranscriptionOpen = message.voiceTranscriptionOpen;
    }

    private TLRPC.Message stored(long dialogId, int messageId, TLRPC.Message message) {
        TreeMap<Integer, TLRPC.Message> dialog = messages.computeIfAbsent(dialogId, id -> new TreeMap<>());
        TLRPC.Message stored = dialog.get(messageId);
        if (stored == null) {
            dialog.put(messageId, message);
            stored = message;
        }
        return stored;
    }
}
