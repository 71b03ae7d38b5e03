/*
 * A Runnable that defers a menu action. It keeps the action and every argument runAction needs,
 * and when run it hands them all to the menu.
 */
package org.telegram.ui;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;

public final class GatNativeMessageMenuShowRunnable implements Runnable {
    public final GatNativeMessageMenu menu;
    public final GatNativeMessageMenu.Action action;
    public final Runnable onDeleted;
    public final MessageObject message;
    /**
     * A raw list, held by reference, so changes made to it before run are what runAction sees.
     */
    public final ArrayList messages;
    public final String text;
    public final GatNativeMessageMenu.NativeAction nativeAction;
    public final int position;

    public GatNativeMessageMenuShowRunnable(GatNativeMessageMenu menu, GatNativeMessageMenu.Action action, Runnable onDeleted, MessageObject message, ArrayList messages, String text, GatNativeMessageMenu.NativeAction nativeAction, int position) {
        this.menu = menu;
        this.action = action;
        this.onDeleted = onDeleted;
        this.message = message;
        this.messages = messages;
        this.text = text;
        this.nativeAction = nativeAction;
        this.position = position;
    }

    @Override
    public void run() {
        // The runnable adds no checks, so running it twice calls runAction twice with the same
        // arguments.
        menu.runAction(action, onDeleted, message, messages, text, nativeAction, position);
    }
}
