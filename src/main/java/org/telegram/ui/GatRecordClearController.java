/*
 * Confirms and runs a server-side clear of records for one namespace under the fragment's account,
 * then reports the outcome in a dialog. show builds a confirmation dialog whose positive button
 * either only shows a message, when writableEnabled is true, or calls clear. clear reuses or
 * creates an idempotency key kept in the account's main settings, sends it with the namespace
 * through GatProtocolRepository, and races a 15-second timeout against the reply using the shared
 * generation counter and clearing flag. consumeRefresh separately reports whether a stored version
 * string changed since its previous call.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import apkmanager.stringen.v1.StringDecoder;

import java.util.UUID;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

final class GatRecordClearController {
    private final BaseFragment fragment;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * True from sending a request until the timeout or the reply handles it; show and clear return
     * early while it is set, so at most one clear request is pending.
     */
    private boolean clearing;
    /**
     * Incremented when a request is sent and again by whichever callback handles it first; each
     * callback compares against its captured value and does nothing once they differ.
     */
    private int generation;
    /**
     * Starts empty, so the first consumeRefresh returns true when a non-empty value is already
     * stored.
     */
    private String recordsVersion = "";

    GatRecordClearController(BaseFragment fragment) {
        this.fragment = fragment;
    }

    void show(Context context, String targetNamespace, boolean writableEnabled, Runnable onCleared) {
        if (clearing) {
            return;
        }
        String label = StringDecoder._se_v1("").intern().equals(targetNamespace)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = StringDecoder._se_v1("").intern();
        builder.setTitle(title);
        builder.setMessage(label.concat(StringDecoder._se_v1("").intern()));
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        // With writableEnabled set, confirming shows a message and sends no request.
        builder.setPositiveButton(title, (dialog, which) -> {
            if (writableEnabled) {
                showResult(context, StringDecoder._se_v1("").intern());
                return;
            }
            clear(context, targetNamespace, onCleared);
        });
        fragment.showDialog(builder.create());
    }

    /**
     * Returns whether the stored string differs from the one seen last time, then remembers it, so
     * each change is reported once: stored values "" then "a" then "a" give false, true, false.
     */
    boolean consumeRefresh() {
        SharedPreferences preferences = MessagesController.getMainSettings(fragment.getCurrentAccount());
        String current = preferences.getString(StringDecoder._se_v1("").intern(), "");
        boolean changed = !TextUtils.equals(recordsVersion, current);
        recordsVersion = current;
        return changed;
    }

    private void clear(Context context, String targetNamespace, Runnable onCleared) {
        if (clearing) {
            return;
        }
        // Clearing only proceeds for the currently selected account; otherwise a message is shown
        // and nothing is sent or stored.
        if (fragment.getCurrentAccount() != UserConfig.selectedAccount) {
            showResult(context, StringDecoder._se_v1("").intern());
            return;
        }
        SharedPreferences preferences = MessagesController.getMainSettings(fragment.getCurrentAccount());
        String preferenceKey = StringDecoder._se_v1("").intern() + targetNamespace;
        // A key left stored by an earlier attempt, for example one that timed out, is sent again
        // so the server sees the retry as the same request; a new random key is made only when
        // none is stored.
        String idempotencyKey = preferences.getString(preferenceKey, "");
        if (TextUtils.isEmpty(idempotencyKey)) {
            idempotencyKey = StringDecoder._se_v1("").intern() + UUID.randomUUID();
        }
        final String key = idempotencyKey;
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), targetNamespace);
            payload.put(StringDecoder._se_v1("").intern(), key);
            payload.put(StringDecoder._se_v1("").intern(), true);
        } catch (Exception ignored) {
            showResult(context, StringDecoder._se_v1("").intern());
            return;
        }

        // The key is saved before sending so it survives a timeout or lost reply; it is removed
        // only after a valid reply.
        preferences.edit().putString(preferenceKey, key).apply();
        clearing = true;
        // Bumping the generation invalidates whichever of the timeout or the response arrives second.
        final int requestGeneration = ++generation;

        Runnable timeout = () -> {
            if (requestGeneration != generation) {
                return;
            }
            generation++;
            clearing = false;
            if (fragment.getParentActivity() != null) {
                showResult(context, StringDecoder._se_v1("").intern());
            }
        };
        // The timeout runs on the UI thread after 15000 ms unless the reply cancels it first.
        AndroidUtilities.runOnUIThread(timeout, 15_000L);
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload,
                (success, message, data) -> {
                    if (requestGeneration != generation) {
                        return;
                    }
                    generation++;
                    AndroidUtilities.cancelRunOnUIThread(timeout);
                    clearing = false;
                    // The reply counts only if it succeeded, carries a true flag, and echoes the
                    // namespace and key that were sent, so a response for another request is
                    // rejected.
                    boolean valid = success && data != null
                            && data.optBoolean(StringDecoder._se_v1("").intern(), false)
                            && targetNamespace.equals(data.optString(StringDecoder._se_v1("").intern()))
                            && key.equals(data.optString(StringDecoder._se_v1("").intern()));
                    if (valid) {
                        if (StringDecoder._se_v1("").intern().equals(targetNamespace)) {
                            preferences.edit().putString(
                                    StringDecoder._se_v1("").intern(), key).apply();
                        }
                        if (StringDecoder._se_v1("").intern().equals(targetNamespace)) {
                            preferences.edit().putString(
                                    StringDecoder._se_v1("").intern(), key).apply();
                        }
                        // Removes the stored key only if it still equals this request's key, so a
                        // different key stored meanwhile is kept; the next clear then starts with
                        // a fresh key.
                        if (key.equals(preferences.getString(preferenceKey, ""))) {
                            preferences.edit().remove(preferenceKey).apply();
                        }
                        // The caller's callback runs only while the fragment has an activity and
                        // its account is still selected.
                        if (fragment.getParentActivity() != null
                                && fragment.getCurrentAccount() == UserConfig.selectedAccount) {
                            onCleared.run();
                        }
                    }
                    if (fragment.getParentActivity() != null) {
                        // A valid reply shows a fixed success text; otherwise the server message
                        // is shown, unless it is empty or equals one specific string, in which
                        // case a fixed fallback is used.
                        String displayMessage = valid
                                ? StringDecoder._se_v1("").intern()
                                : TextUtils.isEmpty(message)
                                || StringDecoder._se_v1("").intern().equals(message)
                                ? StringDecoder._se_v1("").intern()
                                : message;
                        showResult(context, displayMessage);
                    }
                });
    }

    /**
     * Shows a single-button dialog with a fixed title and the given message.
     */
    private void showResult(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        fragment.showDialog(builder.create());
    }
}
