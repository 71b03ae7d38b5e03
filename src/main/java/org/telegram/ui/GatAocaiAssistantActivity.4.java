package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatAocaiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {


    private static final int MODE_DEFAULT = 0;


    private static final int MODE_EXECUTE_FORMULA_EXPANDED = 3;
    private static final int MODE_BUY_FORMULA_EXPANDED = 6;

    private FrameLayout root;

    private int currentMode = MODE_DEFAULT;
    private boolean formulaSelectorExpanded;
    private boolean qaPreview;
    private boolean retentionMenuOpen;
    private String configuredAssistantKey;
    private String topTitle;
    private String topOnlineText;
    private long retentionSeconds;

    private void buildBottomMoreExpanded(Context context) {
        addSlicePx(context, R.drawable.im_aocai_v7_026_bottom_auto_bg, 23f, 2240f, 256f, 113f, 1f);
        addSlicePx(context, R.drawable.im_aocai_v7_027_bottom_gallery_bg, 300f, 2240f, 256f, 113f, 1f);
        addSlicePx(context, R.drawable.im_aocai_v7_028_bottom_history_bg, 577f, 2240f, 256f, 113f, 1f);
        addSlicePx(context, R.drawable.im_aocai_v7_029_bottom_more_active_bg, 868f, 2240f, 230f, 113f, 1f);
        addSlicePx(context, R.drawable.im_aocai_v7_031_bottom_gallery_pointer, 403f, 2203f, 46f, 40f, 1f);
        addSlicePx(context, R.drawable.im_aocai_v7_032_bottom_more_pointer, 959f, 2203f, 46f, 40f, 1f);
        addSlicePx(context, R.drawable.im_aocai_v7_030_bottom_more_arrow_up, 1008f, 2268f, 59f, 48f, 1f);
        addCenteredGlyphTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 31f, 2246f, 240f, 101f, 16f, Color.BLACK, AndroidUtilities.bold(),1f);
        addCenteredGlyphTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 308f, 2246f, 240f, 101f, 16f, Color.WHITE, AndroidUtilities.bold(),1f);
        addCenteredGlyphTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 585f, 2246f, 240f, 101f, 16f, Color.BLACK, AndroidUtilities.bold(),1f);
        // The "More" label is left-aligned so it stays clear of the arrow slice.
        addLeftGlyphTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 911f, 2246f, 96f, 101f, 16f, Color.WHITE, AndroidUtilities.bold(),1f);
        addBottomHotzones(context);
    }

    private void buildBottomGallerySelected(Context context) {
        addSlicePx(context, R.drawable.im_aocai_010_bottom_gallery_pointer, 396f, 2207f, 48f, 42f, 1f);
        addSlicePx(context, R.drawable.im_aocai_005_bottom_auto_bg, 18f, 2246f, 257f, 113f, 1f);
        addSlicePx(context, R.drawable.im_aocai_006_bottom_gallery_bg, 295f, 2246f, 257f, 113f, 1f);
        addSlicePx(context, R.drawable.im_aocai_007_bottom_history_bg, 572f, 2246f, 257f, 113f, 1f);
        addSlicePx(context, R.drawable.im_aocai_008_bottom_more_bg, 862f, 2246f, 232f, 113f, 1f);

        addSlicePx(context, R.drawable.im_aocai_009_bottom_more_arrow_down, 1009f, 2268f, 48f, 60f, 1f);
        addBottomLabel(context, StringDecoder._se_v1("").intern(), 18f, 2246f, 257f, 113f, Color.BLACK);
        addBottomLabel(context, StringDecoder._se_v1("").intern(), 295f, 2246f, 257f, 113f, Color.WHITE);
        addBottomLabel(context, StringDecoder._se_v1("").intern(), 572f, 2246f, 257f, 113f, Color.BLACK);
        addBottomLabel(context, StringDecoder._se_v1("").intern(), 862f, 2246f, 232f, 113f, Color.BLACK);
        addBottomHotzones(context);
    }

    private void buildBottomPlain(Context context) {
        addSlicePx(context, R.drawable.im_aocai_005_bottom_auto_bg, 18f, 2246f, 257f, 113f, 1f);
        addSlicePx(context, R.drawable.im_aocai_006_bottom_gallery_bg, 295f, 2246f, 257f, 113f, 1f);
        addSlicePx(context, R.drawable.im_aocai_007_bottom_history_bg, 572f, 2246f, 257f, 113f, 1f);
        addSlicePx(context, R.drawable.im_aocai_008_bottom_more_bg, 862f, 2246f, 232f, 113f, 1f);

        addSlicePx(context, R.drawable.im_aocai_009_bottom_more_arrow_down, 1009f, 2268f, 48f, 60f, 1f);
        addBottomLabel(context, StringDecoder._se_v1("").intern(), 18f, 2246f, 257f, 113f, 0xff000000);
        addBottomLabel(context, StringDecoder._se_v1("").intern(), 295f, 2246f, 257f, 113f, 0xff000000);
        addBottomLabel(context, StringDecoder._se_v1("").intern(), 572f, 2246f, 257f, 113f, 0xff000000);
        addBottomLabel(context, StringDecoder._se_v1("").intern(), 862f, 2246f, 232f, 113f, 0xff000000);
        addBottomHotzones(context);
    }

    private void buildFavoriteHint(Context context) {
        addSlicePx(context, R.drawable.im_aocai_004_favorite_hint_panel, 280f, 1039f, 163f, 90f, 1f);
        addSlicePx(context, R.drawable.im_aocai_003_favorite_hint_label_bg, 295f, 1048f, 125f, 63f, 1f);
        addTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 295f, 1048f, 125f, 63f, 15f, Color.BLACK, true, Gravity.CENTER, 1f);
        addHotzonePx(context, 280f, 1039f, 163f, 90f, v -> {
            currentMode = MODE_DEFAULT;
            rebuild(context);
        });
    }

    private void buildClearConfirmDialog(Context context) {
        addSlicePx(context, R.drawable.im_aocai_047_clear_confirm_panel, 144f, 963f, 837f, 363f, 1f);
        addSlicePx(context, R.drawable.im_aocai_044_clear_confirm_title_bg, 207f, 1009f, 712f, 138f, 1f);
        addSlicePx(context, R.drawable.im_aocai_045_clear_confirm_cancel_bg, 251f, 1175f, 270f, 111f, 1f);
        addSlicePx(context, R.drawable.im_aocai_046_clear_confirm_ok_bg, 597f, 1175f, 270f, 111f, 1f);
        addTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 207f, 1009f, 712f, 138f, 16f, Color.BLACK, true, Gravity.CENTER, 1f);
        addTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 251f, 1175f, 270f, 111f, 20f, Color.BLACK, true, Gravity.CENTER, 1f);
        addTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 597f, 1175f, 270f, 111f, 20f, Color.WHITE, true, Gravity.CENTER, 1f);
        addHotzonePx(context, 251f, 1175f, 270f, 111f, v -> {
            currentMode = MODE_EXECUTE_FORMULA_EXPANDED;
            rebuild(context);
        });
        addHotzonePx(context, 597f, 1175f, 270f, 111f, v -> {
            currentMode = MODE_DEFAULT;
            submitAocaiFilter(StringDecoder._se_v1("").intern());
            rebuild(context);
        });
    }

    private void buildCurrentFormulaHeader(Context context) {
        boolean isGangcai = StringDecoder._se_v1("").intern().equals(configuredAssistantKey);
        boolean isYataiHeader = isYataiVariant();
        float headerTop = isYataiHeader ? 167f : (isGangcai ? 168f : 170f);
        float headerBottom = isYataiHeader ? 330f : (isGangcai ? 331f : 339f);
        addRectPx(context, root, 0f, headerTop, 1125f, headerBottom - headerTop, Color.WHITE, 0f, 0, 0f);

        addSlicePx(context, R.drawable.im_assistant_header_back_202609, isGangcai || isYataiHeader ? 46f : 36f, isGangcai || isYataiHeader ? 217f : 221f, 60f, 69f, 1f)
                .setContentDescription(StringDecoder._se_v1("").intern());
        addHotzonePx(context, 0f, headerTop, 132f, headerBottom - headerTop, v -> finishAssistantOrCancelSelection())
                .setContentDescription(StringDecoder._se_v1("").intern());

        addSlicePx(context, R.drawable.im_assistant_header_more_202609, isGangcai || isYataiHeader ? 971f : 981f, isGangcai || isYataiHeader ? 243f : 247f, 85f, 34f, 1f)
                .setContentDescription(isYataiHeader ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        android.view.View headerAction = addHotzonePx(context, 930f, headerTop, 165f, headerBottom - headerTop, v -> {
            if (isYataiHeader) {
                formulaSelectorExpanded = false;
                retentionMenuOpen = false;
                currentMode = currentMode == MODE_EXECUTE_FORMULA_EXPANDED ? MODE_BUY_FORMULA_EXPANDED : MODE_EXECUTE_FORMULA_EXPANDED;
                rebuild(context);
            } else {
                presentFragment(new GatSettingsActivity().openBackgroundDirectly());
            }
        });
        headerAction.setTag(isYataiHeader ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        headerAction.setContentDescription(isYataiHeader ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());

        // Each assistant has its own avatar frame, scaled around its center by the chat font scale.
        float avatarX = isGangcai ? 127f : (isYataiHeader ? 186f : 172f);
        float avatarY = isGangcai ? 187f : (isYataiHeader ? 190f : 197f);
        int avatarRes = isGangcai ? R.drawable.im_assistant_list_avatar_gangcai : (isYataiHeader ? R.drawable.im_assistant_list_avatar_yatai : R.drawable.im_assistant_header_aocai_202609);
        float avatarScale = GatChatAppearanceSettings.getFontScale(currentAccount);
        float avatarWidth = isYataiHeader ? 109f : 118f;
        float avatarHeight = isYataiHeader ? 109f : (isGangcai ? 122f : 119f);
        addSlicePx(context, avatarRes, avatarX + avatarWidth * (1f - avatarScale) / 2f, avatarY + avatarHeight * (1f - avatarScale) / 2f, avatarWidth * avatarScale, avatarHeight * avatarScale, 1f);

        float periodX = isGangcai ? 200f : (isYataiHeader ? 254f : 248f);
        float periodY = isGangcai ? 248f : (isYataiHeader ? 245f : 257f);
        float periodWidth = isYataiHeader ? 56f : 62f;
        float periodHeight = isYataiHeader ? 55f : 60f;
        addSlicePx(context, R.drawable.im_assistant_header_period_202609, periodX, periodY, periodWidth, periodHeight, 1f)
                .setContentDescription(StringDecoder._se_v1("").intern());
        String periodLabel = retentionSeconds == 604800L ? StringDecoder._se_v1("").intern()
                : retentionSeconds == 2_592_000L ? StringDecoder._se_v1("").intern()
                : retentionSeconds == 7_776_000L ? StringDecoder._se_v1("").intern()
                : retentionSeconds > 0 ? StringDecoder._se_v1("").intern() : "";
        if (!periodLabel.isEmpty()) {
            addHeaderText(context, StringDecoder._se_v1("").intern(), periodLabel, periodX + 12f, periodY + 15f, periodWidth - 26f, 29f, 5.5f, Color.BLACK, Gravity.CENTER);
        }
        android.view.View periodAction = addHotzonePx(context, periodX - 22f, periodY - 22f, 108f, 104f, v -> openRetentionMenu());
        periodAction.setTag(StringDecoder._se_v1("").intern());
        periodAction.setContentDescription(StringDecoder._se_v1("").intern());

        addHeaderText(context, StringDecoder._se_v1("").intern(), topTitle, isGangcai ? 274f : (isYataiHeader ? 316f : 318f), isGangcai ? 216f : (isYataiHeader ? 203f : 201f), 330f, 60f, isGangcai ? 16.5f : (isYataiHeader ? 15.67f : 16f), Color.BLACK, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addHeaderText(context, StringDecoder._se_v1("").intern(), topOnlineText, isGangcai ? 302f : (isYataiHeader ? 343f : 341f), isGangcai ? 285f : (isYataiHeader ? 268f : 273f), 330f, 40f, 10f, 0xff0f8300, Gravity.CENTER_VERTICAL | Gravity.LEFT);
    }

    private void buildFormulaChrome(Context context) {
        if (!qaPreview) {
            buildCurrentFormulaHeader(context);
            return;
        }
        addSlicePx(context, R.drawable.im_aocai_formula_s1_002, 0f, 164f, 1125f, 173f, 1f);
        ImageView backSlice = addSlicePx(context, R.drawable.im_aocai_formula_s1_003, 49f, 218f, 48f, 59f, 1f);
        backSlice.setClickable(true);
        backSlice.setOnClickListener(v -> finishAssistantOrCancelSelection());
        ImageView moreSlice = addSlicePx(context, R.drawable.im_aocai_formula_s1_008, 981f, 244f, 63f, 20f, 1f);
        moreSlice.setClickable(true);
        moreSlice.setOnClickListener(v -> {
            formulaSelectorExpanded = false;
            currentMode = MODE_EXECUTE_FORMULA_EXPANDED;
            rebuild(context);
        });
        addHotzonePx(context, 930f, 200f, 165f, 120f, v -> {
            formulaSelectorExpanded = false;
            currentMode = MODE_EXECUTE_FORMULA_EXPANDED;
            rebuild(context);
        });
        addSlicePx(context, assistantAvatarRes(R.drawable.im_assistant_aocai_logo), 396f, 214f, 78f, 79f, 1f);
        addSlicePx(context, R.drawable.im_assistant_header_badge, 445f, 254f, 41f, 39f, 1f);
        addCenteredGlyphTextPx(context, StringDecoder._se_v1("").intern(), topTitle, 497f, 220f, 210f, 46f, 16f, Color.BLACK, AndroidUtilities.bold(),1f);
        addCenteredGlyphTextPx(context, StringDecoder._se_v1("").intern(), topOnlineText, 503f, 281f, 210f, 35f, 10f, 0xff0f8300, AndroidUtilities.bold(),1f);
    }
}
