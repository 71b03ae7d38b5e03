/*
 * Click listener that keeps the arguments it was built with and, on each click, passes them along
 * with the clicked view to GatYingCaiBaoActivity.handleTransferPasswordClick.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

public final class GatYingCaiBaoTransferPasswordListener implements View.OnClickListener {
    public final GatYingCaiBaoActivity activity;
    public final EditText text;
    public final Context context;
    public final String password;
    public final String message;

    public GatYingCaiBaoTransferPasswordListener(
            GatYingCaiBaoActivity activity,
            EditText text,
            Context context,
            String password,
            String message) {
        this.activity = activity;
        this.text = text;
        this.context = context;
        this.password = password;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        // All handling happens in the activity; this object only fixes the arguments when it is
        // constructed.
        activity.handleTransferPasswordClick(this.text, this.context, this.password, this.message, view);
    }
}
