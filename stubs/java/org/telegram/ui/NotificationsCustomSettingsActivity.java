// Stand-in for the framework's notification settings of one kind of chat: an on/off switch kept in the account's
// notification settings (observers hear notificationsSettingsUpdated). The exception lists are not shown.
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

public class NotificationsCustomSettingsActivity extends BaseFragment {
    private final int currentType;

    public NotificationsCustomSettingsActivity(int type, ArrayList<?> exceptions, ArrayList<?> autoExceptions, boolean load) {
        // Only the type is kept, and the load flag is ignored along with both lists; Telegram's
        // screen lists the exceptions it is given and loads them itself when load is true.
        currentType = type;
    }

    @Override
    public View createView(Context context) {
        String key = "EnableCategory" + currentType;
        Switch enabled = new Switch(context);
        enabled.setText("Notifications");
        enabled.setChecked(MessagesController.getNotificationsSettings(currentAccount).getBoolean(key, true));
        enabled.setOnCheckedChangeListener((button, checked) -> {
            MessagesController.getNotificationsSettings(currentAccount).edit().putBoolean(key, checked).apply();
            getNotificationCenter().postNotificationName(NotificationCenter.notificationsSettingsUpdated);
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xffffffff);
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        layout.addView(enabled);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(id -> finishFragment());
        fragmentView = layout;
        return fragmentView;
    }
}
