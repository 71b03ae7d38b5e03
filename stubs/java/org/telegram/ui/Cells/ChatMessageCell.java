// Stand-in for the framework's message cell: draws one message as a bubble with its text and time, a photo area and a
// selection check box; taps and long presses go to the delegate.
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatMessageCell extends View {
    public interface ChatMessageCellDelegate {
        void didLongPress(ChatMessageCell cell, float x, float y);

        boolean canPerformActions();

        void didPressImage(ChatMessageCell cell, float x, float y, boolean fullPreview);

        void didPressUserAvatar(ChatMessageCell cell, TLRPC.User user, float x, float y, boolean longAvatar);
    }

    public boolean shouldCheckVisibleOnScreen = true;
    public boolean isChat;
    public boolean isMegagroup;

    private final int currentAccount;
    private final GestureDetector gestureDetector;
    private final RectF bubbleRect = new RectF();
    private final RectF mediaRect = new RectF();
    private final Rect visibleRect = new Rect();
    private final Paint mediaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChatMessageCellDelegate delegate;
    private MessageObject messageObject;
    private Theme.MessageDrawable bubble;
    private StaticLayout textLayout;
    private String timeText = "";
    private boolean topNear;
    private boolean bottomNear;
    private boolean firstInChat;
    private boolean lastInChat;
    private boolean fullyDraw;
    private boolean allowAssistant;
    private boolean checkBoxVisible;
    private boolean checked;
    private boolean drawSelectionBackground;
    private boolean contentPressable = true;
    private boolean checkHighlighted;

    public ChatMessageCell(Context context, int account) {
        super(context);
        currentAccount = account;
        mediaPaint.setColor(0xffe6e6e6);
        Theme.createChatResources(context, false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTap(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (delegate != null && contentPressable && delegate.canPerformActions() && bubbleRect.contains(e.getX(), e.getY())) {
                    delegate.didLongPress(ChatMessageCell.this, e.getX(), e.getY());
                }
            }
        });
    }

    public void setDelegate(ChatMessageCellDelegate delegate) {
        this.delegate = delegate;
    }

    public void setFullyDraw(boolean value) {
        fullyDraw = value;
    }

    // the stand-in has no assistant actions of its own; the owner's choice is kept with the cell
    public void setAllowAssistant(boolean value) {
        allowAssistant = value;
    }

    /**
     * groupedMessages is ignored, so each message is laid out alone; Telegram's cell uses it to
     * lay out the messages of an album together.
     */
    public void setMessageObject(MessageObject messageObject, Object groupedMessages, boolean bottomNear, boolean topNear,
                                 boolean firstInChat, boolean lastInChat) {
        this.messageObject = messageObject;
        this.bottomNear = bottomNear;
        this.topNear = topNear;
        this.firstInChat = firstInChat;
        this.lastInChat = lastInChat;
        bubble = new Theme.MessageDrawable(hasMedia() ? 1 : 0, messageObject.isOutOwner(), false);
        int date = messageObject.messageOwner != null ? messageObject.messageOwner.date : 0;
        // The time is always formatted as 24-hour HH:mm in the default locale here, whereas
        // Telegram formats it through its own locale settings, which can give 12-hour times.
        timeText = date == 0 ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(date * 1000L));
        textLayout = null;
        requestLayout();
    }

    /**
     * The animated flag is ignored and the box appears or disappears at once, while Telegram's
     * cell animates it.
     */
    public void setCheckBoxVisible(boolean visible, boolean animated) {
        checkBoxVisible = visible;
        requestLayout();
    }

    /**
     * allChecked and animated are ignored here; the check changes at once, with no animation as in
     * Telegram.
     */
    public void setChecked(boolean checked, boolean allChecked, boolean animated) {
        this.checked = checked;
        invalidate();
    }

    public void setDrawSelectionBackground(boolean value) {
        drawSelectionBackground = value;
        invalidate();
    }

    // value: presses on the content act; pressed: the check box shows as pressed
    public void setCheckPressed(boolean value, boolean pressed) {
        contentPressable = value;
        checkHighlighted = pressed;
        invalidate();
    }

    private boolean isGroup() {
        return isChat || isMegagroup;
    }

    private boolean hasMedia() {
        return messageObject != null && messageObject.isPhoto();
    }

    private int leftInset() {
        return AndroidUtilities.dp(checkBoxVisible ? 40 : 0) + (isGroup() && !messageObject.isOutOwner() ? AndroidUtilities.dp(52) : AndroidUtilities.dp(8));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (messageObject == null) {
            setMeasuredDimension(width, 0);
            return;
        }
        int padding = AndroidUtilities.dp(12);
        int maxText = Math.max(AndroidUtilities.dp(60), (int) (width * 0.72f) - leftInset() - padding * 2);
        CharSequence text = messageObject.messageText == null ? "" : messageObject.messageText;
        textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), Theme.chat_msgTextPaint, maxText)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        float textWidth = 0;
        for (int i = 0; i < textLayout.getLineCount(); i++) {
            textWidth = Math.max(textWidth, textLayout.getLineWidth(i));
        }
        textWidth = Math.max(textWidth, Theme.chat_timePaint.measureText(timeText));
        float mediaHeight = hasMedia() ? AndroidUtilities.dp(150) : 0;
        float bubbleWidth = Math.max(textWidth + padding * 2, hasMedia() ? AndroidUtilities.dp(200) : 0);
        float bubbleHeight = mediaHeight + textLayout.getHeight() + Theme.chat_timePaint.getTextSize() + padding * 2;
        float top = AndroidUtilities.dp(firstInChat ? 8 : topNear ? 1 : 4);
        float left = messageObject.isOutOwner() ? width - AndroidUtilities.dp(8) - bubbleWidth : leftInset();
        bubbleRect.set(left, top, left + bubbleWidth, top + bubbleHeight);
        mediaRect.set(left + AndroidUtilities.dp(4), top + AndroidUtilities.dp(4), left + bubbleWidth - AndroidUtilities.dp(4), top + mediaHeight);
        int bottom = AndroidUtilities.dp(lastInChat ? 8 : bottomNear ? 1 : 4);
        setMeasuredDimension(width, (int) Math.ceil(bubbleRect.bottom) + bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (messageObject == null || textLayout == null
                || shouldCheckVisibleOnScreen && !fullyDraw && !getGlobalVisibleRect(visibleRect)) {
            return;
        }
        if (drawSelectionBackground) {
            canvas.drawColor(0x1a3a7bd5);
        }
        bubble.setTop(0, (int) bubbleRect.width(), (int) bubbleRect.height(), topNear, bottomNear);
        bubble.setBounds((int) bubbleRect.left, (int) bubbleRect.top, (int) bubbleRect.right, (int) bubbleRect.bottom);
        bubble.draw(canvas);
        if (hasMedia()) {
            canvas.drawRoundRect(mediaRect, AndroidUtilities.dp(12), AndroidUtilities.dp(12), mediaPaint);
        }
        boolean out = messageObject.isOutOwner();
        int padding = AndroidUtilities.dp(12);
        canvas.save();
        canvas.translate(bubbleRect.left + padding, (hasMedia() ? mediaRect.bottom : bubbleRect.top) + padding);
        Theme.chat_msgTextPaint.setColor(Theme.getColor(out ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn));
        textLayout.draw(canvas);
        canvas.restore();
        Theme.chat_timePaint.setColor(Theme.getColor(out ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText));
        canvas.drawText(timeText, bubbleRect.right - padding - Theme.chat_timePaint.measureText(timeText),
                bubbleRect.bottom - AndroidUtilities.dp(8), Theme.chat_timePaint);
    }

    // drawn by the parent over the cell while messages are being selected
    public void drawCheckBox(Canvas canvas) {
        if (!checkBoxVisible) {
            return;
        }
        float cx = getLeft() + AndroidUtilities.dp(22);
        float cy = getTop() + bubbleRect.centerY();
        Paint paint = Theme.checkboxPaint;
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilities.dp(checkHighlighted ? 3 : 2));
        paint.setColor(checked ? Theme.getColor(Theme.key_checkbox) : 0xffb0b0b0);
        canvas.drawCircle(cx, cy, AndroidUtilities.dp(10), paint);
    }

    private boolean onTap(float x, float y) {
        if (delegate == null || !contentPressable) {
            return false;
        }
        if (hasMedia() && mediaRect.contains(x, y)) {
            delegate.didPressImage(this, x, y, false);
            return true;
        }
        TLRPC.Message owner = messageObject.messageOwner;
        if (isGroup() && !messageObject.isOutOwner() && x < bubbleRect.left && owner != null && owner.from_id != null) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(MessageObject.getPeerId(owner.from_id));
            if (user != null) {
                delegate.didPressUserAvatar(this, user, x, y, false);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
