/*
 * Builds a group avatar view through a fixed fallback order. It first uses the cached chat's photo
 * if one exists. Next comes a view from GatGroupPendingAvatarStore keyed by avatarHash. Last is a
 * letter avatar drawn from the cached chat, or from a temporary chat built from the given ID and
 * name.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;

final class GatGroupAvatarHelper {

    private GatGroupAvatarHelper() {
    }

    static View createGroupAvatar(Context context, int currentAccount, long groupId, String groupName,
        String avatarHash, int seedColor, int backgroundAlpha, int letterOffsetDp) {
        // A null context yields null instead of a view.
        if (context == null) {
            return null;
        }

        TLRPC.Chat chat = null;
        // Non-positive IDs skip the cache lookup, so chat stays null.
        if (groupId > 0) {
            chat = MessagesController.getInstance(currentAccount).getChat(groupId);
        }
        if (hasPhoto(chat)) {
            AvatarDrawable drawable = avatarDrawable(currentAccount, chat, letterOffsetDp);
            BackupImageView imageView = avatarView(context, currentAccount, backgroundAlpha);
            imageView.setForUserOrChat(chat, drawable);
            return imageView;
        }

        View pendingAvatar = GatGroupPendingAvatarStore.createAvatarView(context, currentAccount, avatarHash, seedColor, backgroundAlpha);
        // A null from the pending store falls through to the letter avatar.
        if (pendingAvatar != null) {
            return pendingAvatar;
        }

        // The temporary chat exists only to give the drawable a title and ID to draw from; it is
        // not added to any cache.
        if (chat == null) {
            chat = new TLRPC.TL_chat();
            chat.id = groupId;
            chat.title = safeTitle(groupName);
        }
        AvatarDrawable drawable = avatarDrawable(currentAccount, chat, letterOffsetDp);
        BackupImageView imageView = avatarView(context, currentAccount, backgroundAlpha);
        imageView.setForUserOrChat(chat, drawable);
        return imageView;
    }

    private static AvatarDrawable avatarDrawable(int currentAccount, TLRPC.Chat chat, int textSize) {
        AvatarDrawable drawable = new AvatarDrawable();
        // The caller's letterOffsetDp value reaches this parameter and is applied as the
        // drawable's text size.
        drawable.setTextSize(textSize);
        drawable.setInfo(currentAccount, chat);
        return drawable;
    }

    private static BackupImageView avatarView(Context context, int currentAccount, int cornerRadius) {
        BackupImageView imageView = new BackupImageView(context);
        // Binds image loading to the given account, matching the account used for the chat lookup.
        imageView.getImageReceiver().setCurrentAccount(currentAccount);
        imageView.setRoundRadius(cornerRadius);
        return imageView;
    }

    private static boolean hasPhoto(TLRPC.Chat chat) {
        // A chat whose photo is the empty-photo type counts as having no photo.
        return chat != null && chat.photo != null && !(chat.photo instanceof TLRPC.TL_chatPhotoEmpty);
    }

    private static String safeTitle(String value) {
        // A null or whitespace-only name falls back to a fixed title.
        String title = value == null ? "" : value.trim();
        return TextUtils.isEmpty(title) ? StringDecoder._se_v1("").intern() : title;
    }
}
