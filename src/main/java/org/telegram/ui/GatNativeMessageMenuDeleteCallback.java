package org.telegram.ui;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class GatNativeMessageMenuDeleteCallback implements RequestDelegate {
    public final GatNativeMessageMenu menu;
    public final int type;
    public final long id;
    public final long otherId;
    public final boolean revoke;
    public final ArrayList list;
    public final boolean notify;
    public final Boolean result;
    public final MessageObject message;

    public GatNativeMessageMenuDeleteCallback(GatNativeMessageMenu menu, int type, long id, long otherId, boolean revoke, ArrayList list, boolean notify, Boolean result, MessageObject message) {
        this.menu = menu;
        this.type = type;
        this.id = id;
        this.otherId = otherId;
        this.revoke = revoke;
        this.list = list;
        this.notify = notify;
        this.result = result;
        this.message = message;
    }

    @Override
    public void run(TLObject response, TLRPC.TL_error error) {
        menu._lambda$deleteMessageAuthorized$25$org_telegram_ui_GatNativeMessageMenu(type, id, otherId, revoke, list, notify, result, message, response, error);
    }
}
