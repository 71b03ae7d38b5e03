// Stand-in for the framework's connection layer: hands every request to the in-process server stand-in
// (StandInServer) and delivers its reply later, from the main looper's queue, as a network reply would arrive.
package org.telegram.tgnet;

import android.os.Handler;
import android.os.Looper;

import org.telegram.messenger.UserConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Each request gets a token from a counter shared by all accounts and stays pending until its
 * posted task runs. Cancelling, by token or by screen guid, only marks a pending token so that its
 * reply is dropped. After every reply, and after setUserId, the updates queued for that user are
 * handed to the messages controller.
 */
public class ConnectionsManager {
    public static final int RequestFlagEnableUnauthorized = 1;
    public static final int RequestFlagFailOnServerErrors = 2;
    public static final int RequestFlagCanCompress = 4;
    public static final int RequestFlagWithoutLogin = 8;
    public static final int RequestFlagInvokeAfter = 16;

    public static final int FileTypePhoto = 0x01000000;

    public static final int ConnectionStateConnecting = 1;
    public static final int ConnectionStateWaitingForNetwork = 2;
    public static final int ConnectionStateConnected = 3;
    public static final int ConnectionStateConnectingToProxy = 4;
    public static final int ConnectionStateUpdating = 5;

    private static final ConnectionsManager[] instances = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];
    private static int lastToken;
    private static int shieldPort;

    private final int currentAccount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashSet<Integer> cancelled = new HashSet<>();
    private final HashSet<Integer> pending = new HashSet<>();
    private final HashMap<Integer, ArrayList<Integer>> requestsByGuid = new HashMap<>();
    private long userId;
    private boolean paused;
    private boolean pushConnectionEnabled;

    public static synchronized ConnectionsManager getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new ConnectionsManager(account);
        }
        return instances[account];
    }

    private ConnectionsManager(int account) {
        currentAccount = account;
    }

    public int sendRequest(TLObject request, RequestDelegate delegate) {
        return sendRequest(request, delegate, 0);
    }

    public int sendRequest(TLObject request, RequestDelegate delegate, int flags) {
        int token;
        synchronized (ConnectionsManager.class) {
            token = ++lastToken;
        }
        long sessionUser = userId;
        synchronized (cancelled) {
            pending.add(token);
        }
        handler.post(() -> {
            Object[] reply = StandInServer.getInstance().handle(sessionUser, flags, request);
            synchronized (cancelled) {
                pending.remove(token);
                if (cancelled.remove(token)) {
                    return;
                }
            }
            if (delegate != null) {
                delegate.run((TLObject) reply[0], (TLRPC.TL_error) reply[1]);
            }
            deliverUpdates();
        });
        return token;
    }

    /** Hands the updates that the server has pushed for this session's user to the account's controller. */
    private void deliverUpdates() {
        if (userId == 0) {
            return;
        }
        for (TLObject updates : StandInServer.getInstance().takeUpdates(userId)) {
            org.telegram.messenger.MessagesController.getInstance(currentAccount).processUpdates((TLRPC.Updates) updates, false);
        }
    }

    public void cancelRequest(int token, boolean notifyServer) {
        synchronized (cancelled) {
            if (pending.contains(token)) {
                cancelled.add(token);
            }
        }
    }

    /** Ties a request to a screen: cancelRequestsForGuid drops the replies still due to it. */
    public void bindRequestToGuid(int token, int guid) {
        synchronized (cancelled) {
            if (pending.contains(token)) {
                requestsByGuid.computeIfAbsent(guid, key -> new ArrayList<>()).add(token);
            }
        }
    }

    public void cancelRequestsForGuid(int guid) {
        synchronized (cancelled) {
            ArrayList<Integer> tokens = requestsByGuid.remove(guid);
            if (tokens != null) {
                for (int token : tokens) {
                    if (pending.contains(token)) {
                        cancelled.add(token);
                    }
                }
            }
        }
    }

    /**
     * Always reports connected in this stub, while the real manager reports its live connection
     * state.
     */
    public int getConnectionState() {
        return ConnectionStateConnected;
    }

    public void setUserId(long id) {
        userId = id;
        handler.post(this::deliverUpdates);
    }

    public void setAppPaused(boolean value, boolean byScreenState) {
        paused = value;
    }

    public void setPushConnectionEnabled(boolean value) {
        pushConnectionEnabled = value;
    }

    public void updateDcSettings() {
        // one in-process server: there are no data centres to refresh
    }

    public int getCurrentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The local port of the traffic shield that connections would go through; 0 turns it off. */
    public static synchronized void native_setShieldPort(int port) {
        shieldPort = port;
    }
}
