/*
 * Helpers for a numeric code prompt. hash combines a Base64 form of the entered code with a salt.
 * show opens a dialog that checks the input before handing it to the caller. required compares a
 * status against two fixed values.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;

import apkmanager.stringen.v1.StringDecoder;

import java.nio.charset.StandardCharsets;

final class GatGoogleLogin {

    static String hash(String password, String salt) {
        // Without a salt the code is returned unchanged, with no encoding.
        if (salt == null || salt.isEmpty()) {
            return password;
        }
        // URL-safe Base64 without padding or line breaks; for example, "123456" encodes to
        // "MTIzNDU2" before the salt is appended.
        return StringDecoder._se_v1("").intern()
            + Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
            + StringDecoder._se_v1("").intern() + salt;
    }

    interface Submit {
        void run(String password);
    }

    static AlertDialog show(Activity activity, String prompt, Submit submit) {
        // Returns null rather than a dialog when the activity is closing, so callers must handle
        // null.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Numeric keyboard with at most six characters accepted.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setHint(StringDecoder._se_v1("").intern());
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(StringDecoder._se_v1("").intern())
            .setMessage(StringDecoder._se_v1("").intern().equals(prompt)
                ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()).setView(input)
            .setNegativeButton(StringDecoder._se_v1("").intern(), null)
            .setPositiveButton(StringDecoder._se_v1("").intern(), null).create();
        // The click handler is replaced after show, so an invalid entry keeps the dialog open
        // instead of the default dismiss.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String password = input.getText().toString().trim();
            // The trimmed input must match a fixed pattern; otherwise an error is shown on the
            // field.
            if (!password.matches(StringDecoder._se_v1("").intern())) {
                input.setError(StringDecoder._se_v1("").intern());
                return;
            }
            dialog.dismiss();
            // The callback is skipped if the activity began closing while the dialog was open.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                submit.run(password);
            }
        }));
        dialog.show();
        input.requestFocus();
        return dialog;
    }

    static boolean required(String status) {
        return StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status);
    }
}
