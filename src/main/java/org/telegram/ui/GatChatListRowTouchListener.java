package org.telegram.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public final class GatChatListRowTouchListener implements View.OnTouchListener {
    public final GatChatListActivity activity;
    public final boolean[] pressed;
    public final boolean[] moved;
    public final boolean[] longPressed;
    public final float[] startX;
    public final float[] startY;
    public final Runnable longPress;
    public final int position;
    public final boolean pinned;
    public final float touchSlop;
    public final GatChatListActivity.ChatRowData row;
    public final FrameLayout rowView;
    public final Runnable click;

    public GatChatListRowTouchListener(GatChatListActivity activity, boolean[] pressed, boolean[] moved, boolean[] longPressed, float[] startX, float[] startY, Runnable longPress, int position, boolean pinned, float touchSlop, GatChatListActivity.ChatRowData row, FrameLayout rowView, Runnable click) {
        this.activity = activity;
        this.pressed = pressed;
        this.moved = moved;
        this.longPressed = longPressed;
        this.startX = startX;
        this.startY = startY;
        this.longPress = longPress;
        this.position = position;
        this.pinned = pinned;
        this.touchSlop = touchSlop;
        this.row = row;
        this.rowView = rowView;
        this.click = click;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return this.activity.onChatRowTouch(this.pressed, this.moved, this.longPressed, this.startX, this.startY, this.longPress, this.position, this.pinned, this.touchSlop, this.row, this.rowView, this.click, view, event);
    }
}
