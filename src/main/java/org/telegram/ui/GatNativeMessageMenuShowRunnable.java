package org.telegram.ui;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;

public final class GatNativeMessageMenuShowRunnable implements Runnable {
    public final GatNativeMessageMenu menu;
    public final GatNativeMessageMenu.Action action;
    public final Runnable onDone;
    public final MessageObject message;
    public final ArrayList list;
    public final String text;
    public final GatNativeMessageMenu.NativeAction nativeAction;
    public final int index;

    public GatNativeMessageMenuShowRunnable(GatNativeMessageMenu menu, GatNativeMessageMenu.Action action, Runnable onDone, MessageObject message, ArrayList list, String text, GatNativeMessageMenu.NativeAction nativeAction, int index) {
        this.menu = menu;
        this.action = action;
        this.onDone = onDone;
        this.message = message;
        this.list = list;
        this.text = text;
        this.nativeAction = nativeAction;
        this.index = index;
    }

    @Override
    public void run() {
        menu._lambda$show$5$org_telegram_ui_GatNativeMessageMenu(action, onDone, message, list, text, nativeAction, index);
    }
}
