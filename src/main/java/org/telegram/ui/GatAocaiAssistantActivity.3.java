package org.telegram.ui;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatAocaiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private boolean qaPreview;
    private GatAssistantConversation conversation;
    private FrameLayout root;
    private int currentMode = 0;

    private String topTitle;
    private String topOnlineText;
    private String botName;
    private String botBadge;
    private String searchPlaceholder;
    private String searchQuery;
    private boolean resultsLoading;
    private String resultsError;
    private JSONArray currentResultItems;
    private String latestSessionMessage;
    private boolean formulaSelectorExpanded;
    private boolean historySelected;

    private void buildAssistantHomePage(Context context, float scale) {
        addSlicePx(context, R.drawable.im_assistant_s1_001, 0, 0, 1125, 2436, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_004, 0, 164, 1125, 173, scale);

        ImageView backButton = addSlicePx(context, R.drawable.im_assistant_s1_005, 49, 218, 48, 59, scale);
        backButton.setClickable(true);
        backButton.setOnClickListener(v -> finishAssistantOrCancelSelection());

        ImageView shareButton = addSlicePx(context, R.drawable.im_assistant_s1_010, 981, 244, 63, 20, scale);
        shareButton.setClickable(true);
        shareButton.setOnClickListener(v -> {
            currentMode = 3;
            rebuild(context);
        });
        addHotzonePx(context, 930, 200, 165, 120, v -> {
            currentMode = 3;
            rebuild(context);
        });
        addSlicePx(context, assistantAvatarRes(R.drawable.im_assistant_s1_013), 43, 516, 205, 214, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_012, 271, 494, 217, 59, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_014, 493, 485, 81, 26, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_011, 268, 571, 355, 154, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_002, 58, 931, 1011, 1263, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_003, 95, 1085, 916, 1072, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_016, 101, 976, 912, 82, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_017, 117, 982, 65, 65, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_006, 0, 2208, 1125, 228, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_008, 59, 2221, 256, 113, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_007, 449, 2222, 256, 113, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_009, 808, 2221, 256, 113, scale);
        addSlicePx(context, R.drawable.im_assistant_s1_015, 156, 2185, 46, 40, scale);

        addMeasuredTextPx(context, StringDecoder.decodeString("").intern(), topTitle, 497, 220, 210, 54, 16, 0xFF000000, AndroidUtilities.bold(), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
        addMeasuredTextPx(context, StringDecoder.decodeString("").intern(), topOnlineText, 503, 281, 220, 42, 12, 0xFF0F8300, AndroidUtilities.bold(), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
        addSafeMeasuredTextPx(context, StringDecoder.decodeString("").intern(), botName, 272, 486, 216, 76, 16, 0xFF000000, AndroidUtilities.bold(), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
        addSafeMeasuredTextPx(context, StringDecoder.decodeString("").intern(), botBadge, 493, 476, 82, 44, 8, 0xFFFFF8BD, AndroidUtilities.bold(), Gravity.CENTER, scale);
        if (qaPreview) {
            addMeasuredTextPx(context, StringDecoder.decodeString("").intern(), searchPlaceholder, 198, 996, 450, 42, 12, 0xFF858585, AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
        } else {
            addAssistantSearchInput(context, scale);
        }
        addMeasuredTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 90, 2251, 210, 54, 16, 0xFFFFFFFF, AndroidUtilities.bold(), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
        addMeasuredTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 478, 2252, 210, 54, 16, 0xFF000000, AndroidUtilities.bold(), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
        addMeasuredTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 835, 2251, 220, 54, 16, 0xFF000000, AndroidUtilities.bold(), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
        buildAssistantResultItems(context, scale);
        addAssistantHomeHotzones(context);
    }

    private void buildAssistantResultItems(Context context, float scale) {
        if (currentResultItems == null || currentResultItems.length() == 0) {
            String status = resultsLoading ? StringDecoder.decodeString("").intern() : resultsError;
            if (TextUtils.isEmpty(status)) {
                status = TextUtils.isEmpty(searchQuery) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
            }
            addSafeMeasuredTextPx(context, StringDecoder.decodeString("").intern(), status, 128, 1110, 760, 70, 13, TextUtils.isEmpty(resultsError) ? 0xFF777777 : 0xFFC23A3A, null, Gravity.CENTER, scale);
            return;
        }
        // At most eight result rows are shown
        int max = Math.min(currentResultItems.length(), 8);
        for (int i = 0; i < max; i++) {
            JSONObject item = currentResultItems.optJSONObject(i);
            if (item == null) {
                continue;
            }
            float top = 1118 + i * 118;
            String title = optText(item, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            String desc = optText(item, StringDecoder.decodeString("").intern(), "");
            addSafeMeasuredTextPx(context, StringDecoder.decodeString("").intern() + i, title, 128, top - 6, 760, 60, 14, 0xFF000000, AndroidUtilities.bold(), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
            if (!TextUtils.isEmpty(desc)) {
                addSafeMeasuredTextPx(context, StringDecoder.decodeString("").intern() + i, desc, 128, top + 40, 760, 54, 12, 0xFF666666, null, Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
            }
        }
    }

    private void buildBotIdentity(Context context, float scale) {
        addSlicePx(context, assistantAvatarRes(R.drawable.im_aocai_v7_005_avatar), 43, 516, 205, 214, scale);
        addSlicePx(context, R.drawable.im_aocai_v7_006_name_bg, 271, 494, 217, 59, scale);
        addSlicePx(context, R.drawable.im_aocai_v7_004_robot_badge_bg, 493, 485, 81, 26, scale);
        addSlicePx(context, R.drawable.im_aocai_v7_007_chat_bubble, 268, 571, 355, 154, scale);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), configuredAssistantName(), 283, 498, 189, 46, 16, 0xFF000000, AndroidUtilities.bold(), scale);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), botBadge, 498, 485, 72, 24, 8, 0xFFFFF8BD, AndroidUtilities.bold(), scale);
    }

    private void buildBotIdentityFormula(Context context) {
        addSlicePx(context, assistantAvatarRes(R.drawable.im_aocai_formula_s1_011), 43, 831, 205, 214, 1);
        addSlicePx(context, R.drawable.im_aocai_formula_s1_010, 271, 804, 217, 59, 1);
        addSlicePx(context, R.drawable.im_aocai_formula_s1_012, 493, 808, 81, 26, 1);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), botName, 283, 808, 189, 46, 16, 0xFF000000, AndroidUtilities.bold(), 1);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), botBadge, 498, 808, 72, 24, 8, 0xFFFFF8BD, AndroidUtilities.bold(), 1);
        String display = latestSessionMessage;
        String base = "";
        if (currentResultItems != null && currentResultItems.length() > 0) {
            JSONObject first = currentResultItems.optJSONObject(0);
            if (first != null) {
                base = optText(first, StringDecoder.decodeString("").intern(), "");
                display = optText(first, StringDecoder.decodeString("").intern(), latestSessionMessage);
            }
        }
        if (resultsLoading) {
            display = StringDecoder.decodeString("").intern();
        } else if (!TextUtils.isEmpty(resultsError)) {
            display = resultsError;
        } else if (!TextUtils.isEmpty(base) && !TextUtils.equals(base, display)) {
            display = base + StringDecoder.decodeString("").intern() + display;
        }
        if (!TextUtils.isEmpty(display)) {
            // The bubble grows with the measured text height
            float textWidth = 470 - 40;
            float textHeight = measureMultilineResultHeightPx(display, textWidth);
            float bubbleHeight = Math.max(154, 32 + textHeight);
            addSlicePx(context, R.drawable.im_aocai_formula_s1_009, 268, 881, 470, bubbleHeight, 1);
            addMultilineResultTextPx(context, display, 268 + 18, 895, textWidth, textHeight);
        } else {
            addSlicePx(context, R.drawable.im_aocai_formula_s1_009, 268, 881, 470, 154, 1);
        }
    }

    private void buildBottomClearConfirm(Context context) {
        addSlicePx(context, R.drawable.im_aocai_005_bottom_auto_bg, 18, 2246, 257, 113, 1);
        addSlicePx(context, R.drawable.im_aocai_048_bottom_gallery_state4_bg, 296, 2242, 258, 113, 1);
        addSlicePx(context, R.drawable.im_aocai_007_bottom_history_bg, 572, 2246, 257, 113, 1);
        addSlicePx(context, R.drawable.im_aocai_049_bottom_app_state4_bg, 843, 2242, 257, 113, 1);
        addBottomLabel(context, StringDecoder.decodeString("").intern(), 18, 2246, 257, 113, 0xFF000000);
        addBottomLabel(context, StringDecoder.decodeString("").intern(), 296, 2242, 258, 113, 0xFFFFFFFF);
        addBottomLabel(context, StringDecoder.decodeString("").intern(), 572, 2246, 257, 113, 0xFF000000);
        addBottomLabel(context, StringDecoder.decodeString("").intern(), 843, 2242, 257, 113, 0xFFFFFFFF);
        addBottomHotzones(context);
    }

    private void buildBottomFormula(Context context) {
        // Views added after this index form the footer
        final int formulaRevision = root.getChildCount();
        if (isYataiVariant()) {
            buildYataiBottom(context);
            anchorFormulaFooterViews(formulaRevision);
            return;
        }
        float bottomNudge = qaPreview ? 0 : -36;
        addSlicePx(context, R.drawable.im_aocai_formula_s1_004, 0, 2250 + bottomNudge, 1125, qaPreview ? 186 : 222, 1);
        boolean galleryActive = conversation != null && conversation.isGalleryVisible();
        boolean formulaActive = currentMode == 2;
        boolean historyActive   = historySelected && !galleryActive && !formulaActive;
        addSlicePx(context, galleryActive ? R.drawable.im_assistant_button_selected : R.drawable.im_assistant_button, 61, 2295 + bottomNudge, 306, 123, 1);
        addSlicePx(context, historyActive ? R.drawable.im_assistant_button_selected : R.drawable.im_assistant_button, 435, 2295 + bottomNudge, 305, 123, 1);
        addSlicePx(context, formulaActive ? R.drawable.im_assistant_button_selected : R.drawable.im_assistant_button, 811, 2298 + bottomNudge, 263, 123, 1);
        addBottomLabel(context, StringDecoder.decodeString("").intern(), 61, 2295 + bottomNudge, 294, 107, galleryActive ? 0xFFFFFFFF : 0xFF000000);
        addBottomLabel(context, StringDecoder.decodeString("").intern(), 435, 2295 + bottomNudge, 293, 107, historyActive ? 0xFFFFFFFF : 0xFF000000);
        addBottomLabel(context, StringDecoder.decodeString("").intern(), 853, 2298 + bottomNudge, 118, 107, formulaActive ? 0xFFFFFFFF : 0xFF000000);

        addSlicePx(context, formulaActive ? R.drawable.im_assistant_more_arrow_up : R.drawable.im_assistant_more_arrow, formulaActive ? 977 : 983, (formulaActive ? 2328 : 2323) + bottomNudge, formulaActive ? 56 : 43, formulaActive ? 43 : 55, 1);
        addHotzonePx(context, 61, 2295 + bottomNudge, 294, 107, v -> {
            boolean open = conversation != null && conversation.isGalleryVisible();
            historySelected = false;
            formulaSelectorExpanded = false;
            currentMode = 6;
            if (conversation != null) {
                if (open) {
                    conversation.closeGallery();
                } else {
                    conversation.showGallery(false);
                }
            }
            if ((conversation == null || open)) {
                rebuild(context);
            }
        });
        addHotzonePx(context, 435, 2295 + bottomNudge, 293, 107, v -> {
            historySelected = !historySelected;
            formulaSelectorExpanded = false;
            currentMode = 6;
            if (conversation != null) {
                conversation.closeGallery();
            }
            rebuild(context);
        });
        addHotzonePx(context, 811, 2298 + bottomNudge, 251, 107, v -> {
            formulaSelectorExpanded = false;
            currentMode = formulaActive ? 6 : 2;
            if (conversation != null) {
                conversation.closeGallery();
            }
            rebuild(context);
        });
        anchorFormulaFooterViews(formulaRevision);
    }

}
