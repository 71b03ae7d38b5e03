// Stand-in for the framework's alert dialog: title, message, items, a custom view and up to three buttons.
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class AlertDialog extends Dialog {
    public static final int BUTTON_POSITIVE = -1;
    public static final int BUTTON_NEGATIVE = -2;
    public static final int BUTTON_NEUTRAL = -3;

    public interface OnButtonClickListener {
        void onClick(AlertDialog dialog, int which);
    }

    private CharSequence title;
    private CharSequence message;
    private CharSequence[] items;
    private OnButtonClickListener itemsListener;
    private View customView;
    private int customViewHeight = LayoutHelper.WRAP_CONTENT;
    private final CharSequence[] buttonTexts = new CharSequence[3];
    private final OnButtonClickListener[] buttonListeners = new OnButtonClickListener[3];
    private final View[] buttonViews = new View[3];
    private boolean dismissDialogByButtons = true;

    public AlertDialog(Context context, int progressStyle) {
        // The progressStyle argument is ignored, so every instance is the plain dialog. In
        // Telegram's AlertDialog, a non-zero value selects a progress-style dialog.
        super(context);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(20), AndroidUtilities.dp(24), AndroidUtilities.dp(8));
        if (title != null) {
            layout.addView(text(context, title, 18, true));
        }
        if (message != null) {
            layout.addView(text(context, message, 15, false));
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                int which = i;
                TextView item = text(context, items[i], 16, false);
                item.setOnClickListener(v -> {
                    if (itemsListener != null) {
                        itemsListener.onClick(this, which);
                    }
                    dismiss();
                });
                layout.addView(item);
            }
        }
        if (customView != null) {
            layout.addView(customView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, customViewHeight));
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        int[] order = {2, 1, 0};
        for (int index : order) {
            if (buttonTexts[index] == null) {
                continue;
            }
            int which = -1 - index;
            TextView button = text(context, buttonTexts[index], 15, true);
            button.setTextColor(0xff1e6fd9);
            button.setOnClickListener(v -> {
                if (buttonListeners[index] != null) {
                    buttonListeners[index].onClick(this, which);
                }
                if (dismissDialogByButtons) {
                    dismiss();
                }
            });
            buttonViews[index] = button;
            buttons.addView(button);
        }
        layout.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        setContentView(layout);
    }

    private static TextView text(Context context, CharSequence value, int sizeSp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(0xff222222);
        view.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8));
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    public View getButton(int which) {
        return buttonViews[-1 - which];
    }

    public void setDismissDialogByButtons(boolean value) {
        dismissDialogByButtons = value;
    }

    public void setMessage(CharSequence text) {
        // This only stores the text. Once onCreate has built the layout, a new message is not
        // shown. Telegram's AlertDialog also updates its message view when it already exists.
        message = text;
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context, 0);
        }

        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.message = message;
            return this;
        }

        public Builder setItems(CharSequence[] items, OnButtonClickListener listener) {
            dialog.items = items;
            dialog.itemsListener = listener;
            return this;
        }

        public Builder setView(View view) {
            dialog.customView = view;
            return this;
        }

        // height in dp
        public Builder setView(View view, int height) {
            dialog.customView = view;
            dialog.customViewHeight = height;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnButtonClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setNegativeButton(CharSequence text, OnButtonClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNeutralButton(CharSequence text, OnButtonClickListener listener) {
            return button(2, text, listener);
        }

        private Builder button(int index, CharSequence text, OnButtonClickListener listener) {
            dialog.buttonTexts[index] = text;
            dialog.buttonListeners[index] = listener;
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }

        public AlertDialog show() {
            dialog.show();
            return dialog;
        }
    }
}
