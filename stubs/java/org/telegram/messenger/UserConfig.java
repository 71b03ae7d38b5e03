// Stand-in for the framework's per-account configuration: the logged-in user, kept in the app's preferences.
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

/**
 * One config per account, each loaded lazily by its first getter and kept in its own preferences
 * file; only the user's id, names, username and phone survive a save and load.
 */
public class UserConfig {
    public static final int MAX_ACCOUNT_COUNT = 4;
    public static int selectedAccount;

    private static final UserConfig[] instances = new UserConfig[MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private TLRPC.User currentUser;
    private boolean configLoaded;

    public static synchronized UserConfig getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new UserConfig(account);
        }
        return instances[account];
    }

    private UserConfig(int account) {
        currentAccount = account;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    private SharedPreferences getPreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("userconfig" + (currentAccount == 0 ? "" : currentAccount), Context.MODE_PRIVATE);
    }

    public synchronized void loadConfig() {
        if (configLoaded) {
            return;
        }
        configLoaded = true;
        String saved = getPreferences().getString("user", null);
        if (saved == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(saved);
            TLRPC.TL_user user = new TLRPC.TL_user();
            user.id = json.getLong("id");
            user.first_name = json.optString("first_name", null);
            user.last_name = json.optString("last_name", null);
            user.username = json.optString("username", null);
            user.phone = json.optString("phone", null);
            user.self = true;
            currentUser = user;
            ConnectionsManager.getInstance(currentAccount).setUserId(user.id);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * withFile is ignored in this stub.
     */
    public synchronized void saveConfig(boolean withFile) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (currentUser == null) {
            editor.remove("user");
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("id", currentUser.id);
                json.putOpt("first_name", currentUser.first_name);
                json.putOpt("last_name", currentUser.last_name);
                json.putOpt("username", currentUser.username);
                json.putOpt("phone", currentUser.phone);
                editor.putString("user", json.toString());
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        editor.commit();
    }

    public synchronized void clearConfig() {
        currentUser = null;
        configLoaded = true;
        getPreferences().edit().clear().commit();
    }

    public synchronized boolean isClientActivated() {
        loadConfig();
        return currentUser != null;
    }

    public synchronized long getClientUserId() {
        loadConfig();
        return currentUser != null ? currentUser.id : 0;
    }

    public synchronized TLRPC.User getCurrentUser() {
        loadConfig();
        return currentUser;
    }

    public synchronized void setCurrentUser(TLRPC.User user) {
        configLoaded = true;
        currentUser = user;
    }

    /**
     * Always false here, whereas the real class answers from the current user's premium flag.
     */
    public boolean isPremium() {
        return false;
    }
}
