/*
 * Tracks, per account slot and per assistant key, the last seen issue or message id and whether
 * the chat is watched in the foreground or background, and decides when a new assistant message
 * should play a sound or post a system notification. observe and observeEvent feed readings in,
 * while markRead, setReading, suspend and pause retire them, and each of these bumps a per-key
 * generation counter. A notification is scheduled with a stillCurrent check that captures the
 * state, record and generation, so any later bump, account switch or open reading screen turns it
 * into a no-op. Every entry point holds the class lock.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import java.util.HashMap;

import org.telegram.messenger.GatNotificationSettings;
import org.telegram.messenger.NotificationsController;
import org.telegram.messenger.UserConfig;

final class GatAssistantNotifications {
    /**
     * One record per assistant key; messageId stays -1 until an id-style signature is seen, and
     * generation changes whenever anything that a pending notification depends on changes.
     */
    private static final class Observed {
        String issue = "";
        long messageId = -1L;
        long openedAt;
        long generation;
        boolean enabled;
        boolean foreground;
        boolean background;
        boolean initialized;
    }

    /**
     * The chat currently open for reading in an account; owner records who set it so only that
     * caller can clear it.
     */
    private static final class Reading {
        final String key;
        final Object owner;

        Reading(String key, Object owner) {
            this.key = key;
            this.owner = owner;
        }
    }

    /**
     * Records for one signed-in user; a different user id in the same slot replaces the whole
     * record set.
     */
    private static final class AccountState {
        final long userId;
        final HashMap<String, Observed> assistants = new HashMap<>();

        AccountState(long userId) {
            this.userId = userId;
        }
    }

    private static final HashMap<Integer, AccountState> accounts = new HashMap<>();
    private static final HashMap<Integer, Reading> readingAssistants = new HashMap<>();

    private GatAssistantNotifications() {
    }

    private static boolean isReading(int account, String key) {
        Reading reading = readingAssistants.get(account);
        return reading != null && key.equals(reading.key);
    }

    /**
     * Ids older than the recorded one are ignored, so reading message 5 after 7 was seen changes
     * nothing; otherwise the id advances, pending notifications are invalidated and shown ones are
     * cancelled.
     */
    static synchronized void markRead(int account, String key, long messageId) {
        AccountState state = accounts.get(account);
        Observed observed = state == null ? null : state.assistants.get(key);
        if (observed != null && messageId >= observed.messageId) {
            observed.messageId = messageId;
            observed.generation++;
            NotificationsController.getInstance(account).cancelAssistantNotifications(key);
        }
    }

    static synchronized void observe(int account, String key, String issueSignature,
                                     long latestEventTime, boolean silent, boolean mainVisible,
                                     boolean latestIsIncoming) {
        observe(account, key, issueSignature, latestEventTime, silent, mainVisible,
            latestIsIncoming, false, false);
    }

    private static void observe(int account, String key, String issueSignature,
                                long latestEventTime, boolean silent, boolean mainVisible,
                                boolean foreground, boolean background,
                                boolean fromEvent) {
        // Only account slots 0 to 3 are tracked; any other value returns without touching state.
        if (account < 0 || account >= 4) return;
        UserConfig config = UserConfig.getInstance(account);
        long userId = config.getClientUserId();
        // An account that is not selected or not signed in drops all its state and notifications
        // through pause.
        if (account != UserConfig.selectedAccount || !config.isClientActivated() || userId <= 0) {
            pause(account);
            return;
        }
        // Only three fixed assistant keys are tracked; any other key returns before a record is
        // created.
        if (!StringDecoder.decodeString("").intern().equals(key) &&
            !StringDecoder.decodeString("").intern().equals(key) &&
            !StringDecoder.decodeString("").intern().equals(key)) return;
        AccountState state = accounts.get(account);
        if (state == null || state.userId != userId) {
            state = new AccountState(userId);
            accounts.put(account, state);
        }
        Observed observed = state.assistants.get(key);
        if (observed == null) {
            observed = new Observed();
            state.assistants.put(key, observed);
        }
        String issue = issueSignature == null ? "" : issueSignature.trim();
        long eventTime = Math.max(0, latestEventTime);
        boolean enabled = !silent && mainVisible;
        // Events may notify even when nothing was being watched before
        boolean shouldNotify = observed.enabled && enabled &&
            (foreground || background) && (fromEvent || observed.foreground || observed.background) &&
            !isReading(account, key);
        boolean contextChanged = observed.enabled != enabled ||
            observed.foreground != foreground || observed.background != background;
        // A change in visibility or watch mode bumps generation, so callbacks scheduled under the
        // old context are rejected.
        if (contextChanged) observed.generation++;
        observed.enabled = enabled;
        observed.foreground = foreground;
        observed.background = background;
        if (!enabled) NotificationsController.getInstance(account).cancelAssistantNotifications(key);
        // An empty reading with no time clears the watch flags and bumps generation but keeps the
        // stored issue and id.
        if (issue.isEmpty() && eventTime == 0) {
            observed.foreground = false;
            observed.background = false;
            observed.generation++;
            return;
        }
        boolean changed = false;
        // Signatures with this prefix carry a message id from index 8 on; an unparsable id is
        // dropped. Ids only move forward: starting from -1, id 5 is stored without counting as a
        // change, then 7 counts as a change while 4 returns early.
        if (issue.startsWith(StringDecoder.decodeString("").intern())) {
            long id;
            try {
                id = Long.parseLong(issue.substring(8));
            } catch (NumberFormatException ignored) {
                return;
            }
            if (id < 0 || id < observed.messageId) return;
            changed = observed.messageId >= 0 && id > observed.messageId;
            observed.messageId = id;
        } else {
            // Other signatures compare text and time: with issue "a" opened at 100, "b" at 120 is
            // a change and "b" at 90 is stale and not stored; with openedAt 0, "b" at time 0 is a
            // change because the text differs. The very first reading only initializes the record.
            boolean sameIssue = !issue.isEmpty() && issue.equals(observed.issue);
            boolean stale = observed.openedAt > 0 && eventTime < observed.openedAt;
            changed = observed.initialized && !sameIssue && !stale &&
                (eventTime > observed.openedAt || eventTime == 0 && !issue.equals(observed.issue));
            // A stale reading is stored only when it repeats the known issue, and openedAt never
            // moves backwards.
            if (!stale || sameIssue) {
                if (!issue.isEmpty()) observed.issue = issue;
                observed.openedAt = Math.max(observed.openedAt, eventTime);
                observed.initialized = true;
            }
        }
        if (changed) observed.generation++;
        if (changed && shouldNotify) {
            // The captured state, record and generation let stillCurrent refuse delivery if
            // anything changed after scheduling.
            long generation = observed.generation;
            AccountState notificationState = state;
            Observed notificationTarget = observed;
            // Background mode posts a system notification for the user; foreground mode only plays
            // the message sound.
            if (background) {
                NotificationsController.getInstance(account).showAssistantNotification(key, userId,
                    () -> stillCurrent(account, key, notificationState, notificationTarget, generation));
            } else {
                NotificationsController.getInstance(account).playAssistantMessageSound(() -> stillCurrent(account, key, notificationState, notificationTarget, generation));
            }
        }
    }

    static synchronized void observeEvent(int account, String key, String identity,
                                          long handledTime, boolean silent, boolean mainVisible,
                                          boolean trackedByPoll) {
        // Events tracked by polling count as foreground; others count as background only when the
        // account allows background notifications and system notifications are enabled.
        observe(account, key, identity, handledTime, silent, mainVisible, trackedByPoll,
            !trackedByPoll &&
            GatNotificationSettings.isBackgroundNotifyEnabled(account) &&
            GatNotificationSettings.areSystemNotificationsEnabled(), true);
    }

    /**
     * Removing the account record makes every pending stillCurrent check fail, since it compares
     * against the captured state object, and the next observe starts from a fresh record.
     */
    static synchronized void pause(int account) {
        accounts.remove(account);
        readingAssistants.remove(account);
        NotificationsController.getInstance(account).cancelAssistantNotifications(null);
    }

    /**
     * Only the owner that set the reading entry can clear it, so a screen closing late does not
     * clear another's. Starting to read invalidates pending notifications for that key and cancels
     * shown ones.
     */
    static synchronized void setReading(int account, String key, Object owner, boolean reading) {
        Reading previous = readingAssistants.get(account);
        if (reading) readingAssistants.put(account, new Reading(key, owner));
        else if (previous != null && previous.owner == owner) readingAssistants.remove(account);
        if (reading) {
            AccountState state = accounts.get(account);
            Observed observed = state == null ? null : state.assistants.get(key);
            if (observed != null) observed.generation++;
            NotificationsController.getInstance(account).cancelAssistantNotifications(key);
        }
    }

    /**
     * Rechecks at delivery time what observe checked when scheduling, including that the same
     * account is still selected and signed in as the same user.
     */
    private static synchronized boolean stillCurrent(int account, String key, AccountState probedState,
                                                     Observed probedObservation, long probedGeneration) {
        UserConfig config = UserConfig.getInstance(account);
        return accounts.get(account) == probedState && probedState.assistants.get(key) == probedObservation &&
            probedObservation.generation == probedGeneration && probedObservation.enabled &&
            (probedObservation.foreground || probedObservation.background) && !isReading(account, key) &&
            account == UserConfig.selectedAccount && config.isClientActivated() &&
            config.getClientUserId() == probedState.userId;
    }

    /**
     * Unlike pause, keeps stored issues and ids so old messages are not treated as new later;
     * clearing the watch flags means the next non-event observe cannot notify.
     */
    static synchronized void suspend(int account) {
        AccountState state = accounts.get(account);
        if (state != null) for (Observed item : state.assistants.values()) {
            item.generation++;
            item.background = false;
            item.foreground = false;
        }
        NotificationsController.getInstance(account).cancelAssistantNotifications(null);
    }

}
