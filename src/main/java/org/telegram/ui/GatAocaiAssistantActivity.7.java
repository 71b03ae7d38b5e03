package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import apkmanager.stringen.v1.He4c3443d;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatYataiSelectionState;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatAocaiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private static final float SOURCE_DP = 3.0F;

    private FrameLayout root;
    private GatAssistantConversation conversation;
    private float scaleFactor = 1f;
    private float heightScaleFactor = 1f;
    private boolean useFullHeightCanvasScale;
    private String configuredAssistantKey;
    private boolean aocaiLoading;
    private boolean retentionLoading;
    private boolean retentionSaving;
    private boolean historySelected;
    private JSONArray yataiGames = new JSONArray();
    private boolean assistantStopped;
    private boolean assistantMuted;
    private int initialModeForQa;
    private int currentMode;
    private boolean retentionMenuOpen;
    private boolean formulaSelectorExpanded;
    private final long selectionUserId;

    private String configuredAssistantName() {
        if (isYataiVariant()) return He4c3443d._se_v1("").intern();
        return He4c3443d._se_v1("").intern().equals(configuredAssistantKey) ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
    }

    private String currentGameKey() {
        return isYataiVariant() ? He4c3443d._se_v1("").intern() : configuredAssistantKey;
    }

    private boolean isYataiVariant() {
        return He4c3443d._se_v1("").intern().equals(configuredAssistantKey);
    }

    private boolean isAocaiVariant() {
        return He4c3443d._se_v1("").intern().equals(configuredAssistantKey);
    }

    private boolean isManagedVariant() {
        return isAocaiVariant() || He4c3443d._se_v1("").intern().equals(configuredAssistantKey);
    }

    private boolean isGalleryMoreHandoffV8Mode() {
        return initialModeForQa == 2 && currentMode == 2;
    }

    private boolean dismissMenuOverlay(Context context) {
        if (!isMenuOverlayMode()) return false;
        currentMode = 0;
        if (context != null && root != null) rebuild(context);
        return true;
    }

    private boolean isMenuOverlayMode() {
        return currentMode == 3 || currentMode == 4 || currentMode == 7 || currentMode == 8 || (conversation != null && currentMode == 2);
    }

    private void finishAssistantOrCancelSelection() {
        if (conversation != null && conversation.isSelectingMessages()) conversation.cancelMessageSelection();
        else finishFragment();
    }

    // Inserts the separator between the two characters of a two-character label.
    private String formulaTabLabel(String label) {
        if (!TextUtils.isEmpty(label)) {
            String separator = He4c3443d._se_v1("").intern();
            if (!label.contains(separator) && label.length() == 2) {
                label = label.substring(0, 1) + separator + label.substring(1);
            }
        }
        return label;
    }

    private float[] currentFormulaTabLefts() {
        if (isYataiVariant()) {
            return new float[]{64f, 180f, 302f, 420f, 535f, 652f, 775f, 883f, 1003f};
        }
        if (He4c3443d._se_v1("").intern().equals(configuredAssistantKey)) {
            return new float[]{62f, 179f, 301f, 419f, 534f, 651f, 774f, 882f, 1002f};
        }
        return new float[]{59f, 172f, 295f, 416f, 533f, 654f, 779f, 891f, 1012f};
    }

    private float dpSourceX(float value) {
        return value / SOURCE_DP * scaleFactor;
    }

    private float dpSourceY(float value) {
        return value / SOURCE_DP * (useFullHeightCanvasScale ? heightScaleFactor : scaleFactor);
    }

    private float dpSource(float value) {
        return dpSourceX(value);
    }

    private void buildTopMenu(Context context, boolean radioMode) {
        if (isYataiVariant()) {
            buildYataiPopup(context);
            return;
        }
        addSlicePx(context, R.drawable.im_aocai_top_menu_panel, 585f, 352f, 504f, 515f, 1f);
        addSlicePx(context, R.drawable.im_aocai_menu_triangle, 983f, 315f, 49f, 43f, 1f);
        addSlicePx(context, R.drawable.im_aocai_035_top_menu_stop_row, 598f, 380f, 459f, 105f, 1f);
        addSlicePx(context, R.drawable.im_aocai_036_top_menu_disturb_row, 598f, 492f, 459f, 105f, 1f);
        addSlicePx(context, R.drawable.im_aocai_037_top_menu_clear_row, 598f, 604f, 459f, 105f, 1f);
        addSlicePx(context, R.drawable.im_aocai_038_top_menu_tip_row, 598f, 724f, 459f, 105f, 1f);
        addSlicePx(context, assistantStopped ? R.drawable.im_aocai_040_switch_on : R.drawable.im_aocai_039_switch_off, 888f, 403f, 140f, 63f, 1f);
        addSlicePx(context, assistantMuted ? R.drawable.im_aocai_040_switch_on : R.drawable.im_aocai_039_switch_off, 888f, radioMode ? 504f : 515f, 140f, 63f, 1f);
        if (!radioMode) addSlicePx(context, R.drawable.im_aocai_041_top_menu_clear_arrow, 933f, 624f, 48f, 57f, 1f);
        else addSlicePx(context, R.drawable.im_aocai_043_top_menu_clear_arrow_down, 928f, 626f, 58f, 48f, 1f);
        addSlicePx(context, R.drawable.im_aocai_042_top_menu_tip_arrow, 933f, 742f, 48f, 57f, 1f);
        addTextPx(context, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), 650f, 402f, 275f, 58f, 15f, 0xff000000, true, Gravity.CENTER | Gravity.LEFT, 1f);
        addTextPx(context, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), 650f, 514f, 275f, 58f, 15f, 0xff000000, true, Gravity.CENTER | Gravity.LEFT, 1f);
        addTextPx(context, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), 650f, 626f, 275f, 58f, 15f, 0xff000000, true, Gravity.CENTER | Gravity.LEFT, 1f);
        addTextPx(context, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), 650f, 746f, 275f, 58f, 15f, 0xff000000, true, Gravity.CENTER | Gravity.LEFT, 1f);
        addHotzonePx(context, 598f, 380f, 459f, 105f, v -> saveAocaiAssistantSettings(context, !assistantStopped, assistantMuted));
        addHotzonePx(context, 598f, 492f, 459f, 105f, v -> saveAocaiAssistantSettings(context, assistantStopped, !assistantMuted));
        addHotzonePx(context, 598f, 604f, 459f, 105f, v -> {
            currentMode = 4;
            rebuild(context);
        });
        addHotzonePx(context, 598f, 724f, 459f, 105f, v -> {
            currentMode = 0;
            rebuild(context);
            showModal(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
        });
    }

    private void buildYataiPopup(Context context) {
        if (currentMode == 7) {
            ArrayList<String> games = new ArrayList<>();
            ArrayList<Runnable> actions = new ArrayList<>();
            for (int i = 0; i < yataiGames.length(); i++) {
                JSONObject game = yataiGames.optJSONObject(i);
                if (game == null) {
                    continue;
                }
                String code = game.optString(He4c3443d._se_v1("").intern());
                if (He4c3443d._se_v1("").intern().equals(code)) {
                    continue;
                }
                games.add(game.optString(He4c3443d._se_v1("").intern()));
                final int gameId = game.optInt(He4c3443d._se_v1("").intern(), 0);
                actions.add(() -> {
                    if (!GatYataiSelectionState.isCurrentUser(currentAccount, selectionUserId)) {
                        return;
                    }
                    presentFragment(GatYataiAssistantActivity.forGame(gameId), true);
                });
            }
            if (games.isEmpty()) {
                games.add(aocaiLoading ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern());
                actions.add(() -> loadAocaiProtocol(context));
            }
            GatYataiAssistantBottomBar.addGamesPopup(root, scaleFactor, games.toArray(new String[0]), actions.toArray(new Runnable[0]));
            return;
        }
        boolean generalHistory = currentMode == 3;
        String[] items = generalHistory
                ? new String[]{He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern()}
                : new String[]{He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern()};
        String[] methods = generalHistory
                ? new String[]{He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern()}
                : new String[]{He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern()};
        Runnable[] actions = new Runnable[items.length];
        for (int i = 0; i < actions.length; i++) {
            final String method = methods[i];
            actions[i] = () -> {
                currentMode = 6;
                if (He4c3443d._se_v1("").intern().equals(method)) {
                    historySelected = !historySelected;
                } else if (conversation != null) {
                    conversation.send(method, He4c3443d._se_v1("").intern(), "");
                }
                rebuild(context);
            };
        }
        GatYataiAssistantBottomBar.addMenu(root, scaleFactor, generalHistory, items, actions);
    }

    private void buildYataiBottom(Context context) {
        boolean sending = conversation != null && conversation.isAutoEnabled(He4c3443d._se_v1("").intern());
        String[] labels = new String[]{He4c3443d._se_v1("").intern(), sending ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern()};
        boolean[] checked = new boolean[]{currentMode == 7, sending, currentMode == 8};
        Runnable[] actions = new Runnable[labels.length];
        for (int i = 0; i < actions.length; i++) {
            final int index = i;
            actions[i] = () -> {
                formulaSelectorExpanded = false;
                if (index == 0) currentMode = currentMode == 7 ? 6 : 7;
                else if (index == 2) currentMode = currentMode == 8 ? 6 : 8;
                else {
                    currentMode = 6;
                    if (conversation != null) conversation.toggleAuto(He4c3443d._se_v1("").intern());
                }
                rebuild(context);
            };
        }
        GatYataiAssistantBottomBar bar = new GatYataiAssistantBottomBar(context, scaleFactor, labels, checked, new boolean[]{true, false, true}, actions);
        addViewPx(root, bar, 0f, 2207f, 1125f, 229f);
    }

    private void buildRetentionMenu(Context context) {
        float top = isYataiVariant() ? 167f : (He4c3443d._se_v1("").intern().equals(configuredAssistantKey) ? 168f : 170f);
        addRectPx(context, root, 0f, top, 1125f, 2436f - top, 0x66000000, 0f, 0, 0f);
        addHotzonePx(context, 0f, top, 1125f, 2436f - top, v -> {
            retentionMenuOpen = false;
            rebuild(context);
        });
        View panel = addRectPx(context, root, 207f, 339f, 586f, 896f, 0xffffffff, 0f, 0, 0f);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xffffffff);
        panelBg.setCornerRadius(AndroidUtilities.dp(dpSource(16f)));
        panel.setBackground(panelBg);
        panel.setClickable(true);
        panel.setTag(He4c3443d._se_v1("").intern());
        String[] labels = new String[]{
                He4c3443d._se_v1("").intern(),
                He4c3443d._se_v1("").intern(),
                He4c3443d._se_v1("").intern(),
                He4c3443d._se_v1("").intern(),
                He4c3443d._se_v1("").intern()
        };
        long[] values = new long[]{};
        for (int i = 0; i < labels.length; i++) {
            final long seconds = values[i];
            float y = 339f + i * 144f;
            if (i < 3) {
                addSlicePx(context, R.drawable.im_assistant_retention_clock_202609, 262f, y + 36f, 69f, 67f, 1f);
                addHeaderText(context, He4c3443d._se_v1("").intern() + i, i == 0 ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern(), 274f, y + 52f, 43f, 32f, 7.7f, 0xff000000, Gravity.CENTER);
            } else {
                addSlicePx(context, i == 3 ? R.drawable.im_assistant_retention_custom_202609 : R.drawable.im_assistant_retention_off_202609, i == 3 ? 263f : 262f, y + (i == 3 ? 39f : 38f), i == 3 ? 65f : 68f, i == 3 ? 60f : 66f, 1f);
            }
            TextView text = new TextView(context);
            text.setTag(He4c3443d._se_v1("").intern() + (i == 3 ? He4c3443d._se_v1("").intern() : seconds));
            text.setText(labels[i]);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFactor * 16f);
            text.setTextColor(i == 4 ? 0xffcb4649 : 0xff000000);
            text.setIncludeFontPadding(false);
            text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            addViewPx(root, text, 390f, y + 32f, 340f, 88f);
            View hot = addHotzonePx(context, 207f, y, 586f, 144f, v -> {
                if (retentionLoading || retentionSaving) return;
                if (seconds < 0) showCustomRetentionUnit();
                else saveAssistantRetention(seconds);
            });
            hot.setTag(He4c3443d._se_v1("").intern() + (i == 3 ? He4c3443d._se_v1("").intern() : seconds));
            hot.setContentDescription(labels[i]);
        }
        addRectPx(context, root, 207f, 1056f, 586f, 23f, 0xfff3f3f3, 0f, 0, 0f);
        TextView hint = new TextView(context);
        hint.setText(He4c3443d._se_v1("").intern());
        hint.setTextColor(0xff000000);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFactor * 12f);
        hint.setIncludeFontPadding(false);
        hint.setLineSpacing(AndroidUtilities.dp(dpSourceY(14f)), 1f);
        addViewPx(root, hint, 245f, 1106f, 510f, 112f);
    }

}
