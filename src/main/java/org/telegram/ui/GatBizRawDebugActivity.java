/*
 * A debug-only screen that reads a flow name or action, JSON params and a timeout from its intent
 * extras, then runs one or two protocol calls through GatProtocolRepository. onCreate checks the
 * build gate, initializes the app, schedules a timeout and dispatches either to runFlow or to a
 * single invoke. Each request and response is written by resultLog to logcat and appended to a
 * file in the app's files directory. finishWithResult guards the shared finished flag, so
 * whichever arrives first, a result or the timeout, logs the outcome and closes the activity.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.UserConfig;

public class GatBizRawDebugActivity extends Activity {
    private static final String RESULT_MARKER = "";
    private static final String TAG = "";
    /**
     * Lower bound applied in onCreate: an extra of 1000 becomes max(3000, 1000) = 3000 ms, and
     * with no extra the timeout is 15000 ms.
     */
    private static final long DEFAULT_TIMEOUT_MS = 15000L;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once by compareAndSet, so the timeout runnable and the repository callback can both
     * reach finishWithResult but only the first one logs and finishes.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultLog("");
        // Returns before postInitApplication, so builds that are neither debug nor beta do no
        // initialization and close at once.
        if (!isAllowed()) {
            resultLog("");
            finish();
            return;
        }
        // Application setup must run before UserConfig is read below.
        ApplicationLoader.postInitApplication();
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());

        Intent intent = getIntent();
        // A null intent gives null extras, and every extra helper then returns its default.
        Bundle extras = intent != null ? intent.getExtras() : null;
        String flow = stringExtra(extras, StringDecoder.decodeString("").intern(), "");
        String action = stringExtra(extras, StringDecoder.decodeString("").intern(), "");
        JSONObject params = jsonExtra(extras, StringDecoder.decodeString("").intern());
        long timeout = Math.max(3000L, longExtra(extras, StringDecoder.decodeString("").intern(), DEFAULT_TIMEOUT_MS));

        // Reads the currently selected account only to log its activation state and user id.
        UserConfig config = UserConfig.getInstance(UserConfig.selectedAccount);
        resultLog(StringDecoder.decodeString("").intern()
                + UserConfig.selectedAccount
                + StringDecoder.decodeString("").intern()
                + config.isClientActivated()
                + StringDecoder.decodeString("").intern()
                + config.getClientUserId()
                + ""
                + flow
                + ""
                + action
                + ""
                + params);
        // Give up after the timeout if no result has arrived yet
        handler.postDelayed(() -> finishWithLog(false, StringDecoder.decodeString("").intern()), timeout);
        // A non-empty flow takes priority, and any action extra is then ignored.
        if (!TextUtils.isEmpty(flow)) {
            runFlow(flow, params);
            return;
        }
        // With neither a flow nor an action, the run fails immediately. The posted timeout still
        // fires later but does nothing because finished is already set.
        if (TextUtils.isEmpty(action)) {
            finishWithLog(false, StringDecoder.decodeString("").intern());
            return;
        }
        invoke(action, params, StringDecoder.decodeString("").intern(), this::finishWithResult);
    }

    /**
     * Compares the flow against four decoded names in order, and an unknown name finishes with
     * failure, logging that name. The local params is used only by the fourth branch.
     */
    private void runFlow(String flow, JSONObject inputParams) {
        JSONObject params;
        if (flow.equals(StringDecoder.decodeString("").intern())) {
            runMemberGroupTransfer(inputParams);
        } else if (flow.equals(StringDecoder.decodeString("").intern())) {
            runMemberGroupRedPacket(inputParams);
        } else if (flow.equals(StringDecoder.decodeString("").intern())) {
            runMemberGroupReport(inputParams);
        } else if (flow.equals(StringDecoder.decodeString("").intern())) {
            params = withDefaults(inputParams, StringDecoder.decodeString("").intern());
            invoke(StringDecoder.decodeString("").intern(), params, StringDecoder.decodeString("").intern(), this::finishWithResult);
        } else {
            finishWithLog(false, StringDecoder.decodeString("").intern() + flow);
        }
    }

    /**
     * Fills the user-id default and two more fields only where the caller left them empty, then
     * makes one call that uses the same string as method and label.
     */
    private void runMemberGroupReport(JSONObject inputParams) {
        JSONObject params = withDefaults(inputParams, StringDecoder.decodeString("").intern());
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        String method = StringDecoder.decodeString("").intern();
        invoke(method, params, method, this::finishWithResult);
    }

    /**
     * Two-step chain in which the second call runs only after the first succeeds. The last default
     * appends the current time in milliseconds to a fixed prefix.
     */
    private void runMemberGroupTransfer(JSONObject inputParams) {
        JSONObject params = withDefaults(inputParams, StringDecoder.decodeString("").intern());
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + System.currentTimeMillis());
        invoke("", params, "", (success, message, result) -> {
            // A failed first step ends the run and skips the second call.
            if (!success) {
                finishWithResult(success, message, result);
                return;
            }
            // If the nested object or its key is missing, payCode is the empty string, and the
            // second call is still sent with it.
            JSONObject payContent = result != null ? result.optJSONObject(StringDecoder.decodeString("").intern()) : null;
            String payCodeKey = StringDecoder.decodeString("").intern();
            String payCode = payContent != null ? payContent.optString(payCodeKey, "") : "";
            JSONObject payParams = new JSONObject();
            put(payParams, payCodeKey, payCode);
            String fallback = StringDecoder.decodeString("").intern();
            String key = StringDecoder.decodeString("").intern();
            // This value is read from the caller's input, falling back to a fixed default. It is
            // not taken from the first call's result.
            put(payParams, key, inputParams != null ? inputParams.optString(key, fallback) : fallback);
            String method = StringDecoder.decodeString("").intern();
            invoke(method, payParams, method, this::finishWithResult);
        });
    }

    /**
     * The count default of 3 is applied only when the key is absent. An explicit empty or zero
     * count is kept, unlike the putIfEmpty fields.
     */
    private void runMemberGroupRedPacket(JSONObject inputParams) {
        JSONObject params = withDefaults(inputParams, StringDecoder.decodeString("").intern());
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        String countKey = StringDecoder.decodeString("").intern();
        if (!params.has(countKey)) {
            put(params, countKey, 3);
        }
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        putIfEmpty(params, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + System.currentTimeMillis());
        String method = StringDecoder.decodeString("").intern();
        invoke(method, params, method, this::finishWithResult);
    }

    /**
     * Logs the outgoing request, hands it to the repository, logs the response, and then forwards
     * the response unchanged to the callback. Label and method are passed separately so that log
     * lines can name a step.
     */
    private void invoke(String method, JSONObject params, String label, ResultCallback callback) {
        resultLog(StringDecoder.decodeString("").intern() + label + StringDecoder.decodeString("").intern() + method + StringDecoder.decodeString("").intern() + params);
        protocolRepository.invokeBizRaw(method, params, (success, message, result) -> {
            resultLog(StringDecoder.decodeString("").intern() + label + StringDecoder.decodeString("").intern() + method + StringDecoder.decodeString("").intern() + success + StringDecoder.decodeString("").intern() + safe(message) + StringDecoder.decodeString("").intern() + (result != null ? result.toString() : StringDecoder.decodeString("").intern()));
            callback.onResult(success, message, result);
        });
    }

    private void finishWithResult(boolean success, String message, JSONObject result) {
        // Later results, including the timeout after a real result, return here without logging.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        resultLog(new StringBuilder(StringDecoder.decodeString("").intern())
                .append(success)
                .append(StringDecoder.decodeString("").intern())
                .append(safe(message))
                .append(StringDecoder.decodeString("").intern())
                .append(result != null ? result.toString() : StringDecoder.decodeString("").intern())
                .toString());
        finish();
    }

    private void finishWithLog(boolean success, String message) {
        finishWithResult(success, message, null);
    }

    /**
     * Every line goes to logcat at error level and is appended, prefixed with the current
     * milliseconds, to one file opened and closed per call. Write errors are swallowed so logging
     * never interrupts a flow.
     */
    private void resultLog(String line) {
        String message = StringDecoder.decodeString("").intern() + line;
        Log.e(StringDecoder.decodeString("").intern(), message);
        try {
            File file = new File(getFilesDir(), StringDecoder.decodeString("").intern());
            try (FileOutputStream outputStream = new FileOutputStream(file, true)) {
                outputStream.write((System.currentTimeMillis() + StringDecoder.decodeString("").intern() + message + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    private boolean isAllowed() {
        return BuildVars.DEBUG_VERSION || BuildVars.isBetaApp();
    }

    /**
     * An empty string is treated the same as a missing key.
     */
    private static String stringExtra(Bundle bundle, String key, String defaultValue) {
        if (bundle == null) {
            return defaultValue;
        }
        String value = bundle.getString(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * A true long extra is returned directly. For other types, getLong falls back to the parsed
     * string form, so a String "5000" yields 5000. A non-numeric value makes the parse throw and
     * returns the default.
     */
    private static long longExtra(Bundle bundle, String key, long defaultValue) {
        if (bundle == null || !bundle.containsKey(key)) {
            return defaultValue;
        }
        try {
            return bundle.getLong(key, Long.parseLong(String.valueOf(bundle.get(key))));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Text that is not valid JSON is kept rather than dropped: it is wrapped under a single
     * decoded key in a new object.
     */
    private static JSONObject jsonExtra(Bundle bundle, String key) {
        String raw = stringExtra(bundle, key, StringDecoder.decodeString("").intern());
        try {
            return new JSONObject(raw);
        } catch (Exception ignored) {
            JSONObject params = new JSONObject();
            put(params, StringDecoder.decodeString("").intern(), raw);
            return params;
        }
    }

    /**
     * Swallows JSONException, for example from a non-finite number, so callers need no try blocks.
     */
    private static void put(JSONObject params, String key, Object value) {
        try {
            params.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes only when the key is absent, null or an empty string. optString stringifies other
     * values, so a numeric 0 counts as present.
     */
    private static void putIfEmpty(JSONObject params, String key, String value) {
        if (params != null && TextUtils.isEmpty(params.optString(key, ""))) {
            put(params, key, value);
        }
    }

    /**
     * Returns the object it was given, not a copy, so the caller's input params are filled in
     * place. The runMemberGroupTransfer flow's later read of inputParams therefore sees those
     * defaults.
     */
    private JSONObject withDefaults(JSONObject params, String currentUserId) {
        JSONObject output = params != null ? params : new JSONObject();
        putIfEmpty(output, StringDecoder.decodeString("").intern(), currentUserId);
        return output;
    }

    /**
     * Maps null or empty to "" and turns newlines into spaces, so each logged response stays on
     * one file line.
     */
    private static String safe(String value) {
        return TextUtils.isEmpty(value) ? "" : value.replace('\n', ' ');
    }

    /**
     * Shared by invoke and the flows: every repository response is passed through as this triple.
     */
    private interface ResultCallback {
        void onResult(boolean success, String message, JSONObject result);
    }
}
