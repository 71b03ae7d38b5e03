// Stand-in for the framework's action bar menu: a row of text items that report their id to the action bar's listener.
package org.telegram.ui.ActionBar;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

public class ActionBarMenu extends LinearLayout {
    private final ActionBar parentActionBar;

    ActionBarMenu(ActionBar actionBar) {
        super(actionBar.getContext());
        parentActionBar = actionBar;
        setOrientation(HORIZONTAL);
    }

    public void addItem(int id, CharSequence text) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextSize(15);
        item.setTextColor(0xff1e6fd9);
        item.setGravity(Gravity.CENTER);
        item.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        item.setOnClickListener(v -> parentActionBar.itemClicked(id));
        addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
}
