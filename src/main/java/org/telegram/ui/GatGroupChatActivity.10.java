package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.List;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupChatActivity extends BaseFragment
        implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private FrameLayout root;
    private FrameLayout content;
    private FrameLayout longPressOverlay;
    private boolean memberPopup;
    private boolean longPressRecallSubMenuVisible;
    private int longPressMode;
    private boolean memberGroupPsdMode;
    private boolean adminGroupPsdMode;
    private boolean adminGroupSimplePopup;
    private int adminGroupRedPacketVariant;
    private String popupMemberNickname;

    private void buildLongPressOverlay(Context context) {
        if (longPressOverlay != null && longPressOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) longPressOverlay.getParent()).removeView(longPressOverlay);
        }
        longPressOverlay = new FrameLayout(context);
        longPressOverlay.setClipChildren(false);
        longPressOverlay.setClipToPadding(false);
        longPressOverlay.setClickable(true);
        longPressOverlay.setOnClickListener(v -> dismissLongPressOverlay(context));
        root.addView(longPressOverlay, LayoutHelper.createFrame(-1, -1.0F));
        if (shouldDimLongPress()) {
            View overlay = new View(context);
            overlay.setBackgroundColor(0x99ffffff);
            overlay.setClickable(false);
            longPressOverlay.addView(overlay, LayoutHelper.createFrame(-1, -1.0F));
        }

        if (shouldUseRealGroupData()) {
            buildRuntimeLongPressMenu(context, longPressOverlay);
        } else if (isAdminLongPressMode()) {
            if (!canShowRecallStatusSubMenu()) {
                longPressRecallSubMenuVisible = false;
            }
            buildAdminLongPressSliceOverlay(context, longPressOverlay);
        } else if (isMemberLongPressMode()) {
            buildMemberLongPressSliceOverlay(context, longPressOverlay);
        } else {
        switch (longPressMode) {
            case 1:
                addLongPressIncomingTextTarget(context, longPressOverlay, 98, 215);
                addLongPressShortMenu(context, longPressOverlay, 90, 289, R.drawable.im_chat_longpress_panel_short5,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_copy, R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_add_emoji, R.drawable.im_chat_longpress_icon_delete,
                                R.drawable.im_chat_longpress_icon_recall});
                break;
            case 2:
                addLongPressImageTarget(context, longPressOverlay, 98, 393);
                addLongPressShortMenu(context, longPressOverlay, 93, 504, R.drawable.im_chat_longpress_panel_short5,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_forward, R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_add_emoji, R.drawable.im_chat_longpress_icon_delete,
                                R.drawable.im_chat_longpress_icon_recall});
                break;
            case 3:
                addLongPressOutgoingTextTarget(context, longPressOverlay, 173, 300);
                addLongPressFullMenu(context, longPressOverlay, 44, 219,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_copy, R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward, R.drawable.im_chat_longpress_icon_multi,
                                R.drawable.im_chat_longpress_icon_reply, R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin, R.drawable.im_chat_longpress_icon_delete},
                        true);
                break;
            case 4:
                addLongPressImageTarget(context, longPressOverlay, 177, 298);
                addLongPressFullMenu(context, longPressOverlay, 38, 213,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_save, R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_recall, R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply, R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin, R.drawable.im_chat_longpress_icon_delete},
                        false);
                break;
            case 5:
                addLongPressOutgoingTextTarget(context, longPressOverlay, 173, 300);
                addLongPressFullMenu(context, longPressOverlay, 44, 219,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_copy, R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward, R.drawable.im_chat_longpress_icon_multi,
                                R.drawable.im_chat_longpress_icon_reply, R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin, R.drawable.im_chat_longpress_icon_delete},
                        false);
                break;
            case 6:
                addLongPressImageTarget(context, longPressOverlay, 177, 298);
                addLongPressFullMenu(context, longPressOverlay, 38, 213,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_save, R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_recall, R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply, R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin, R.drawable.im_chat_longpress_icon_delete},
                        false);
                break;
            case 7:
                addLongPressIncomingTextTarget(context, longPressOverlay, 98, 215);
                addLongPressShortMenu(context, longPressOverlay, 90, 288, R.drawable.im_chat_longpress_panel_short3,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_copy, R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_delete});
                break;
            case 8:
                addLongPressImageTarget(context, longPressOverlay, 98, 393);
                addLongPressShortMenu(context, longPressOverlay, 93, 504, R.drawable.im_chat_longpress_panel_short4,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_copy, R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply, R.drawable.im_chat_longpress_icon_delete});
                break;
            default:
                break;
        }
        }

    }

    private void buildMemberGroupSliceState(Context context, int state) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setBackgroundColor(Color.WHITE);
        if (state == 4) {
            GatSliceStateRenderer.drawMemberGroupPageState(root, context, 3);
        }
        List<GatSliceStateRenderer.RenderedSlice> slices =
                GatSliceStateRenderer.drawMemberGroupPageState(root, context, state);

        if (state == 3) {
            bindMemberGroupSlice(slices, 20, () -> finishFragment());
            bindMemberGroupSlice(slices, 19, () -> presentFragment(
                    newGroupInfoActivity().setInitialModeForQa(
                            StringDecoder._se_v1("").intern())));
            bindMemberGroupSlice(slices, 14, () -> {
                memberPopup = true;
                closeInputPanel();
                rebuild(context);
            });
            bindMemberGroupSlice(slices, 4, () ->
                    presentFragment(newGroupRedPacketActivity(7)));
            bindMemberGroupSlice(slices, 5, () ->
                    presentFragment(newGroupTransferActivity(0)));
        } else if (state == 4) {
            bindMemberGroupSlice(slices, 5, () -> {
                memberPopup = false;
                openInputPanel(1);
                rebuild(context);
            });
            bindMemberGroupSlice(slices, 1, () -> submitGroupReport(context));
            GatSliceStateRenderer.addClickPx(root, 327, 761, 219, 105,
                    () -> submitGroupReport(context));
        }
    }

    private void buildMemberLongPressSliceOverlay(Context context, FrameLayout container) {
        int state = memberLongPressState();
        int[] off = memberLongPressMenuOffsetPx(state);
        List<GatSliceStateRenderer.RenderedSlice> slices =
                GatSliceStateRenderer.drawMemberLongPressMenuOverlay(container, context, state, off[0], off[1]);
        alignMemberLongPressPointer(slices, state, off[0], off[1]);
        bindMemberLongPressMenuSlices(slices);
    }

    private void buildMemberLongPressSliceState(Context context) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setBackgroundColor(Color.WHITE);
        List<GatSliceStateRenderer.RenderedSlice> slices =
                GatSliceStateRenderer.drawMemberLongPressState(root, context, memberLongPressState());
        bindMemberLongPressBackgroundSlice(slices);
        bindMemberLongPressMenuSlices(slices);
    }

    private void buildMemberPopup(Context context) {
        if (memberGroupPsdMode) {
            buildMemberReportPopup(context);
            return;
        }

        if (adminGroupPsdMode && adminGroupSimplePopup) {
            buildAdminSimplePopup(context);
            return;
        }

        FrameLayout overlay = new FrameLayout(context);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> {
            memberPopup = false;
            rebuild(context);
        });
        root.addView(overlay, LayoutHelper.createFrame(-1, -1.0F));

        View mask = new View(context);
        mask.setBackgroundColor(0x99ffffff);
        overlay.addView(mask, LayoutHelper.createFrame(-1, -1.0F));

        int groupAreaTop = groupMessageAreaTopDp();

        addLeftAvatar(context, 79);
        addRightMessage(context, 229);

        FrameLayout card = new FrameLayout(context);
        overlay.addView(card, LayoutHelper.createFrame(s(96), s(151), Gravity.LEFT | Gravity.TOP,
                s(95), s(groupAreaTop + 118), 0, 0));
        card.addView(cutImage(context, R.drawable.im_group_popup_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1.0F));

        overlay.addView(cutImage(context, R.drawable.im_group_popup_triangle_left, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(16), s(14), Gravity.LEFT | Gravity.TOP,
                        s(83), s(groupAreaTop + 175), 0, 0));

        addPopupRow(context, card, new StringBuilder(StringDecoder._se_v1("").intern()).append(popupMemberNickname).toString(), 14, 0, false);
        addPopupRow(context, card, StringDecoder._se_v1("").intern(), 54, 0, true);
        addPopupRow(context, card, StringDecoder._se_v1("").intern(), 96, 0, false);

        FrameLayout submenu = new FrameLayout(context);
        overlay.addView(submenu, LayoutHelper.createFrame(s(44), s(54), Gravity.LEFT | Gravity.TOP,
                s(197), s(groupAreaTop + 159), 0, 0));
        submenu.addView(cutImage(context, R.drawable.im_group_popup_sub_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1.0F));
        overlay.addView(cutImage(context, R.drawable.im_group_popup_sub_triangle, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(13), s(14), Gravity.LEFT | Gravity.TOP,
                        s(188), s(groupAreaTop + 176), 0, 0));
        addSmallPopupText(context, submenu, StringDecoder._se_v1("").intern(), 5);
        addSmallPopupText(context, submenu, StringDecoder._se_v1("").intern(), 30);

        FrameLayout muteMenu = new FrameLayout(context);
        overlay.addView(muteMenu, LayoutHelper.createFrame(s(94), s(101), Gravity.LEFT | Gravity.TOP,
                s(192), s(groupAreaTop + 226), 0, 0));
        muteMenu.setBackground(roundRect(0xffffffff, 4, 0xff777777));
        muteMenu.setElevation(px(4));
        overlay.addView(cutImage(context, R.drawable.im_group_popup_sub_triangle, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(13), s(14), Gravity.LEFT | Gravity.TOP,
                        s(218), s(groupAreaTop + 216), 0, 0));
        addMuteOption(context, muteMenu, StringDecoder._se_v1("").intern(), 13);
        addMuteOption(context, muteMenu, StringDecoder._se_v1("").intern(), 45);
        addMuteOption(context, muteMenu, StringDecoder._se_v1("").intern(), 77);
    }

    private void buildMemberReportPopup(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> {
            memberPopup = false;
            rebuild(context);
        });
        root.addView(overlay, LayoutHelper.createFrame(-1, -1.0F));

        View mask = new View(context);
        mask.setBackgroundColor(0x99ffffff);
        overlay.addView(mask, LayoutHelper.createFrame(-1, -1.0F));

        int groupAreaTop = groupMessageAreaTopDp();
        FrameLayout card = new FrameLayout(context);
        overlay.addView(card, LayoutHelper.createFrame(s(96), s(85), Gravity.LEFT | Gravity.TOP,
                s(95), s(groupAreaTop + 118), 0, 0));
        card.addView(cutImage(context, R.drawable.im_group_popup_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1.0F));

        overlay.addView(cutImage(context, R.drawable.im_group_popup_triangle_left, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(16), s(14), Gravity.LEFT | Gravity.TOP,
                        s(83), s(groupAreaTop + 151), 0, 0));

        addPopupRow(context, card, new StringBuilder(StringDecoder._se_v1("").intern()).append(popupMemberNickname).toString(), 13, 0, false);
        addPopupRow(context, card, StringDecoder._se_v1("").intern(), 50, 0, false);
    }

    private void buildMessageArea(Context context) {
        int groupAreaTop = groupMessageAreaTopDp();
        int messageBackground;
        if (longPressMode == 0) {
            messageBackground = Color.WHITE;
        } else if (usesLightLongPressBackground()) {
            messageBackground = 0xfff7f7f7;
        } else {
            messageBackground = 0xffededed;
        }
        content = new FrameLayout(context);
        content.setBackgroundColor(messageBackground);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1, Gravity.LEFT | Gravity.TOP);
        params.topMargin = AndroidUtilities.dp(s(groupAreaTop));
        params.bottomMargin = inputStackBottomMarginPx(messageAreaBottomInsetDp());
        root.addView(content, params);

        String bgPath = GatChatAppearanceSettings.getBackground(currentAccount);
        if (!StringDecoder._se_v1("").intern().equals(bgPath)) {
            content.addView(GatChatAppearanceSettings.createBackgroundView(context, currentAccount, messageBackground),
                    LayoutHelper.createFrame(-1, -1.0F));
        }

        if (longPressMode != 0 && !hasLongPressAnchor()) {
            buildLongPressBaseMessages(context, groupAreaTop);
        } else if (adminGroupRedPacketVariant != 0) {
            buildAdminRedPacketFlow(context);
        } else if (memberGroupPsdMode || adminGroupPsdMode) {
            addLeftMessage(context, 79);
            addRightMessage(context, 229);
        } else if (shouldUseRealGroupData()) {
            buildDynamicGroupMessages(context);
        } else {
            addLeftAvatar(context, 79);
            addRedPacket(context, 72);
            if (adminGroupRedPacketVariant == 2) {
                addRedPacket(context, 350);
            }
            addRightMessage(context, 229);
            addLeftMessage(context, 356);
        }

    }
}
