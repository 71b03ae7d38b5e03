/*
 * Runs a login-security check over one server-side flow before a sensitive action: it opens a
 * flow, shows a slider captcha when the server asks for one, sends and collects an SMS code, and
 * asks for an authenticator code when required. Each server call goes out as a raw JSON payload in
 * a TL request on the selected account's connection, and replies come back on the UI thread. The
 * flow id, expiry deadlines, current dialog and a generation counter are shared by all steps, and
 * the counter lets late replies and timers see that they are stale and do nothing. Public entry
 * points hand results back through `AuthCallback` or `CodeCallback`, and `cancel` and `fail`
 * settle any pending callback with a negative result.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

/**
 * Holds state for one flow at a time; `busy` rejects a second `authorize` or `requestCode` until
 * the current one delivers, fails or is cancelled, and every method is expected to run on the UI
 * thread because timers and replies are posted there.
 */
final class GatAuthSecurity {

    /**
     * Gets the proof token, the SMS code and the authenticator code; `cancel` and the busy or
     * not-alive guard call it with a null token and empty codes.
     */
    interface AuthCallback {
        void done(String token, String code, String googleCode);
    }

    /**
     * Reports whether a code is available and how many seconds remain before a resend; on cancel
     * `codeSent` is false.
     */
    interface CodeCallback {
        void done(boolean codeSent, int resendAfter);
    }

    private interface Response {
        void done(JSONObject result);
    }

    private interface Failure {
        void done(String error);
    }

    /**
     * Connection account captured when a flow starts; -1 until the first `prepare`, which `cancel`
     * checks before cancelling a request.
     */
    private final Activity activity;
    private int connectionAccount = -1;
    private String account = "";
    private String purpose = "";
    private String flowId = "";
    private AlertDialog dialog;
    private AuthCallback authCallback;
    private CodeCallback codeCallback;
    /**
     * Bumped by each new request, cancel, captcha reset and timeout; a reply or timer whose
     * captured value no longer matches is dropped.
     */
    private int generation;
    /**
     * Token of the in-flight request, 0 when none is pending.
     */
    private int requestToken;
    private Runnable requestTimeout;
    private Runnable smsCountdown;
    private boolean smsRequired;
    private boolean googleRequired;
    private boolean smsSent;
    private boolean smsSendAttempted;
    private boolean closed;
    private boolean busy;
    private boolean captchaVerified;
    private boolean smsSending;
    /**
     * Deadlines in `SystemClock.elapsedRealtime` milliseconds, so changes to wall-clock time do
     * not shift them.
     */
    private long smsExpiresAt;
    private long resendAt;
    private long expiresAt;
    /**
     * Login retry deadline, which applies only to `loginRetryAccount` and to the purposes checked
     * in `loginRetrySeconds`.
     */
    private long loginRetryAt;
    private String loginRetryAccount = "";

