// Stand-in for the framework's alert helpers.
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.Toast;

import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public class AlertsCreator {
    public static void showSimpleToast(BaseFragment fragment, String text) {
        Context context = fragment != null ? fragment.getParentActivity() : null;
        if (context != null && text != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    /** Tells the user that the chat does not allow this kind of message. */
    public static void showSendMediaAlert(int result, BaseFragment fragment, Object resourcesProvider) {
        if (result == 0 || fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        // Every non-zero result gets the same generic alert-title text, whereas the framework's
        // alert words its message by the kind of restriction that result names.
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                .setMessage(fragment.getParentActivity().getString(android.R.string.dialog_alert_title))
                .setPositiveButton(fragment.getParentActivity().getString(android.R.string.ok), null)
                .create());
    }
}
