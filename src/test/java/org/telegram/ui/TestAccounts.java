package org.telegram.ui;

import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.StandInServer;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Accounts for tests that begin behind the login screen, whose security check can't pass with blank keys. */
public final class TestAccounts {
    private TestAccounts() {
    }

    /** Registers an account in the server stand-in and returns its user, as the sign-up reply carries it. */
    public static TLRPC.User register(String phone, String name, String password) {
        TLRPC.TL_auth_signUpByPassword req = new TLRPC.TL_auth_signUpByPassword();
        req.phone_number = phone;
        req.first_name = name;
        req.password = password;
        TLObject[] reply = new TLObject[1];
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> reply[0] = response,
                ConnectionsManager.RequestFlagWithoutLogin);
        ShadowLooper.idleMainLooper();
        return ((TLRPC.TL_auth_authorization) reply[0]).user;
    }

    /** Makes the user the logged-in account, as the login screens do after a sign-in. */
    public static void logIn(TLRPC.User user) {
        int account = UserConfig.selectedAccount;
        ConnectionsManager.getInstance(account).setUserId(user.id);
        UserConfig.getInstance(account).setCurrentUser(user);
        UserConfig.getInstance(account).saveConfig(true);
        MessagesController.getInstance(account).putUser(user, false);
    }

    /** A private field of the object or of its superclasses, for tests that look at a screen's views and state. */
    public static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }

    /** The scroll listeners on the tree observer of the window the view is shown in. */
    public static int scrollListeners(android.view.View view) {
        Object listeners = field(view.getViewTreeObserver(), "mOnScrollChangedListeners");
        if (listeners == null) {
            return 0;
        }
        try {
            java.lang.reflect.Method size = listeners.getClass().getDeclaredMethod("size");
            size.setAccessible(true);
            return (Integer) size.invoke(listeners);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs out and forgets every account of the server stand-in. */
    public static void reset() {
        int account = UserConfig.selectedAccount;
        ConnectionsManager.getInstance(account).setUserId(0);
        UserConfig.getInstance(account).clearConfig();
        MessagesController.getInstance(account).cleanup();
        StandInServer.reset();
    }
}
