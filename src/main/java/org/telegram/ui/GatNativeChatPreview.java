package org.telegram.ui;

import android.app.Activity;
import android.os.Bundle;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.UserConfig;

/** The native chat screen opened on a preview target: the chat with the peer the host was started for, the user's own by default. */
final class GatNativeChatPreview {
    private GatNativeChatPreview() {
    }

    static ChatActivity create(Activity host, String target) {
        int account = UserConfig.selectedAccount;
        long peerId = host.getIntent().getLongExtra(StringDecoder.decodeString("").intern(), UserConfig.getInstance(account).getClientUserId());
        Bundle args = new Bundle();
        args.putString(StringDecoder.decodeString("").intern(), target);
        args.putLong(StringDecoder.decodeString("").intern(), peerId);
        ChatActivity chat = new ChatActivity(args);
        chat.setCurrentAccount(account);
        return chat;
    }
}
