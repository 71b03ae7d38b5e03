// Stand-in for the app's backend, which can't be had here: a small in-process server that keeps accounts in memory
// and answers the typed requests that the app sends through ConnectionsManager. No address, no network.
package org.telegram.tgnet;

import android.util.Log;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Random;

public class StandInServer {
    public static final String TAG = "StandInServer";

    public static class Account {
        public TLRPC.TL_user user;
        public String password;
        public final java.util.ArrayList<TLRPC.TL_authorization> sessions = new java.util.ArrayList<>();
    }

    /** One area of the server: answers the requests it knows as {response, error}, and null for the others. */
    public interface Handler {
        Object[] handle(StandInServer server, long userId, TLObject request);
    }

    private static StandInServer instance;
    private final java.util.ArrayList<Handler> handlers = new java.util.ArrayList<>();
    final ServerMessages messages = new ServerMessages();
    public final ServerChats chats = new ServerChats();

    private final HashMap<String, Account> accountsByPhone = new HashMap<>();
    private final HashMap<String, String> codesByPhone = new HashMap<>();
    private final HashMap<Long, java.util.ArrayList<TLObject>> updatesByUser = new HashMap<>();
    private final Random random = new Random();
    private long lastUserId = 100000;

    public static synchronized StandInServer getInstance() {
        if (instance == null) {
            instance = new StandInServer();
        }
        return instance;
    }

    /** Forgets every account; the app's tests start from an empty server. */
    public static synchronized void reset() {
        instance = null;
    }

    /** The code that the server "sent" to this phone number: it is printed to the log, where a user reads it. */
    public synchronized String sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codesByPhone.put(phone, code);
        Log.i(TAG, "code for " + phone + ": " + code);
        return code;
    }

    public synchronized Account findAccount(String phone) {
        return accountsByPhone.get(phone);
    }

    private StandInServer() {
        // each area of the server registers its handler here
        handlers.add(messages);
        handlers.add(new ServerAccount());
        handlers.add(chats);
    }

    public synchronized TLRPC.User getUser(long id) {
        for (Account account : accountsByPhone.values()) {
            if (account.user.id == id) {
                return account.user;
            }
        }
        return null;
    }

    public synchronized java.util.Collection<Account> accounts() {
        return new java.util.ArrayList<>(accountsByPhone.values());
    }

    /** Queues updates for the user; the user's session picks them up as a pushed update (ConnectionsManager). */
    public synchronized void pushUpdates(long userId, TLObject updates) {
        updatesByUser.computeIfAbsent(userId, id -> new java.util.ArrayList<>()).add(updates);
    }

    public synchronized java.util.ArrayList<TLObject> takeUpdates(long userId) {
        java.util.ArrayList<TLObject> updates = updatesByUser.remove(userId);
        return updates != null ? updates : new java.util.ArrayList<>();
    }

    public int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Answers a request as {response, error}. */
    public synchronized Object[] handle(long userId, int flags, TLObject request) {
        if (request instanceof TLRPC.TL_auth_signIn) {
            return signIn((TLRPC.TL_auth_signIn) request);
        } else if (request instanceof TLRPC.TL_auth_signUpByPassword) {
            return signUp((TLRPC.TL_auth_signUpByPassword) request);
        } else if (request instanceof TLRPC.TL_auth_resetPasswordByCode) {
            return resetPassword((TLRPC.TL_auth_resetPasswordByCode) request);
        } else if (request instanceof TLRPC.TL_biz_invokeBizDataRaw) {
            return bizRaw((TLRPC.TL_biz_invokeBizDataRaw) request);
        }
        if (getUser(userId) == null) {
            return error(401, "AUTH_KEY_UNREGISTERED");
        }
        for (Handler handler : handlers) {
            Object[] reply = handler.handle(this, userId, request);
            if (reply != null) {
                return reply;
            }
        }
        return error(400, "METHOD_NOT_SUPPORTED");
    }

    private Object[] signIn(TLRPC.TL_auth_signIn req) {
        Account account = accountsByPhone.get(req.phone_number);
        if (account == null) {
            return reply(new TLRPC.TL_auth_authorizationSignUpRequired());
        }
        String given = req.phone_code == null ? "" : req.phone_code;
        if (!given.equals(account.password) && !given.equals(codesByPhone.get(req.phone_number))) {
            return error(400, "PASSWORD_HASH_INVALID");
        }
        codesByPhone.remove(req.phone_number);
        return reply(authorization(account));
    }

    private Object[] signUp(TLRPC.TL_auth_signUpByPassword req) {
        if (req.phone_number == null || req.phone_number.isEmpty()) {
            return error(400, "PHONE_NUMBER_INVALID");
        }
        if (accountsByPhone.containsKey(req.phone_number)) {
            return error(400, "PHONE_NUMBER_OCCUPIED");
        }
        if (req.password == null || req.password.isEmpty()) {
            return error(400, "PASSWORD_EMPTY");
        }
        String code = codesByPhone.get(req.phone_number);
        if (code != null && !code.equals(req.phone_code)) {
            return error(400, "PHONE_CODE_INVALID");
        }
        codesByPhone.remove(req.phone_number);
        Account account = new Account();
        account.user = new TLRPC.TL_user();
        account.user.id = ++lastUserId;
        account.user.phone = req.phone_number;
        account.user.first_name = req.first_name;
        account.user.self = true;
        account.password = req.password;
        accountsByPhone.put(req.phone_number, account);
        return reply(authorization(account));
    }

    private Object[] resetPassword(TLRPC.TL_auth_resetPasswordByCode req) {
        Account account = accountsByPhone.get(req.phone_number);
        if (account == null) {
            return error(400, "PHONE_NUMBER_UNOCCUPIED");
        }
        String code = codesByPhone.get(req.phone_number);
        if (code != null && !code.equals(req.phone_code)) {
            return error(400, "PHONE_CODE_INVALID");
        }
        if (req.new_password == null || req.new_password.isEmpty()) {
            return error(400, "PASSWORD_EMPTY");
        }
        codesByPhone.remove(req.phone_number);
        account.password = req.new_password;
        return reply(authorization(account));
    }

    /** The body's keys and action names are blank, so one action can't be told from another: the answer is the body
     *  itself, with the blank key set to true. A body that isn't JSON is refused. */
    private Object[] bizRaw(TLRPC.TL_biz_invokeBizDataRaw req) {
        try {
            JSONObject body = new JSONObject(new String(req.biz_data.data, StandardCharsets.UTF_8));
            body.put("", true);
            TLRPC.TL_bizDataRaw raw = new TLRPC.TL_bizDataRaw();
            raw.data = body.toString().getBytes(StandardCharsets.UTF_8);
            return reply(raw);
        } catch (Exception e) {
            return error(400, "BIZ_DATA_INVALID");
        }
    }

    private static TLRPC.TL_auth_authorization authorization(Account account) {
        TLRPC.TL_auth_authorization auth = new TLRPC.TL_auth_authorization();
        auth.user = account.user;
        ServerAccount.signedIn(account);
        return auth;
    }

    public static Object[] reply(TLObject response) {
        return new Object[]{response, null};
    }

    public static Object[] error(int code, String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = code;
        error.text = text;
        return new Object[]{null, error};
    }
}
