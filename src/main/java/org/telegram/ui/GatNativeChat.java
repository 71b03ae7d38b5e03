package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import java.nio.charset.StandardCharsets;

public class GatNativeChat {
    private static long lastRequestSerial;

    /** Sends an app request (a biz action with its JSON body) for the fragment's account; the callback runs on the UI thread. */
    static void request(BaseFragment fragment, String action, JSONObject body, GatProtocolRepository.BizRawCallback callback) {
        int account = fragment != null ? fragment.getCurrentAccount() : UserConfig.selectedAccount;
        long userId = UserConfig.getInstance(account).getClientUserId();
        JSONObject payload = body != null ? body : new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), action);
        } catch (Exception e) {
            FileLog.e(e);
        }
        TLRPC.TL_biz_invokeBizDataRaw req = new TLRPC.TL_biz_invokeBizDataRaw();
        req.biz_data = new TLRPC.TL_bizDataRaw();
        req.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
        ConnectionsManager.getInstance(account).sendRequest(req,
                new GatNativeChat$$ExternalSyntheticLambda34(++lastRequestSerial, account, userId, action, payload, fragment, callback));
    }

    static void _lambda$request$67(long serial, int account, long userId, String action, JSONObject body, BaseFragment fragment,
                                   GatProtocolRepository.BizRawCallback callback, TLObject response, TLRPC.TL_error error) {
        AndroidUtilities.runOnUIThread(() -> {
            if (callback == null || userId != UserConfig.getInstance(account).getClientUserId()) {
                return;
            }
            if (error != null) {
                callback.onResult(false, error.text != null ? error.text : StringDecoder.decodeString("").intern(), null);
                return;
            }
            if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                return;
            }
            try {
                byte[] data = ((TLRPC.TL_bizDataRaw) response).data;
                JSONObject json = new JSONObject(new String(data != null ? data : new byte[0], StandardCharsets.UTF_8));
                callback.onResult(json.optBoolean(StringDecoder.decodeString("").intern(), false),
                        json.optString(StringDecoder.decodeString("").intern(), ""), json);
            } catch (Exception e) {
                FileLog.e("request " + serial + " " + action + ": " + e);
                callback.onResult(false, StringDecoder.decodeString("").intern(), null);
            }
        });
    }

    /** Whether the group's profile (a request's reply) lets the user send to chat id; null when it doesn't say. */
    static Boolean groupProfileCanSend(JSONObject raw, long chatId) {
        if (raw == null) {
            return null;
        }
        JSONObject data = raw.optJSONObject(StringDecoder.decodeString("").intern());
        JSONObject profile = data != null ? data : raw;
        String canSendKey = StringDecoder.decodeString("").intern();
        if (!profile.has(canSendKey) || profile.optLong(StringDecoder.decodeString("").intern(), chatId) != chatId) {
            return null;
        }
        return profile.optBoolean(canSendKey);
    }
}
