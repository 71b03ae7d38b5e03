/*
 * Shows a popup menu anchored to a chat message cell for a group member. It always has a mention
 * entry, plus one action entry for admins or when complaint reporting is enabled for the account;
 * the entry's icon and label depend on admin. Only one popup is tracked at a time. While a popup
 * is open it listens for changes to the complaint-report setting, and for non-admins it closes
 * when the setting no longer matches its value at opening.
 */
package org.telegram.ui;

import android.view.Gravity;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.ItemOptions;

final class GatMemberAvatarMenu {
    /**
     * The popup currently shown, or null. It is replaced on each show and cleared by that popup's
     * own dismiss callback.
     */
    private ItemOptions popupWindow;

    void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    void show(
        final ChatActivity fragment,
        ChatMessageCell cell,
        TLRPC.User user,
        float touchX,
        float touchY,
        Runnable onMention,
        boolean admin,
        Runnable onAction
    ) {
        // Without a cell, a user, a context or a root view there is nothing to anchor the menu to,
        // so nothing is shown.
        if (cell == null
            || user == null
            || cell.getContext() == null
            || cell.getRootView() == null
        ) {
            return;
        }

        // Any earlier popup is closed first, so at most one menu is tracked.
        dismiss();
        String name =
            GatNativeChat.memberNickname(user);
        // Non-admins get the extra entry only while complaint reporting is enabled for the
        // account.
        boolean canAct =
            admin
                || GatProtocolRepository
                    .isComplaintReportEnabled(
                        fragment
                            .getCurrentAccount()
                    );
        ItemOptions popup =
            ItemOptions.makeOptions(
                fragment,
                cell
            )
                .setMinWidth(
                    196
                )
                .add(
                    R.drawable.msg_mention,
                    StringDecoder._se_v1("").intern()
                        + name,
                    () -> {
                        // Null callbacks are allowed, and the entry then only closes the menu.
                        if (onMention != null) {
                            onMention.run();
                        }
                    }
                )
                .setDrawScrim(
                    false
                )
                .setGravity(
                    Gravity.LEFT
                )
                .forceBottom(
                    true
                )
                .translate(
                    0f,
                    -AndroidUtilities.dp(
                        48f
                    )
                );
        if (canAct) {
            popup.add(
                admin
                    ? R.drawable.msg_mute
                    : R.drawable.msg_report,
                admin
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern(),
                () -> {
                    if (onAction != null) {
                        onAction.run();
                    }
                }
            );
        }
        popupWindow = popup;
        popup.setOnDismiss(
            () -> {
                // The check is by identity, so a late dismiss of an older popup cannot clear the
                // reference to a newer one.
                if (popupWindow
                    == popup
                ) {
                    popupWindow = null;
                }
            }
        );
        int account =
            fragment.getCurrentAccount();
        // The setting is captured once at opening, and the listener compares later values against
        // it.
        boolean enabled =
            GatProtocolRepository
                .isComplaintReportEnabled(
                    account
                );
        // The listener is registered against this popup's layout view and account.
        GatProtocolRepository
            .listenComplaintReport(
                account,
                popup.getLayout(),
                () -> {
                    boolean live =
                        GatProtocolRepository
                            .isComplaintReportEnabled(
                                account
                            );
                    // Admins keep the menu whatever the setting does. For others, a change means
                    // the report entry is out of date, for example when the menu opened while
                    // reporting was enabled and the setting is now disabled, so the popup is
                    // dismissed.
                    if (!admin
                        && live != enabled
                    ) {
                        popup.dismiss();
                    }
                }
            );
        popup.show();
    }
}