    GatAuthSecurity(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when `purpose` starts with a fixed prefix; this mode builds different request bodies,
     * uses other method names, skips the envelope for some methods and sends requests with login.
     */
    private boolean accountVerification() {
        return purpose.startsWith(StringDecoder._se_v1("").intern());
    }

    /**
     * Opens or reuses a flow, then either completes at once (no SMS step), reuses a still-valid
     * SMS code from `initialCode`, or shows the SMS dialog; the result always arrives through
     * `callback`.
     */
    void authorize(String account, String purpose, String initialCode, AuthCallback callback) {
        if (busy || !alive()) {
            callback.done(null, "", "");
            return;
        }
        busy = true;
        authCallback = callback;
        // A remembered login wait blocks a new flow; `fail` then clears `busy` and calls the
        // callback with a null token through `cancel`.
        int waitSeconds = loginRetrySeconds(account, purpose);
        if (waitSeconds > 0) {
            fail(errorMessage(StringDecoder._se_v1("").intern() + waitSeconds));
            return;
        }
        prepare(account, purpose, () -> {
            if (smsRequired) {
                String codeToUse = initialCode;
                // `initialCode` is used only while a sent code is unexpired and the value matches
                // the code pattern; otherwise the user is asked again.
                if (hasSmsCode() && codeToUse != null && codeToUse.matches(StringDecoder._se_v1("").intern())) {
                    complete(codeToUse);
                } else {
                    showSms();
                }
            } else {
                complete("");
            }
        });
    }

    /**
     * Makes sure an SMS code exists for the flow without finishing authorization; flows that need
     * no SMS step fail with a message chosen by whether an authenticator code is required.
     */
    void requestCode(String account, String purpose, CodeCallback callback) {
        if (busy || !alive()) {
            callback.done(false, 0);
            return;
        }
        busy = true;
        codeCallback = callback;
        int waitSeconds = loginRetrySeconds(account, purpose);
        if (waitSeconds > 0) {
            fail(errorMessage(StringDecoder._se_v1("").intern() + waitSeconds));
            return;
        }
        prepare(account, purpose, () -> {
            if (!smsRequired) {
                fail(googleRequired ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                return;
            }
            // While the resend wait runs, an unexpired code counts as already sent; with no such
            // code the caller gets the remaining seconds in the failure text.
            int resendAfter = resendSeconds();
            if (resendAfter > 0) {
                if (hasSmsCode()) {
                    finishCode(true, resendAfter);
                } else {
                    fail(StringDecoder._se_v1("").intern() + resendAfter + StringDecoder._se_v1("").intern());
                }
                return;
            }
            sendCode(reply -> finishCode(true, resendSeconds()), error -> fail(smsErrorMessage(error)));
        });
    }

    void requestAccountCode(String account, String purpose, CodeCallback callback) {
        // The purpose gets a fixed prefix, which switches the rest of the flow into account
        // verification mode.
        String codePurpose = StringDecoder._se_v1("").intern() + purpose;
        // Once a matching flow's resend wait is over, dropping its id makes `prepare` start a
        // fresh flow instead of reusing one with a used code.
        if (hasFlow(account, codePurpose) && resendSeconds() <= 0) {
            flowId = "";
        }
        requestCode(account, codePurpose, callback);
    }

    /**
     * Marks the helper dead for good: `alive` becomes false, so later calls are refused and late
     * replies are ignored.
     */
    void close() {
        closed = true;
        invalidate();
    }

    /**
     * Cancels pending work and forgets the flow while staying usable.
     */
    void invalidate() {
        cancel();
        flowId = "";
    }

    boolean requiresSms() {
        return smsRequired;
    }

    /**
     * A flow counts only for the same account and purpose, on the connection account still
     * selected, and before its deadline.
     */
    boolean hasFlow(String account, String purpose) {
        return !flowId.isEmpty()
                && this.account.equals(account)
                && this.purpose.equals(purpose)
                && connectionAccount == UserConfig.selectedAccount
                && SystemClock.elapsedRealtime() < expiresAt;
    }

    String flowId() {
        return flowId;
    }

    /**
     * Lets code outside this helper pass a server error string; returns true when the error ended
     * the flow and a message was shown, false when the caller should handle it.
     */
    boolean showError(String error) {
        // One specific error makes the sent code invalid, so `hasSmsCode` turns false.
        if (StringDecoder._se_v1("").intern().equals(error)) {
            smsSent = false;
            smsExpiresAt = 0;
        }
        // Errors in this group may carry a login wait, which is remembered before failing.
        if (error != null && (error.startsWith(StringDecoder._se_v1("").intern())
                || error.startsWith(StringDecoder._se_v1("").intern())
                || error.equals(StringDecoder._se_v1("").intern()))) {
            rememberLoginRetry(error);
            fail(errorMessage(error));
            return true;
        }
        // Errors in this group make the flow unusable, so its id is dropped before failing.
        if (error != null && (error.startsWith(StringDecoder._se_v1("").intern())
                || error.startsWith(StringDecoder._se_v1("").intern())
                || error.startsWith(StringDecoder._se_v1("").intern())
                || error.startsWith(StringDecoder._se_v1("").intern())
                || error.contains(StringDecoder._se_v1("").intern()))) {
            flowId = "";
            fail(errorMessage(error));
            return true;
        }
        return false;
    }

    /**
     * Settles all pending state: the generation bump makes in-flight replies stale, timers stop,
     * the dialog closes, and both callbacks get negative results.
     */
    private void cancel() {
        generation++;
        if (requestToken != 0 && connectionAccount >= 0) {
            ConnectionsManager.getInstance(connectionAccount).cancelRequest(requestToken, false);
        }
        requestToken = 0;
        clearRequestTimeout();
        clearSmsCountdown();
        smsSending = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // The field is cleared before the call so a callback that starts a new authorization does
        // not get this negative result too.
        AuthCallback authCallback = this.authCallback;
        this.authCallback = null;
        // In account verification mode the code callback also gets the remaining resend wait, so
        // the caller can keep its countdown.
        finishCode(false, accountVerification() ? resendSeconds() : 0);
        if (authCallback != null) {
            authCallback.done(null, "", "");
        }
    }

    private void clearRequestTimeout() {
        if (requestTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(requestTimeout);
        }
        requestTimeout = null;
    }

    private void clearSmsCountdown() {
        if (smsCountdown != null) {
            AndroidUtilities.cancelRunOnUIThread(smsCountdown);
        }
        smsCountdown = null;
    }

    /**
     * Clears `busy` whether or not a code callback is waiting, so the code path is the one that
     * releases the helper after `cancel`.
     */
    private void finishCode(boolean codeSent, int resendAfter) {
        CodeCallback codeCallback = this.codeCallback;
        this.codeCallback = null;
        busy = false;
        if (codeCallback != null) {
            codeCallback.done(codeSent, resendAfter);
        }
    }

    private boolean alive() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Reuses the flow only when it is still valid and its captcha was passed; otherwise resets the
     * SMS state and asks the server for a new flow, running `ready` once any captcha is solved.
     */
    private void prepare(String account, String purpose, Runnable ready) {
        if (hasFlow(account, purpose) && captchaVerified) {
            ready.run();
            return;
        }
        this.account = account;
        this.purpose = purpose;
        connectionAccount = UserConfig.selectedAccount;
        flowId = "";
        smsSent = false;
        smsSendAttempted = false;
        smsExpiresAt = 0;
        resendAt = 0;
        JSONObject begin = new JSONObject();
        try {
            begin.put(StringDecoder._se_v1("").intern(), this.account);
            begin.put(StringDecoder._se_v1("").intern(), this.purpose);
            begin.put(StringDecoder._se_v1("").intern(), 2);
        } catch (Exception e) {
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        // Account verification sends a different body: the purpose after its first nine
        // characters, plus the account under two keys.
        if (accountVerification()) {
            begin = new JSONObject();
            try {
                begin.put(StringDecoder._se_v1("").intern(), this.purpose.substring(9));
                begin.put(StringDecoder._se_v1("").intern(), this.account);
                begin.put(StringDecoder._se_v1("").intern(), this.account);
                begin.put(StringDecoder._se_v1("").intern(), 2);
            } catch (Exception e) {
                fail(StringDecoder._se_v1("").intern());
                return;
            }
        }
        request(accountVerification() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), begin, reply -> {
            try {
                flowId = reply.getString(StringDecoder._se_v1("").intern());
                smsRequired = reply.getBoolean(StringDecoder._se_v1("").intern());
                googleRequired = reply.getBoolean(StringDecoder._se_v1("").intern());
                boolean captchaRequired = reply.getBoolean(StringDecoder._se_v1("").intern());
                int ttl = reply.getInt(StringDecoder._se_v1("").intern());
                // Rejects a reply that has no flow id, a non-positive ttl, or a missing required
                // field, or that asks for neither captcha nor authenticator, or that leaves out
                // the captcha or SMS step needed by specific purposes; the catch below turns this
                // into a failure.
                if (flowId.isEmpty() || ttl <= 0 || reply.optString(StringDecoder._se_v1("").intern()).isEmpty()
                        || (!captchaRequired && !googleRequired)
                        || (StringDecoder._se_v1("").intern().equals(this.purpose) && !captchaRequired)
                        || ((StringDecoder._se_v1("").intern().equals(this.purpose) || accountVerification()) && (!captchaRequired || !smsRequired))) {
                    throw new IllegalArgumentException();
                }
                // One purpose needs SMS and no authenticator code; any other combination fails
                // with a message and no exception.
                if (StringDecoder._se_v1("").intern().equals(this.purpose) && (!smsRequired || googleRequired)) {
                    fail(StringDecoder._se_v1("").intern());
                    return;
                }
                // The server ttl is capped at 900 s; for example ttl 1200 gives a deadline 900 000
                // ms from now.
                expiresAt = SystemClock.elapsedRealtime() + Math.min(ttl, 900) * 1000L;
                captchaVerified = !captchaRequired;
                if (captchaRequired) {
                    showCaptcha(reply, ready);
                } else {
                    ready.run();
                }
            } catch (Exception e) {
                flowId = "";
                fail(StringDecoder._se_v1("").intern());
            }
        });
    }

    /**
     * Shows the captcha only for one supported challenge type; an unknown type or a view that
     * cannot be built from the challenge drops the flow and fails.
     */
    private void showCaptcha(JSONObject challenge, Runnable ready) {
        String challengeType = challenge.optString(StringDecoder._se_v1("").intern());
        if (!StringDecoder._se_v1("").intern().equals(challengeType)) {
            flowId = "";
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        GatCaptchaView captchaView;
        try {
            captchaView = new GatCaptchaView(activity, challenge);
        } catch (Exception e) {
            flowId = "";
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        LinearLayout content = form();
        TextView caption = new TextView(activity);
        String captionFallback = StringDecoder._se_v1("").intern();
        String captionText = challenge.optString(StringDecoder._se_v1("").intern(), captionFallback);
        // Server captions longer than 120 characters are replaced by the fallback text.
        caption.setText(captionText.length() <= 120 ? captionText : captionFallback);
        caption.setPadding(0, 0, 0, AndroidUtilities.dp(12));
        content.addView(caption);
        content.addView(captchaView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView reset = new TextView(activity);
        reset.setText(StringDecoder._se_v1("").intern());
        reset.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        content.addView(reset);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);
        AlertDialog captchaDialog = makeDialog(StringDecoder._se_v1("").intern(), scrollView);
        // The flow id is captured so callbacks from this dialog do nothing after the flow changes.
        String expectedFlow = flowId;
        // Reset stops any pending request and clears the flow id, so `prepare` cannot reuse it and
        // instead fetches a new challenge.
        reset.setOnClickListener(v -> {
            if (this.dialog != captchaDialog || !alive()) {
                return;
            }
            captchaDialog.dismiss();
            generation++;
            if (requestToken != 0) {
                ConnectionsManager.getInstance(connectionAccount).cancelRequest(requestToken, false);
            }
            requestToken = 0;
            clearRequestTimeout();
            flowId = "";
            prepare(account, purpose, ready);
        });
        // When a drag finishes, checks that this dialog and flow are still current and unexpired,
        // then submits the answer; a null answer leaves the dialog open for another try.
        captchaView.setOnDragComplete(() -> {
            if (this.dialog != captchaDialog || !alive() || !expectedFlow.equals(flowId)) {
                return;
            }
            if (!hasFlow(account, purpose)) {
                flowId = "";
                fail(StringDecoder._se_v1("").intern());
                return;
            }
            String answer = captchaView.answer();
            if (answer == null) {
                return;
            }
            // The view and reset are disabled while the answer is checked, so only one answer goes
            // out per drag.
            captchaView.setEnabled(false);
            reset.setEnabled(false);
            JSONObject answerFlow = new JSONObject();
            try {
                answerFlow.put(StringDecoder._se_v1("").intern(), expectedFlow);
                answerFlow.put(StringDecoder._se_v1("").intern(), answer);
            } catch (Exception e) {
                fail(StringDecoder._se_v1("").intern());
                return;
            }
            // On a failed check `request` drops the flow and shows an error; on success the
            // captcha stays marked as passed for reuse by `prepare`.
            request(StringDecoder._se_v1("").intern(), answerFlow, captchaReply -> {
                captchaVerified = true;
                captchaDialog.dismiss();
                ready.run();
            });
        });
        // The positive button is hidden because the answer goes in by dragging.
        captchaDialog.setOnShowListener(shown -> captchaDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE));
        captchaDialog.show();
    }

    /**
     * Builds the SMS dialog; a once-per-second countdown keeps the message, resend label and
     * button states in step with the deadlines, and the first display sends a code if none was
     * ever tried for this flow.
     */
    private void showSms() {
        LinearLayout content = form();
        int basePadding = AndroidUtilities.dp(24);
        content.setPadding(basePadding, basePadding, basePadding, basePadding);
        content.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), 0xFFFFFFFF));

        TextView title = new TextView(activity);
        title.setText(StringDecoder._se_v1("").intern());
        title.setTextSize(18);
        title.setTextColor(0xFF333333);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        TextView messageView = new TextView(activity);
        messageView.setTextSize(15);
        messageView.setTextColor(0xFF666666);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16));
        content.addView(messageView);

        EditText codeField = input(StringDecoder._se_v1("").intern(), true, 6);
        codeField.setTextSize(16);
        codeField.setTextColor(0xFF333333);
        codeField.setHintTextColor(0xFFA9A9A9);
        codeField.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        codeField.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), 0xFFF3F3F3));
        content.addView(codeField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));

        Button resendButton = smsButton(StringDecoder._se_v1("").intern(), false);
        resendButton.setStateListAnimator(null);
        resendButton.setFontFeatureSettings(StringDecoder._se_v1("").intern());
        LinearLayout.LayoutParams resendBig = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(44));
        resendBig.topMargin = AndroidUtilities.dp(12);
        content.addView(resendButton, resendBig);

        LinearLayout smsButtons = new LinearLayout(activity);
        Button cancelButton = smsButton(StringDecoder._se_v1("").intern(), false);
        Button submitButton = smsButton(StringDecoder._se_v1("").intern(), true);
        LinearLayout.LayoutParams cancelBtn = new LinearLayout.LayoutParams(0, AndroidUtilities.dp(44), 1);
        smsButtons.addView(cancelButton, cancelBtn);
        LinearLayout.LayoutParams submitBtn = new LinearLayout.LayoutParams(0, AndroidUtilities.dp(44), 1);
        submitBtn.leftMargin = AndroidUtilities.dp(12);
        smsButtons.addView(submitButton, submitBtn);
        LinearLayout.LayoutParams buttons = new LinearLayout.LayoutParams(-1, -2);
        buttons.topMargin = AndroidUtilities.dp(20);
        content.addView(smsButtons, buttons);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);
        AlertDialog smsDialog = new AlertDialog.Builder(activity).setView(scrollView).create();
        dialog = smsDialog;
        String expectedFlow = flowId;
        // Single-element array so the lambdas can update the last resend error.
        String[] resendError = new String[]{""};
        clearSmsCountdown();
        // Refreshes the dialog state once per second while the flow is alive.
        smsCountdown = new Runnable() {
            @Override
            public void run() {
                // Removes any pending copy first, because the countdown is also run directly from
                // callbacks and would otherwise tick more than once per second.
                AndroidUtilities.cancelRunOnUIThread(this);
                if (dialog != smsDialog || !alive() || !expectedFlow.equals(flowId)) {
                    return;
                }
                boolean hasFlow = hasFlow(account, purpose);
                int resendAfter = resendSeconds();
                int loginWait = loginRetrySeconds(account, purpose);
                // Resend and login wait errors are cleared when their waits reach zero, so the
                // text moves on to the next case.
                if (resendAfter == 0 && (resendError[0].startsWith(StringDecoder._se_v1("").intern())
                        || resendError[0].startsWith(StringDecoder._se_v1("").intern()))) {
                    resendError[0] = "";
                }
                String loginWaitPrefix = StringDecoder._se_v1("").intern();
                if (loginWait == 0 && resendError[0].startsWith(loginWaitPrefix)) {
                    resendError[0] = "";
                }
                // The first matching case wins: login wait, expired flow, sending, last resend
                // error, code ready, code sent, and a default prompt.
                String message = loginWait > 0 ? errorMessage(loginWaitPrefix + loginWait)
                        : !hasFlow ? StringDecoder._se_v1("").intern()
                        : smsSending ? StringDecoder._se_v1("").intern()
                        : !resendError[0].isEmpty() ? smsErrorMessage(resendError[0])
                        : hasSmsCode() ? StringDecoder._se_v1("").intern()
                        : smsSent ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern();
                if (!message.contentEquals(messageView.getText())) {
                    messageView.setText(message);
                }
                String label = loginWait > 0 ? loginWait + StringDecoder._se_v1("").intern()
                        : !hasFlow ? StringDecoder._se_v1("").intern()
                        : smsSending ? StringDecoder._se_v1("").intern()
                        : resendAfter > 0 ? resendAfter + StringDecoder._se_v1("").intern()
                        : smsSendAttempted ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
                if (!label.contentEquals(resendButton.getText())) {
                    resendButton.setText(label);
                }
                // Resend is enabled on an expired flow too, since a tap then starts a new flow.
                boolean enabled = !smsSending && loginWait == 0 && (!hasFlow || resendAfter == 0);
                if (resendButton.isEnabled() != enabled) {
                    resendButton.setEnabled(enabled);
                    resendButton.setAlpha(enabled ? 1f : 0.5f);
                }
                boolean valid = hasFlow && hasSmsCode() && !smsSending && loginWait == 0;
                if (submitButton.isEnabled() != valid) {
                    submitButton.setEnabled(valid);
                    submitButton.setAlpha(valid ? 1f : 0.5f);
                }
                // Ticks stop once the flow expires with no login wait left, leaving the dialog in
                // its expired state.
                if (hasFlow || loginWait > 0) {
                    AndroidUtilities.runOnUIThread(this, 1000);
                }
            }
        };
        // Sends a code and refreshes the dialog at once and again when the reply or error arrives;
        // an error that dropped the flow closes everything through `fail`.
        Runnable resend = () -> {
            if (dialog != smsDialog || !alive() || !expectedFlow.equals(flowId)) {
                return;
            }
            resendError[0] = "";
            sendCode(reply -> {
                if (smsCountdown != null) {
                    smsCountdown.run();
                }
            }, error -> {
                resendError[0] = error;
                if (!expectedFlow.equals(flowId)) {
                    fail(smsErrorMessage(error));
                    return;
                }
                if (smsCountdown != null) {
                    smsCountdown.run();
                }
            });
            if (smsCountdown != null) {
                smsCountdown.run();
            }
        };
        resendButton.setOnClickListener(v -> {
            if (dialog != smsDialog || !alive()) {
                return;
            }
            // With an expired flow, a tap closes this dialog and starts a new flow, which may need
            // a captcha first, before showing a new SMS dialog.
            if (!hasFlow(account, purpose)) {
                smsDialog.dismiss();
                flowId = "";
                prepare(account, purpose, () -> {
                    if (smsRequired) {
                        showSms();
                    } else {
                        complete("");
                    }
                });
                return;
            }
            resend.run();
        });
        cancelButton.setOnClickListener(v -> cancel());
        submitButton.setOnClickListener(v -> {
            // Submit needs a valid flow, an unexpired sent code and text matching the code
            // pattern; otherwise it marks the field or refreshes and keeps the dialog open.
            String code = codeField.getText().toString().trim();
            if (!hasFlow(account, purpose)) {
                if (smsCountdown != null) {
                    smsCountdown.run();
                }
                return;
            }
            if (!hasSmsCode()) {
                codeField.setError(StringDecoder._se_v1("").intern());
                return;
            }
            if (!code.matches(StringDecoder._se_v1("").intern())) {
                codeField.setError(StringDecoder._se_v1("").intern());
                return;
            }
            smsDialog.dismiss();
            complete(code);
        });
        smsDialog.setCanceledOnTouchOutside(false);
        smsDialog.setOnCancelListener(d -> cancel());
        // Stops the countdown only when this dialog is still current, so a newer dialog's
        // countdown keeps running.
        smsDialog.setOnDismissListener(d -> {
            if (dialog == smsDialog) {
                clearSmsCountdown();
            }
        });
        smsDialog.show();
        Window window = smsDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Width is the screen width minus 48 dp, up to 360 dp; for example at 3 px per dp on a
            // 1080 px screen, min(1080, 936) gives 936 px.
            int width = Math.min(AndroidUtilities.dp(360), AndroidUtilities.displaySize.x - AndroidUtilities.dp(48));
            window.setLayout(width, -2);
            window.setGravity(Gravity.CENTER);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        smsCountdown.run();
        if (!smsSendAttempted && hasFlow(account, purpose)) {
            resend.run();
        }
    }

    /**
     * Asks the server to send a code for the current flow; the flow, the login wait and the resend
     * wait are checked first, and a send already in flight makes the call return without calling
     * either callback.
     */
    private void sendCode(Response sent, Failure failed) {
        if (!hasFlow(account, purpose)) {
            failed.done(StringDecoder._se_v1("").intern());
            return;
        }
        int loginWait = loginRetrySeconds(account, purpose);
        if (loginWait > 0) {
            failed.done(StringDecoder._se_v1("").intern() + loginWait);
            return;
        }
        if (smsSending) {
            return;
        }
        int waitSeconds = resendSeconds();
        if (waitSeconds > 0) {
            failed.done(StringDecoder._se_v1("").intern() + waitSeconds);
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder._se_v1("").intern(), flowId);
        } catch (Exception e) {
            failed.done(StringDecoder._se_v1("").intern());
            return;
        }
        String method;
        smsSending = true;
        smsSendAttempted = true;
        // Account verification adds the type (purpose after its first nine characters) and the
        // account, and picks one of two methods by that type.
        if (accountVerification()) {
            String type = purpose.substring(9);
            try {
                request.put(StringDecoder._se_v1("").intern(), type);
                request.put(StringDecoder._se_v1("").intern(), account);
                request.put(StringDecoder._se_v1("").intern(), account);
            } catch (Exception e) {
                failed.done(StringDecoder._se_v1("").intern());
                return;
            }
            method = StringDecoder._se_v1("").intern().equals(type)
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern();
        } else {
            method = StringDecoder._se_v1("").intern();
        }
        request(method, request, reply -> {
            smsSending = false;
            try {
                int smsResend = reply.getInt(StringDecoder._se_v1("").intern());
                int smsExpires = reply.getInt(StringDecoder._se_v1("").intern());
                // Resend must be 1 to 86400 s and code lifetime 1 to 900 s, otherwise the reply is
                // treated as invalid.
                if (smsResend < 1 || smsResend > 86400 || smsExpires < 1 || smsExpires > 900) {
                    throw new IllegalArgumentException();
                }
                // The flow may have expired during the request, so it is checked again before the
                // deadlines are stored.
                if (!hasFlow(account, purpose)) {
                    failed.done(StringDecoder._se_v1("").intern());
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                resendAt = now + smsResend * 1000L;
                // Code expiry is capped at the flow deadline; for example a flow with 100 s left
                // and a 300 s code keeps the code for 100 s.
                smsExpiresAt = Math.min(expiresAt, now + smsExpires * 1000L);
                smsSent = true;
                sent.done(reply);
            } catch (Exception e) {
                failed.done(StringDecoder._se_v1("").intern());
            }
        }, error -> {
            smsSending = false;
            // A wait found after either of two error prefixes starts the resend countdown even
            // though the send failed.
            int retryAfter = waitSeconds(error, StringDecoder._se_v1("").intern());
            if (retryAfter == 0) {
                retryAfter = waitSeconds(error, StringDecoder._se_v1("").intern());
            }
            if (retryAfter > 0) {
                resendAt = SystemClock.elapsedRealtime() + retryAfter * 1000L;
            }
            // These errors end the flow, so the next tap on resend starts a new one.
            if (error.startsWith(StringDecoder._se_v1("").intern()) || error.startsWith(StringDecoder._se_v1("").intern())
                    || error.equals(StringDecoder._se_v1("").intern()) || error.equals(StringDecoder._se_v1("").intern())) {
                flowId = "";
            }
            failed.done(error);
        });
    }

    /**
     * Asks for an authenticator code when the flow needs one, then hands both codes to `deliver`.
     */
    private void complete(String smsCode) {
        if (!hasFlow(account, purpose)) {
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        if (googleRequired) {
            LinearLayout googleContent = form();
            EditText field = input(StringDecoder._se_v1("").intern(), true, 6);
            googleContent.addView(field);
            AlertDialog googleDialog = makeDialog(StringDecoder._se_v1("").intern(), googleContent);
            // The click handler is set after show so that invalid input keeps the dialog open
            // instead of letting it close on click.
            googleDialog.setOnShowListener(shown -> googleDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String google = field.getText().toString().trim();
                if (!google.matches(StringDecoder._se_v1("").intern())) {
                    field.setError(StringDecoder._se_v1("").intern());
                    return;
                }
                googleDialog.dismiss();
                deliver(smsCode, google);
            }));
            googleDialog.show();
        } else {
            deliver(smsCode, "");
        }
    }

    /**
     * Builds the token from a fixed prefix and the URL-safe, unpadded Base64 of a JSON object with
     * the flow id and SMS code; the authenticator code is passed beside it, not inside it.
     */
    private void deliver(String smsCode, String googleCode) {
        if (!hasFlow(account, purpose)) {
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        try {
            JSONObject proofJson = new JSONObject();
            proofJson.put(StringDecoder._se_v1("").intern(), flowId);
            proofJson.put(StringDecoder._se_v1("").intern(), smsCode);
            String token = StringDecoder._se_v1("").intern() + Base64.encodeToString(proofJson.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            AuthCallback callback = authCallback;
            authCallback = null;
            // Success releases the helper here, because `cancel` is not called on this path.
            busy = false;
            if (callback != null) {
                callback.done(token, smsCode, googleCode);
            }
        } catch (Exception e) {
            fail(StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Without a failure handler any error drops the flow and shows a message.
     */
    private void request(String method, JSONObject params, Response response) {
        request(method, params, response, null);
    }

    /**
     * Sends one JSON call as a raw TL request, at most 4096 bytes of UTF-8, with a 15 s timeout;
     * the reply is parsed on the UI thread and passed to `response` only when its success flag is
     * set.
     */
    private void request(String method, JSONObject params, Response response, Failure failure) {
        if (!alive()) {
            cancel();
            return;
        }
        // Responses that arrive after a newer request or a cancel are ignored.
        int currentGeneration = ++generation;
        try {
            params.put(StringDecoder._se_v1("").intern(), method);
            // The params are wrapped in an envelope unless account verification mode is on and the
            // method starts with a fixed prefix.
            if (!accountVerification() || method.startsWith(StringDecoder._se_v1("").intern())) {
                JSONObject envelope = new JSONObject();
                envelope.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                envelope.put(StringDecoder._se_v1("").intern(), params);
                params = envelope;
            }
        } catch (Exception e) {
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        TLRPC.TL_biz_invokeBizDataRaw rpc = new TLRPC.TL_biz_invokeBizDataRaw();
        rpc.biz_data = new TLRPC.TL_bizDataRaw();
        rpc.biz_data.data = params.toString().getBytes(StandardCharsets.UTF_8);
        if (rpc.biz_data.data.length > 4096) {
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        requestToken = ConnectionsManager.getInstance(connectionAccount).sendRequest(rpc, (result, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (currentGeneration != generation || !alive()) {
                return;
            }
            clearRequestTimeout();
            requestToken = 0;
            // A reply that arrives after the user switched accounts cancels the flow.
            if (connectionAccount != UserConfig.selectedAccount) {
                cancel();
                return;
            }
            if (error != null) {
                requestFailed(error.text, failure);
                return;
            }
            try {
                if (!(result instanceof TLRPC.TL_bizDataRaw)) {
                    throw new IllegalArgumentException();
                }
                JSONObject reply = new JSONObject(new String(((TLRPC.TL_bizDataRaw) result).data, StandardCharsets.UTF_8));
                if (!reply.optBoolean(StringDecoder._se_v1("").intern(), false)) {
                    // The error text is taken from the first of three keys present, or empty.
                    String replyError = reply.optString(StringDecoder._se_v1("").intern(),
                            reply.optString(StringDecoder._se_v1("").intern(),
                                    reply.optString(StringDecoder._se_v1("").intern(), "")));
                    // For one method and error, a retry ttl in 0 to 900 s resets the code expiry;
                    // ttl 0 marks the code as not sent.
                    if (StringDecoder._se_v1("").intern().equals(method) && replyError.startsWith(StringDecoder._se_v1("").intern())) {
                        int retryTtl = reply.optInt(StringDecoder._se_v1("").intern(), -1);
                        if (retryTtl >= 0 && retryTtl <= 900) {
                            smsExpiresAt = Math.min(expiresAt, SystemClock.elapsedRealtime() + retryTtl * 1000L);
                            smsSent = retryTtl > 0;
                        }
                    }
                    requestFailed(replyError, failure);
                    return;
                }
                response.done(reply);
            } catch (Exception e) {
                requestFailed(StringDecoder._se_v1("").intern(), failure);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors | (accountVerification() ? 0 : ConnectionsManager.RequestFlagWithoutLogin));
        // The timeout is stored so a reply can clear it; if the generation changed it does
        // nothing, otherwise it cancels the request and reports a timeout error.
        AndroidUtilities.runOnUIThread(requestTimeout = () -> {
            if (currentGeneration != generation) {
                return;
            }
            generation++;
            ConnectionsManager.getInstance(connectionAccount).cancelRequest(requestToken, false);
            requestToken = 0;
            requestFailed(StringDecoder._se_v1("").intern(), failure);
        }, 15000);
    }

    /**
     * Always remembers a login wait found in the error; a null error reaches the failure handler
     * as an empty string.
     */
    private void requestFailed(String error, Failure failure) {
        rememberLoginRetry(error);
        if (failure != null) {
            failure.done(error == null ? "" : error);
            return;
        }
        flowId = "";
        fail(StringDecoder._se_v1("").intern().equals(error) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern().equals(error) ? StringDecoder._se_v1("").intern()
                : errorMessage(error));
    }

    /**
     * `cancel` runs first so pending callbacks finish and the old dialog closes; the error dialog
     * then becomes the current `dialog`.
     */
    private void fail(String message) {
        cancel();
        if (!alive()) {
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(StringDecoder._se_v1("").intern())
                .setMessage(message)
                .setPositiveButton(StringDecoder._se_v1("").intern(), null)
                .create();
        dialog.show();
    }

    /**
     * Storing the dialog in `dialog` is what the `this.dialog != captchaDialog` checks compare
     * against; back and cancel both cancel the flow.
     */
    private AlertDialog makeDialog(String title, View content) {
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                .setNegativeButton(StringDecoder._se_v1("").intern(), (d, w) -> cancel())
                .setPositiveButton(StringDecoder._se_v1("").intern(), null)
                .create();
        alert.setCanceledOnTouchOutside(false);
        alert.setOnCancelListener(d -> cancel());
        dialog = alert;
        return alert;
    }

    private LinearLayout form() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(20), 0, AndroidUtilities.dp(20), 0);
        return layout;
    }

    /**
     * Returns a single-line field limited to `maxLength` characters, with a digit keyboard when
     * `numeric` is true.
     */
    private EditText input(String hint, boolean numeric, int maxLength) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(numeric
                ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL));
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return field;
    }

    /**
     * A code counts only once the server confirmed sending and before its expiry.
     */
    private boolean hasSmsCode() {
        return smsSent && SystemClock.elapsedRealtime() < smsExpiresAt;
    }

    /**
     * Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, 0 ms gives 0, and past
     * deadlines clamp to 0.
     */
    private int resendSeconds() {
        return (int) Math.max(0, (resendAt - SystemClock.elapsedRealtime() + 999) / 1000);
    }

    /**
     * Login waits apply only to two purposes and to the account that got the wait; rounding
     * matches `resendSeconds`.
     */
    private int loginRetrySeconds(String account, String purpose) {
        return ((StringDecoder._se_v1("").intern().equals(purpose) || StringDecoder._se_v1("").intern().equals(purpose)) && account.equals(loginRetryAccount))
                ? (int) Math.max(0, (loginRetryAt - SystemClock.elapsedRealtime() + 999) / 1000) : 0;
    }

    private Button smsButton(String title, boolean primary) {
        Button button = new Button(activity);
        button.setText(title);
        button.setTextSize(16);
        button.setTextColor(primary ? 0xFFFFFFFF : 0xFF2B3DDF);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), primary ? 0xFF2B3DDF : 0xFFF3F3F3));
        return button;
    }

    private String smsErrorMessage(String error) {
        if (error.startsWith(StringDecoder._se_v1("").intern()) || error.startsWith(StringDecoder._se_v1("").intern()))
            return StringDecoder._se_v1("").intern();
        if (error.equals(StringDecoder._se_v1("").intern()) || error.equals(StringDecoder._se_v1("").intern()) || error.equals(StringDecoder._se_v1("").intern()))
            return StringDecoder._se_v1("").intern();
        return errorMessage(error);
    }

    /**
     * Stores the wait against the current flow's account, so other accounts are not blocked.
     */
    private void rememberLoginRetry(String error) {
        int wait = error == null ? 0 : waitSeconds(error, StringDecoder._se_v1("").intern());
        if (wait > 0) {
            loginRetryAccount = account;
            loginRetryAt = SystemClock.elapsedRealtime() + wait * 1000L;
        }
    }

    /**
     * Reads the seconds after `prefix`; values outside 1 to 86400 or not a number give 0, for
     * example prefix plus "45" gives 45 and prefix plus "0" gives 0.
     */
    private static int waitSeconds(String error, String prefix) {
        if (!error.startsWith(prefix)) return 0;
        try {
            int value = Integer.parseInt(error.substring(prefix.length()));
            return value > 0 && value <= 86400 ? value : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Maps server error strings to user messages; checks run in order and the first match wins, so
     * a broad `contains` test placed earlier would hide a later case.
     */
    static String errorMessage(String error) {
        if (error == null) return StringDecoder._se_v1("").intern();
        if (error.contains(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (error.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (error.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (error.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        // Each of three wait prefixes gives a message with its seconds inside; the first prefix
        // with a valid wait is used.
        int retry = waitSeconds(error, StringDecoder._se_v1("").intern());
        if (retry > 0) return StringDecoder._se_v1("").intern() + retry + StringDecoder._se_v1("").intern();
        retry = waitSeconds(error, StringDecoder._se_v1("").intern());
        if (retry > 0) return StringDecoder._se_v1("").intern() + retry + StringDecoder._se_v1("").intern();
        retry = waitSeconds(error, StringDecoder._se_v1("").intern());
        if (retry > 0) return StringDecoder._se_v1("").intern() + retry + StringDecoder._se_v1("").intern();
        if (error.startsWith(StringDecoder._se_v1("").intern()) || error.contains(StringDecoder._se_v1("").intern()))
            return StringDecoder._se_v1("").intern();
        if (error.contains(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (error.contains(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (error.contains(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (error.contains(StringDecoder._se_v1("").intern()) || error.contains(StringDecoder._se_v1("").intern()))
            return StringDecoder._se_v1("").intern();
        return error.contains(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern()
                : error.contains(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern()
                : error.contains(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern()
                : error.contains(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern()
                : error.contains(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern()
                : error.contains(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern()
                : error.contains(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern()
                : error.contains(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern()
                : error.contains(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern()
                : error.contains(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
    }
}
