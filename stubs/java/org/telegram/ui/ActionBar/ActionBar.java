// Stand-in for the framework's action bar: back button, title and a menu of text items; clicks go to one listener (-1 = back).
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

public class ActionBar extends FrameLayout {
    public interface ActionBarMenuOnItemClick {
        void onItemClick(int id);
    }

    private final TextView titleView;
    private ImageView backButton;
    private ActionBarMenu menu;
    private ActionBarMenuOnItemClick onItemClick;
    private boolean addToContainer = true;

    public ActionBar(Context context) {
        super(context);
        // Colours and text sizes are fixed here.
        setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(0xff222222);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = AndroidUtilities.dp(72);
        params.rightMargin = AndroidUtilities.dp(16);
        addView(titleView, params);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setBackButtonImage(int resource) {
        if (backButton == null) {
            backButton = new ImageView(getContext());
            backButton.setScaleType(ImageView.ScaleType.CENTER);
            backButton.setOnClickListener(v -> itemClicked(-1));
            addView(backButton, new LayoutParams(AndroidUtilities.dp(56), LayoutParams.MATCH_PARENT, Gravity.LEFT));
        }
        backButton.setImageResource(resource);
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        onItemClick = listener;
    }

    void itemClicked(int id) {
        if (onItemClick != null) {
            onItemClick.onItemClick(id);
        }
    }

    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(this);
            addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        }
        return menu;
    }

    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public boolean shouldAddToContainer() {
        return addToContainer;
    }
}
