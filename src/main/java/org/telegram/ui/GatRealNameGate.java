/*
 * Gates an action behind a real-name verification status fetched from the server. requireApproved
 * sends one request through GatProtocolRepository. On failure it shows a toast with the server
 * message or a fallback. On success it reads the status and runs onApproved only when the status
 * matches the approved value; otherwise it passes one of two messages to
 * showAuthenticationRequired. That method shows a dialog leading to GatRealNameAuthActivity only
 * when the message contains one of three phrases.
 */
package org.telegram.ui;

import android.text.TextUtils;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class GatRealNameGate {
    private GatRealNameGate() {
    }

    private static boolean isAuthenticationRequiredMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        return message.contains(StringDecoder.decodeString("").intern())
                || message.contains(StringDecoder.decodeString("").intern())
                || message.contains(StringDecoder.decodeString("").intern());
    }

    /**
     * Does nothing when there is no activity, so onApproved is not run either. A new repository is
     * created on each call.
     */
    public static void requireApproved(final BaseFragment fragment, final Runnable onApproved) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        GatProtocolRepository repository = new GatProtocolRepository();
        GatProtocolRepository.BizRawCallback callback = (success, message, data) -> {
            if (!success || data == null) {
                // The callback can arrive after the fragment has lost its activity, so the check
                // is repeated before the toast.
                if (fragment.getParentActivity() == null) {
                    return;
                }
                Toast.makeText(fragment.getParentActivity(),
                        TextUtils.isEmpty(message)
                                ? StringDecoder.decodeString("").intern()
                                : message,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The status field wins; verificationStatus is only its default when that field is
            // absent.
            String verificationStatus = data.optString(
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            String status = data.optString(
                    StringDecoder.decodeString("").intern(),
                    verificationStatus);
            // Compared case-insensitively, so the server's letter case does not matter.
            if (StringDecoder.decodeString("").intern().equalsIgnoreCase(status)) {
                if (onApproved != null) {
                    onApproved.run();
                }
                return;
            }
            // The return value is ignored here, so a message without any of the three phrases
            // shows nothing.
            showAuthenticationRequired(fragment,
                    StringDecoder.decodeString("").intern().equalsIgnoreCase(status)
                            ? StringDecoder.decodeString("").intern()
                            : StringDecoder.decodeString("").intern());
        };
        repository.invokeBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * Returns true whenever the message qualifies, even when no dialog can be shown because the
     * fragment or its activity is null.
     */
    public static boolean showAuthenticationRequired(BaseFragment fragment, String message) {
        if (!isAuthenticationRequiredMessage(message)) {
            return false;
        }
        if (fragment != null && fragment.getParentActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
            builder.setTitle(StringDecoder.decodeString("").intern());
            builder.setMessage(message);
            builder.setPositiveButton(StringDecoder.decodeString("").intern(),
                    (dialog, which) -> fragment.presentFragment(new GatRealNameAuthActivity()));
            fragment.showDialog(builder.create());
        }
        return true;
    }
}
