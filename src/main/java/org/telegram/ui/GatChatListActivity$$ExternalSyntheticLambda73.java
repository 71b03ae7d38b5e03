package org.telegram.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public final /* synthetic */ class GatChatListActivity$$ExternalSyntheticLambda73 implements View.OnTouchListener {
    public final /* synthetic */ GatChatListActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ boolean[] f$2;
    public final /* synthetic */ boolean[] f$3;
    public final /* synthetic */ float[] f$4;
    public final /* synthetic */ float[] f$5;
    public final /* synthetic */ Runnable f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ float f$9;
    public final /* synthetic */ GatChatListActivity.ChatRowData f$10;
    public final /* synthetic */ FrameLayout f$11;
    public final /* synthetic */ Runnable f$12;

    public /* synthetic */ GatChatListActivity$$ExternalSyntheticLambda73(GatChatListActivity gatChatListActivity, boolean[] pressed, boolean[] moved, boolean[] cancelled, float[] startX, float[] startY, Runnable longPressRunnable, int position, boolean swipeEnabled, float threshold, GatChatListActivity.ChatRowData chatRowData, FrameLayout frameLayout, Runnable clickRunnable) {
        this.f$0 = gatChatListActivity;
        this.f$1 = pressed;
        this.f$2 = moved;
        this.f$3 = cancelled;
        this.f$4 = startX;
        this.f$5 = startY;
        this.f$6 = longPressRunnable;
        this.f$7 = position;
        this.f$8 = swipeEnabled;
        this.f$9 = threshold;
        this.f$10 = chatRowData;
        this.f$11 = frameLayout;
        this.f$12 = clickRunnable;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return this.f$0._lambda$addChatRowActionTarget$18$org_telegram_ui_GatChatListActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, view, motionEvent);
    }
}
