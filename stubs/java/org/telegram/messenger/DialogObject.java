// Stand-in for the framework's dialog id helpers: user dialogs have positive ids, chats negative ones.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class DialogObject {
    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0;
    }

    /** The server stand-in keeps no secret chats and no folders, so no dialog id names one. */
    public static boolean isEncryptedDialog(long dialogId) {
        return false;
    }

    public static boolean isFolderDialogId(long dialogId) {
        return false;
    }

    public static long getPeerDialogId(TLRPC.Peer peer) {
        return MessageObject.getPeerId(peer);
    }

    public static long getPeerDialogId(TLRPC.InputPeer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer instanceof TLRPC.TL_inputPeerSelf) {
            return UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        }
        if (peer.user_id != 0) {
            return peer.user_id;
        }
        return peer.chat_id != 0 ? -peer.chat_id : -peer.channel_id;
    }

    /** Fills the dialog's id from its peer. */
    public static void initDialog(TLRPC.Dialog dialog) {
        if (dialog != null && dialog.id == 0 && dialog.peer != null) {
            dialog.id = getPeerDialogId(dialog.peer);
        }
    }
}
