// Stand-in for the framework's dialog picker: a list of the account's dialogs (and a story target when the delegate takes
// stories); picking one hands it to the delegate.
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

public class DialogsActivity extends BaseFragment {
    public interface DialogsActivityDelegate {
        boolean didSelectDialogs(DialogsActivity fragment, ArrayList<MessagesStorage.TopicKey> dids, CharSequence message, boolean param,
                                 boolean notify, int scheduleDate, int scheduleRepeatPeriod, TopicsFragment topicsFragment);

        /** A picker delegate takes no stories unless it says so. */
        default boolean canSelectStories() {
            return false;
        }

        default boolean didSelectStories(DialogsActivity fragment) {
            return false;
        }
    }

    public long gatForwardSelectionRevision;
    private DialogsActivityDelegate delegate;

    public DialogsActivity(Bundle args) {
        super(args);
    }

    public void setDelegate(DialogsActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View createView(Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        android.util.LongSparseArray<TLRPC.Dialog> dialogs = MessagesController.getInstance(currentAccount).dialogs_dict;
        for (int i = 0; i < dialogs.size(); i++) {
            long dialogId = dialogs.keyAt(i);
            TextView row = new TextView(context);
            // Each row shows only the dialog's numeric id, while Telegram's list shows the chat's
            // name and avatar.
            row.setText(String.valueOf(dialogId));
            row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));
            row.setOnClickListener(v -> {
                gatForwardSelectionRevision++;
                ArrayList<MessagesStorage.TopicKey> keys = new ArrayList<>();
                keys.add(MessagesStorage.TopicKey.of(dialogId, 0));
                if (delegate != null) {
                    delegate.didSelectDialogs(this, keys, null, false, true, 0, 0, null);
                }
            });
            list.addView(row);
        }
        if (delegate != null && delegate.canSelectStories()) {
            TextView stories = new TextView(context);
            stories.setText("Story");
            stories.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));
            stories.setOnClickListener(v -> delegate.didSelectStories(this));
            list.addView(stories, 0);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        fragmentView = scroll;
        return fragmentView;
    }
}
