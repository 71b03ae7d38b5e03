// Stand-in for the framework's notification permission prompt: a dialog whose allow button asks the system for the
// permission (or, when asked to, opens the app's notification settings); the callback hears whether the user agreed.
package org.telegram.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

public class NotificationPermissionDialog extends Dialog {
    private final Activity activity;
    private final boolean openSettings;
    private final Utilities.Callback<Boolean> whenDone;
    private boolean agreed;

    public NotificationPermissionDialog(Activity activity, boolean openSettings, Utilities.Callback<Boolean> whenDone) {
        super(activity);
        this.activity = activity;
        this.openSettings = openSettings;
        this.whenDone = whenDone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(20), AndroidUtilities.dp(24), AndroidUtilities.dp(12));
        // These texts are fixed English strings, while Telegram's prompt takes its strings from
        // LocaleController.
        layout.addView(text("Allow notifications?"));
        TextView allow = text("Allow");
        allow.setTextColor(0xff1e6fd9);
        allow.setOnClickListener(v -> {
            agreed = true;
            if (openSettings) {
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            } else if (Build.VERSION.SDK_INT >= 33) {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
            dismiss();
        });
        TextView later = text("Not now");
        later.setOnClickListener(v -> dismiss());
        layout.addView(allow);
        layout.addView(later);
        setContentView(layout);
    }

    private TextView text(CharSequence value) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(16);
        view.setTextColor(0xff222222);
        view.setPadding(0, AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10));
        return view;
    }

    @Override
    public void dismiss() {
        boolean wasShowing = isShowing();
        super.dismiss();
        if (wasShowing && whenDone != null) {
            whenDone.run(agreed);
        }
    }
}
