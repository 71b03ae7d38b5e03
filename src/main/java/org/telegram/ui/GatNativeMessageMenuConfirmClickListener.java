package org.telegram.ui;

import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.AlertDialog;

public final class GatNativeMessageMenuConfirmClickListener implements AlertDialog.OnButtonClickListener {
    public final GatNativeMessageMenu menu;
    public final boolean[] flags;
    public final MessageObject message;
    public final int position;
    public final long id;
    public final long otherId;
    public final int mode;
    public final boolean[] selected;
    public final Runnable onDone;

    public GatNativeMessageMenuConfirmClickListener(GatNativeMessageMenu menu, boolean[] flags, MessageObject message, int position, long id, long otherId, int mode, boolean[] selected, Runnable onDone) {
        this.menu = menu;
        this.flags = flags;
        this.message = message;
        this.position = position;
        this.id = id;
        this.otherId = otherId;
        this.mode = mode;
        this.selected = selected;
        this.onDone = onDone;
    }

    @Override
    public void onClick(AlertDialog dialog, int which) {
        menu._lambda$confirmSingleGroupDelete$14$org_telegram_ui_GatNativeMessageMenu(flags, message, position, id, otherId, mode, selected, onDone, dialog, which);
    }
}
