// Stand-in for the framework's chat screen: the history of one dialog drawn with message cells, scrolled to the message
// asked for. The peer is the long argument: a group when it names a known chat (and no user), else a user; an int
// argument is the message to show.
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;

import java.util.ArrayList;

public class ChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    private long dialogId;
    private int scrollToMessageId;
    private boolean noForwards;
    private GatNativeChat gatNativeChat;
    private LinearLayout messagesList;
    private ScrollView scrollView;
    private final ArrayList<MessageObject> messages = new ArrayList<>();

    public ChatActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        MessagesController controller = getMessagesController();
        if (arguments != null) {
            // Any Long argument is taken as the peer and any Integer as the message to show,
            // whatever its key; Telegram's chat screen reads them under named keys such as
            // user_id, chat_id and message_id.
            for (String key : arguments.keySet()) {
                Object value = arguments.get(key);
                if (value instanceof Long && dialogId == 0) {
                    long id = (Long) value;
                    dialogId = controller.getChat(id) != null && controller.getUser(id) == null ? -id : id;
                } else if (value instanceof Integer) {
                    scrollToMessageId = (Integer) value;
                }
            }
        }
        if (dialogId == 0) {
            return false;
        }
        getNotificationCenter().addObserver(this, NotificationCenter.messagesDidLoad);
        controller.loadMessages(dialogId, 0, false, 50, 0, 0, false, 0, classGuid, 0, 0, 0, 0, 0, 0, true);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesDidLoad);
        super.onFragmentDestroy();
    }

    public long getDialogId() {
        return dialogId;
    }

    // whether the peer's content is protected from forwarding, as its messages are marked
    public boolean isPeerNoForwards() {
        return noForwards;
    }

    public GatNativeChat getGatNativeChat() {
        if (gatNativeChat == null) {
            gatNativeChat = new GatNativeChat(this);
        }
        return gatNativeChat;
    }

    @Override
    public View createView(Context context) {
        TLRPC.User user = dialogId > 0 ? getMessagesController().getUser(dialogId) : null;
        TLRPC.Chat chat = dialogId < 0 ? getMessagesController().getChat(-dialogId) : null;
        actionBar.setTitle(user != null ? UserObject.getUserName(user) : chat != null ? chat.title : "");
        // Messages sit in a plain ScrollView with one cell per message and no recycling, where
        // Telegram's chat uses a recycling list.
        messagesList = new LinearLayout(context);
        messagesList.setOrientation(LinearLayout.VERTICAL);
        scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(0xffe6ebee);
        scrollView.addView(messagesList);
        fragmentView = scrollView;
        showMessages();
        return fragmentView;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.messagesDidLoad && (int) args[10] == classGuid) {
            messages.clear();
            @SuppressWarnings("unchecked")
            ArrayList<MessageObject> loaded = (ArrayList<MessageObject>) args[2];
            for (int i = loaded.size() - 1; i >= 0; i--) {
                MessageObject message = loaded.get(i);
                messages.add(message);
                noForwards |= message.messageOwner != null && message.messageOwner.noforwards;
            }
            showMessages();
        }
    }

    private void showMessages() {
        if (messagesList == null) {
            return;
        }
        messagesList.removeAllViews();
        View target = null;
        for (int i = 0; i < messages.size(); i++) {
            MessageObject message = messages.get(i);
            ChatMessageCell cell = new ChatMessageCell(messagesList.getContext(), currentAccount);
            cell.isChat = dialogId < 0;
            cell.setMessageObject(message, null, false, false, i == 0, i == messages.size() - 1);
            messagesList.addView(cell);
            if (message.getId() == scrollToMessageId) {
                target = cell;
            }
        }
        View scrollTarget = target;
        scrollView.post(() -> {
            if (scrollTarget != null) {
                scrollView.scrollTo(0, scrollTarget.getTop());
            } else {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
