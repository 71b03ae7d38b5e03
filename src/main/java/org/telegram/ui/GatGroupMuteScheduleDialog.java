/*
 * Builds and shows a dialog for editing a group's scheduled mute: an on/off switch plus a
 * scrollable list of start/end time rows, filled from the current JSON settings. Each row has two
 * time buttons, and each button opens its own hour/minute picker and writes the chosen time back
 * into its own text. On confirm, the positive-button handler reads the times straight from the row
 * views, checks them, writes an object into the caller's request and sends it through the
 * repository. The dialog closes only when the request succeeds, and only then is the caller's
 * callback run.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.NumberPicker;

final class GatGroupMuteScheduleDialog {
    /**
     * Appends one row to periodsLayout with the start button at child index 0, the separator at 1,
     * the end button at 2 and the remove control at 3. The confirm handler in show casts children
     * 0 and 2 to Button, so reordering these views breaks saving. The remove control detaches only
     * its own row.
     */
    private static void addPeriod(Context context, LinearLayout periodsLayout, String start, String end) {
        LinearLayout period = new LinearLayout(context);
        period.setGravity(Gravity.CENTER_VERTICAL);
        // Both time buttons get zero width and weight 1, so they split equally whatever width is
        // left after the fixed 24dp separator and 40dp remove control.
        period.addView(timeButton(context, start, StringDecoder.decodeString("").intern()),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView separator = new TextView(context);
        separator.setText(StringDecoder.decodeString("").intern());
        separator.setGravity(Gravity.CENTER);
        period.addView(separator, new LinearLayout.LayoutParams(dp(24), dp(48)));
        period.addView(timeButton(context, end, StringDecoder.decodeString("").intern()),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView remove = new TextView(context);
        remove.setText(StringDecoder.decodeString("").intern());
        remove.setTextColor(0xffd43838);
        remove.setGravity(Gravity.CENTER);
        remove.setOnClickListener(v -> periodsLayout.removeView(period));
        period.addView(remove, new LinearLayout.LayoutParams(dp(40), dp(48)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        periodsLayout.addView(period, lp);
    }

    private static int dp(int value) {
        return AndroidUtilities.dp(value);
    }

    /**
     * Returns without showing anything when the fragment has no activity. current may be null, in
     * which case the switch starts off and the list starts empty. request is changed in place on
     * confirm and then sent.
     */
    static void show(BaseFragment fragment, JSONObject current, GatProtocolRepository repository, JSONObject request, GatProtocolRepository.BizRawCallback callback) {
        final Context activity = fragment.getParentActivity();
        if (activity == null) {
            return;
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), 0, dp(20), dp(12));

        Switch enabled = new Switch(activity);
        enabled.setText(StringDecoder.decodeString("").intern());
        enabled.setTextSize(16);
        enabled.setChecked(current != null && current.optBoolean(StringDecoder.decodeString("").intern()));
        box.addView(enabled, new LinearLayout.LayoutParams(-1, dp(48)));

        TextView hint = new TextView(activity);
        hint.setText(StringDecoder.decodeString("").intern());
        hint.setTextSize(13);
        hint.setPadding(0, dp(4), 0, dp(8));
        box.addView(hint);

        LinearLayout periodsLayout = new LinearLayout(activity);
        periodsLayout.setOrientation(LinearLayout.VERTICAL);
        // Caps the list's height at 180dp, or lower when the parent passes a bounded spec, so a
        // long list scrolls inside the dialog instead of pushing the add button off screen.
        // Example: a parent AT_MOST 150dp measures it with AT_MOST 150dp, and UNSPECIFIED measures
        // it with AT_MOST 180dp.
        ScrollView scrollView = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxHeight = dp(180);
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                if (mode != MeasureSpec.UNSPECIFIED) {
                    maxHeight = Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
                }
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        };
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.addView(periodsLayout);
        box.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
        JSONArray periods = current == null ? null : current.optJSONArray(StringDecoder.decodeString("").intern());
        if (periods != null) {
            // Entries that are not JSON objects are skipped, and missing start or end fields fall
            // back to default strings. Those defaults must still split into integer hour and
            // minute parts, or opening the picker throws.
            for (int i = 0; i < periods.length(); i++) {
                JSONObject period = periods.optJSONObject(i);
                if (period != null) {
                    addPeriod(activity, periodsLayout,
                            period.optString(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                            period.optString(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
                }
            }
        }

        Button addButton = new Button(activity);
        addButton.setText(StringDecoder.decodeString("").intern());
        addButton.setOnClickListener(v -> {
            // Limits the list to 24 rows, counting rows loaded from current. Adding a row also
            // switches the schedule on.
            if (periodsLayout.getChildCount() >= 24) {
                Toast.makeText(activity, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            addPeriod(activity, periodsLayout, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            enabled.setChecked(true);
        });
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(-1, -2);
        addParams.topMargin = dp(8);
        box.addView(addButton, addParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringDecoder.decodeString("").intern())
                .setView(box)
                .setNegativeButton(StringDecoder.decodeString("").intern(), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(StringDecoder.decodeString("").intern(), null);
        AlertDialog dialog = builder.create();
        // With automatic dismissal off and the listener attached after showDialog, a failed check
        // or a failed request leaves the dialog open so the user can retry.
        dialog.setDismissDialogByButtons(false);
        fragment.showDialog(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                JSONArray outPeriods = new JSONArray();
                // Rows are read in display order. If any row has equal start and end times, the
                // whole save is stopped and nothing is sent. Example: with 22:00–07:00 and
                // 09:00–09:00, the second row triggers the toast.
                for (int i = 0; i < periodsLayout.getChildCount(); i++) {
                    LinearLayout period = (LinearLayout) periodsLayout.getChildAt(i);
                    String start = ((Button) period.getChildAt(0)).getText().toString();
                    String end = ((Button) period.getChildAt(2)).getText().toString();
                    if (start.equals(end)) {
                        Toast.makeText(activity, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    outPeriods.put(new JSONObject()
                            .put(StringDecoder.decodeString("").intern(), start)
                            .put(StringDecoder.decodeString("").intern(), end));
                }
                // An enabled schedule needs at least one row. A disabled schedule with no rows is
                // accepted and sends an empty array.
                if (enabled.isChecked() && outPeriods.length() == 0) {
                    Toast.makeText(activity, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
                request.put(StringDecoder.decodeString("").intern(), new JSONObject()
                        .put(StringDecoder.decodeString("").intern(), enabled.isChecked())
                        .put(StringDecoder.decodeString("").intern(), outPeriods));
                // Disables the positive button while the request is in flight so repeated taps
                // cannot send duplicates. The result callback turns it back on for both success
                // and failure.
                v.setEnabled(false);
                repository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, error, result) -> {
                    v.setEnabled(true);
                    if (success) {
                        dialog.dismiss();
                        callback.onResult(true, error, result);
                    } else {
                        // On failure, a non-empty server error is shown through
                        // GatUserMessage.forDisplay, otherwise a generic message. The dialog stays
                        // open and the caller's callback is not run.
                        Toast.makeText(activity, error != null && !error.isEmpty() ? GatUserMessage.forDisplay(error, StringDecoder.decodeString("").intern()) : StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // Catches errors from building the JSON and from the row casts, and shows a
                // generic toast.
                Toast.makeText(activity, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns a button whose text holds the time. The one-element array holds the open picker
     * dialog so the click handler, the dismiss listener and the detach override all share it.
     * title is used as the button's content description and as the picker's title.
     */
    private static Button timeButton(Context context, String initial, String title) {
        final AlertDialog[] dialog = new AlertDialog[1];
        Button button = new Button(context) {
            @Override
            protected void onDetachedFromWindow() {
                // When the button leaves the window, for example because its row was removed or
                // the outer dialog closed, any open picker is dismissed so it does not outlive the
                // button.
                if (dialog[0] != null) {
                    dialog[0].dismiss();
                }
                super.onDetachedFromWindow();
            }
        };
        button.setText(initial);
        button.setTextSize(16);
        button.setContentDescription(title);
        button.setOnClickListener(v -> {
            // Ignores taps while the button is detached or a picker is already showing, so each
            // button has at most one picker.
            if (!button.isAttachedToWindow() || dialog[0] != null) {
                return;
            }
            // The text must split into at least two integer parts, hour first and minute second,
            // which matches what the positive action below writes.
            String[] parts = button.getText().toString().split(StringDecoder.decodeString("").intern());
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(dp(24), 0, dp(24), 0);
            NumberPicker hour = new TimeNumberPicker(context);
            hour.setMinValue(0);
            hour.setMaxValue(23);
            hour.setFormatter(value -> String.format(Locale.US, StringDecoder.decodeString("").intern(), value));
            hour.setValue(Integer.parseInt(parts[0]));
            layout.addView(hour, new LinearLayout.LayoutParams(0, dp(180), 1));
            NumberPicker minute = new TimeNumberPicker(context);
            minute.setMinValue(0);
            minute.setMaxValue(59);
            minute.setFormatter(value -> String.format(Locale.US, StringDecoder.decodeString("").intern(), value));
            minute.setValue(Integer.parseInt(parts[1]));
            layout.addView(minute, new LinearLayout.LayoutParams(0, dp(180), 1));
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(layout)
                    .setNegativeButton(StringDecoder.decodeString("").intern(), null)
                    .setPositiveButton(StringDecoder.decodeString("").intern(), (d, which) -> {
                        if (!button.isAttachedToWindow()) {
                            return;
                        }
                        // Settles any running fling so getValue returns the number the user sees.
                        hour.finishScroll(true);
                        minute.finishScroll(true);
                        button.setText(String.format(Locale.US, StringDecoder.decodeString("").intern(), hour.getValue(), minute.getValue()));
                    });
            dialog[0] = builder.create();
            // Clearing the shared slot on every dismissal lets the next tap open a new picker.
            dialog[0].setOnDismissListener(d -> dialog[0] = null);
            dialog[0].show();
        });
        return button;
    }

    /**
     * Waits the long-press timeout before counting a tap. A step first stops any scroll, then sets
     * the value directly.
     */
    private static final class TimeNumberPicker extends NumberPicker {
        TimeNumberPicker(Context context) {
            super(context);
        }

        @Override
        protected int getTapTimeout() {
            return ViewConfiguration.getLongPressTimeout();
        }

        @Override
        protected void changeValueByOne(boolean increment) {
            finishScroll(true);
            setValue(getValue() + (increment ? 1 : -1));
        }
    }
}
