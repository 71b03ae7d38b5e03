// Stand-in for the framework's event bus: observers per event id, per account and global.
package org.telegram.messenger;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Observers sit in a plain map and are called at once on the posting thread. The real class can
 * hold posts back while an animation is in progress and send them later; this stub does not.
 */
public class NotificationCenter {
    private static int totalEvents = 1;

    public static final int didUpdateConnectionState = totalEvents++;
    public static final int appDidLogout = totalEvents++;
    public static final int appConfigUpdated = totalEvents++;
    public static final int assistantMessageReceived = totalEvents++;
    public static final int gatGroupMemberMuteChanged = totalEvents++;
    public static final int notificationsCountUpdated = totalEvents++;
    public static final int notificationsSettingsUpdated = totalEvents++;
    public static final int didSetNewWallpapper = totalEvents++;
    public static final int updateInterfaces = totalEvents++;
    public static final int dialogsNeedReload = totalEvents++;
    public static final int mainUserInfoChanged = totalEvents++;
    public static final int friendRequestBadgeChanged = totalEvents++;
    public static final int closeChatActivity = totalEvents++;
    public static final int appUpdateAvailable = totalEvents++;
    public static final int messagesDidLoad = totalEvents++;
    public static final int loadingMessagesFailed = totalEvents++;
    public static final int didReceiveNewMessages = totalEvents++;
    public static final int messagesRead = totalEvents++;
    public static final int chatInfoDidLoad = totalEvents++;
    public static final int blockedUsersDidLoad = totalEvents++;
    public static final int voiceTranscriptionUpdate = totalEvents++;
    public static final int fileUploaded = totalEvents++;
    public static final int fileUploadFailed = totalEvents++;
    public static final int filePreparingFailed = totalEvents++;
    public static final int fileNewChunkAvailable = totalEvents++;
    public static final int httpFileDidLoad = totalEvents++;
    public static final int httpFileDidFailedLoad = totalEvents++;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    public interface NotificationCenterDelegateSimple {
        void run(Object... args);
    }

    private static final NotificationCenter[] instances = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];
    private static volatile NotificationCenter globalInstance;

    private final int currentAccount;
    private final HashMap<Integer, ArrayList<NotificationCenterDelegate>> observers = new HashMap<>();

    public static synchronized NotificationCenter getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new NotificationCenter(account);
        }
        return instances[account];
    }

    public static synchronized NotificationCenter getGlobalInstance() {
        if (globalInstance == null) {
            globalInstance = new NotificationCenter(-1);
        }
        return globalInstance;
    }

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.computeIfAbsent(id, k -> new ArrayList<>());
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) {
            list.remove(observer);
        }
    }

    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            return;
        }
        for (NotificationCenterDelegate observer : new ArrayList<>(list)) {
            observer.didReceivedNotification(id, currentAccount, args);
        }
    }

    /** Observes the event while the view is attached to a window. */
    public void listen(View view, int id, NotificationCenterDelegateSimple callback) {
        NotificationCenterDelegate delegate = (eventId, account, args) -> callback.run(args);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                addObserver(delegate, id);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                removeObserver(delegate, id);
            }
        });
        if (view.isAttachedToWindow()) {
            addObserver(delegate, id);
        }
    }
}
