package org.telegram.ui;

import android.content.Context;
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
    private FrameLayout root;
    private int currentMode = 0;
    private boolean historySelected;
    private String selectedMoreFilter;
    private String searchQuery;
    private String topOnlineText;
    private JSONArray currentResultItems;
    private boolean resultsLoading;
    private String resultsError;

    private void buildGalleryMoreHandoffV8(Context context) {
        float p = 1.0f;

        addSlicePx(context, R.drawable.im_aocai_v7_033_page_background, 0, 0, 1125, 2436, p);
        addSlicePx(context, R.drawable.im_aocai_v7_002_nav_bar, 0, 164, 1125, 173, p);

        ImageView back = addSlicePx(context, R.drawable.im_aocai_v7_001_back_arrow, 49, 218, 48, 59, p);
        back.setClickable(true);
        back.setOnClickListener(v -> finishAssistantOrCancelSelection());

        ImageView topMore = addSlicePx(context, R.drawable.im_aocai_v7_003_top_more_dots, 981, 244, 63, 20, p);
        topMore.setClickable(true);
        topMore.setOnClickListener(v -> {
            currentMode = 3;
            rebuild(context);
        });
        addHotzonePx(context, 930, 200, 165, 120, v -> {
            currentMode = 3;
            rebuild(context);
        });

        String assistantName = configuredAssistantName();
        addMeasuredTextPx(context, StringDecoder.decodeString("").intern(), assistantName, 497, 210, 210, 62, 16, 0xFF000000,
                AndroidUtilities.bold(), Gravity.LEFT | Gravity.CENTER_VERTICAL, p);
        addMeasuredTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 503, 270, 200, 54, 12, 0xFF0F8300,
                AndroidUtilities.bold(), Gravity.LEFT | Gravity.CENTER_VERTICAL, p);

        addSlicePx(context, assistantAvatarRes(R.drawable.im_aocai_v7_005_avatar), 43, 516, 205, 214, p);
        addSlicePx(context, R.drawable.im_aocai_v7_007_chat_bubble, 268, 571, 355, 154, p);
        addSlicePx(context, R.drawable.im_aocai_v7_006_name_bg, 271, 494, 217, 59, p);
        addSlicePx(context, R.drawable.im_aocai_v7_004_robot_badge_bg, 493, 485, 81, 26, p);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), configuredAssistantName(), 279, 500, 201, 47, 16, 0xFF000000,
                AndroidUtilities.bold(), p);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 493, 485, 81, 26, 8, 0xFFFFF8BD,
                AndroidUtilities.bold(), p);

        addSlicePx(context, R.drawable.im_aocai_v8_panel_outer_002, 61, 934, 995, 1247, p);
        addSlicePx(context, R.drawable.im_aocai_v8_panel_inner_003, 93, 1083, 919, 1075, p);
        addSlicePx(context, R.drawable.im_aocai_v7_009_search_field_bg, 101, 976, 626, 82, p);
        addSlicePx(context, R.drawable.im_aocai_v7_008_search_icon, 115, 982, 65, 65, p);
        addLeftGlyphTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 198, 988, 360, 58, 12, 0xFF858585,
                AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()), p);

        addSlicePx(context, R.drawable.im_aocai_v7_011_favorite_button_bg, 800, 949, 134, 127, p);
        ImageView favorite = addSlicePx(context, R.drawable.im_aocai_v7_010_favorite_folder_icon, 832, 963, 69, 62, p);
        favorite.setClickable(true);
        favorite.setOnClickListener(v -> {
            currentMode = 1;
            loadAocaiResults(StringDecoder.decodeString("").intern(), "");
            rebuild(context);
        });
        addMeasuredTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 800, 1020, 134,
                45, 7.94f, 0xFF820000, AndroidUtilities.bold(), Gravity.CENTER, p);
        addHotzonePx(context, 775, 930, 185, 145, v -> {
            currentMode = 1;
            loadAocaiResults(StringDecoder.decodeString("").intern(), "");
            rebuild(context);
        });

        addSlicePx(context, R.drawable.im_aocai_v7_012_grid_cell_r1c1, 115, 1094, 256, 75, p);
        addSlicePx(context, R.drawable.im_aocai_v7_013_grid_cell_r1c2, 430, 1094, 256, 75, p);
        addSlicePx(context, R.drawable.im_aocai_v7_014_grid_cell_r1c3, 737, 1094, 256, 75, p);
        addSlicePx(context, R.drawable.im_aocai_v7_017_grid_cell_r2c1, 115, 1187, 256, 75, p);
        addSlicePx(context, R.drawable.im_aocai_v7_016_grid_cell_r2c2, 430, 1187, 256, 75, p);
        addSlicePx(context, R.drawable.im_aocai_v7_015_grid_cell_r2c3, 737, 1187, 256, 75, p);
        addSlicePx(context, R.drawable.im_aocai_v7_018_grid_line_h1, 102, 1181, 894, 3, p);
        addSlicePx(context, R.drawable.im_aocai_v7_019_grid_line_h2, 102, 1271, 894, 3, p);
        addSlicePx(context, R.drawable.im_aocai_v7_020_grid_line_v1, 396, 1089, 3, 1056, p);
        addSlicePx(context, R.drawable.im_aocai_v7_021_grid_line_v2, 721, 1089, 3, 1056, p);

        addSlicePx(context, R.drawable.im_aocai_v7_022_more_menu_panel, 852, 1946, 256, 261, p);
        addSlicePx(context, R.drawable.im_aocai_v7_023_more_menu_row_1, 871, 1958, 213, 72, p);
        addSlicePx(context, R.drawable.im_aocai_v7_024_more_menu_row_2, 871, 2033, 213, 72, p);
        addSlicePx(context, R.drawable.im_aocai_v7_025_more_menu_row_3, 871, 2112, 213, 72, p);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 879, 1964, 197, 60, 12,
                0xFF000000, AndroidUtilities.bold(), p);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 879, 2039, 197, 60, 12,
                0xFF000000, AndroidUtilities.bold(), p);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 879, 2118, 197, 60, 12,
                0xFF000000, AndroidUtilities.bold(), p);

        addSlicePx(context, R.drawable.im_aocai_v7_026_bottom_auto_bg, 23, 2240, 256, 113, p);
        addSlicePx(context, R.drawable.im_aocai_v7_027_bottom_gallery_bg, 300, 2240, 256, 113, p);
        addSlicePx(context, R.drawable.im_aocai_v7_028_bottom_history_bg, 577, 2240, 256, 113, p);
        addSlicePx(context, R.drawable.im_aocai_v7_029_bottom_more_active_bg, 868, 2240, 230, 113, p);
        addSlicePx(context, R.drawable.im_aocai_v7_031_bottom_gallery_pointer, 403, 2203, 46, 40, p);
        addSlicePx(context, R.drawable.im_aocai_v7_032_bottom_more_pointer, 959, 2203, 46, 40, p);
        addSlicePx(context, R.drawable.im_aocai_v7_030_bottom_more_arrow_up, 1008, 2268, 59, 48, p);

        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 31, 2246, 240, 101, 16,
                0xFF000000, AndroidUtilities.bold(), p);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 308, 2246, 240, 101, 16,
                0xFFFFFFFF, AndroidUtilities.bold(), p);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 585, 2246, 240, 101, 16,
                0xFF000000, AndroidUtilities.bold(), p);
        addLeftGlyphTextPx(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 911, 2246, 96, 101, 16,
                0xFFFFFFFF, AndroidUtilities.bold(), p);

        addBottomHotzones(context);
    }

    private void buildGalleryResultItems(Context context, float p) {
        if (resultsLoading || currentResultItems == null || currentResultItems.length() == 0) {
            // Loading text, then the error, then a fallback depending on whether a search was made
            String message = resultsLoading ? StringDecoder.decodeString("").intern() : resultsError;
            if (TextUtils.isEmpty(message)) {
                message = TextUtils.isEmpty(searchQuery) ?
                        StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
            }
            int color = TextUtils.isEmpty(resultsError) ? 0xFF777777 : 0xFFC23A3A;
            addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), message, 198, 1300, 730, 60, 12, color, null, p);
            return;
        }

        float[] itemX = {115, 430, 736, 115, 430, 736};
        float[] itemY = {1094, 1094, 1094, 1187, 1187, 1187};
        int max = Math.min(currentResultItems.length(), 6);
        for (int i = 0; i < max; i++) {
            JSONObject item = currentResultItems.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String fallback = new StringBuilder(StringDecoder.decodeString("").intern()).append(i + 1).toString();
            final String title = optText(item, StringDecoder.decodeString("").intern(), fallback);
            final String desc = optText(item, StringDecoder.decodeString("").intern(), "");
            addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern() + i, title, itemX[i] + 12, itemY[i] + 8,
                    232, 58, 11, 0xFF000000, AndroidUtilities.bold(), p);
            if (!qaPreview && p >= 0.99f) {
                addHotzonePx(context, itemX[i], itemY[i], 256, 75, v -> showModal(title, desc));
            }
        }
    }

    private void buildMoreMenu(Context context) {
        final int preMenuChildCount = root.getChildCount();
        float yOffset = qaPreview ? 0 : -36;
        addSlicePx(context, R.drawable.im_assistant_more_panel, 811, 2006 + yOffset, 252, 255, 1);
        addSlicePx(context, R.drawable.im_assistant_more_pointer, 912, 2260 + yOffset, 49, 42, 1);
        String[] rows = new String[]{
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
        };
        String[] filters = new String[]{
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
        };
        float[] rowY = {2017, 2092, 2171};
        for (int i = 0; i < rows.length; i++) {
            final String filter = filters[i];
            float y = rowY[i] + yOffset;
            boolean selected = filter.equals(selectedMoreFilter);
            addSlicePx(context, selected ? R.drawable.im_assistant_more_row_selected : R.drawable.im_assistant_more_row, 830, y, selected ? 209 : 221, selected ? 68 : 76, 1);
            addTextPx(context, new StringBuilder(StringDecoder.decodeString("").intern()).append(i).toString(), rows[i], 830, y, 209, 68, 11, selected ? 0xFFFFFFFF : 0xFF000000, true, Gravity.CENTER, 1);
            addHotzonePx(context, 830, y, 209, 68, v -> {
                selectedMoreFilter = filter;
                historySelected = false;
                currentMode = 2;
                submitAocaiFilter(filter);
                rebuild(context);
            });
        }
        anchorFormulaFooterViews(preMenuChildCount);
    }

    private void buildNativeChrome(Context context) {
        addSlicePx(context, R.drawable.im_aocai_v7_033_page_background, 0, 0, 1125, 2436, 1);
        addSlicePx(context, R.drawable.im_aocai_v7_002_nav_bar, 0, 164, 1125, 173, 1);

        ImageView back = addSlicePx(context, R.drawable.im_aocai_v7_001_back_arrow, 49, 218, 48, 59, 1);
        back.setClickable(true);
        back.setOnClickListener(v -> finishAssistantOrCancelSelection());

        ImageView topMore = addSlicePx(context, R.drawable.im_aocai_v7_003_top_more_dots, 981, 244, 63, 20, 1);
        topMore.setClickable(true);
        topMore.setOnClickListener(v -> {
            currentMode = 3;
            rebuild(context);
        });
        addHotzonePx(context, 930, 220, 165, 110, v -> {
            currentMode = 3;
            rebuild(context);
        });

        String assistantName = configuredAssistantName();
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), assistantName, 468, 220, 189, 46, 16, 0xFF000000,
                AndroidUtilities.bold(), 1);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), topOnlineText, 460, 286, 265, 35, 10, 0xFF0F8300,
                AndroidUtilities.bold(), 1);
    }

}
