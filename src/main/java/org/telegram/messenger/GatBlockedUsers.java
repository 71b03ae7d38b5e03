/*
 * Two static maps keep per-account sets of user ids, one for each side, and a third keeps each
 * account's revision counter. All public methods lock the class, so the private helpers run under
 * that one lock. Comparing two presenceRevision reads tells a caller whether any block state of
 * that account changed in between.
 */
package org.telegram.messenger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Per-account block state as the server last reported it: users this account blocked and users who blocked it.
// Either side hides the peer's presence; every change bumps the account's presence revision.
public final class GatBlockedUsers {
    private static final Map<Integer, Set<Long>> blocked = new HashMap<>();
    private static final Map<Integer, Set<Long>> blockedByPeer = new HashMap<>();
    private static final Map<Integer, Long> revisions = new HashMap<>();

    private GatBlockedUsers() {
    }

    public static synchronized void setBlocked(int account, long userId, boolean value) {
        update(blocked, account, userId, value);
    }

    public static synchronized void setBlockedByPeer(int account, long userId, boolean value) {
        update(blockedByPeer, account, userId, value);
    }

    public static synchronized boolean hidesPresence(int account, long userId) {
        return contains(blocked, account, userId) || contains(blockedByPeer, account, userId);
    }

    public static synchronized long presenceRevision(int account) {
        Long revision = revisions.get(account);
        return revision == null ? 0L : revision;
    }

    private static void update(Map<Integer, Set<Long>> state, int account, long userId, boolean value) {
        // User id 0 is ignored: it is never stored and never bumps the revision.
        if (userId == 0) {
            return;
        }
        Set<Long> users = state.get(account);
        if (users == null) {
            users = new HashSet<>();
            state.put(account, users);
        }
        // add and remove return false when nothing changed, so only real changes count: at
        // revision 3, blocking user 7 gives 4, blocking 7 again stays at 4, and unblocking 7 gives
        // 5.
        if (value ? users.add(userId) : users.remove(userId)) {
            // presenceRevision re-enters the class lock the caller already holds.
            revisions.put(account, presenceRevision(account) + 1);
        }
    }

    private static boolean contains(Map<Integer, Set<Long>> state, int account, long userId) {
        Set<Long> users = state.get(account);
        return users != null && users.contains(userId);
    }
}
