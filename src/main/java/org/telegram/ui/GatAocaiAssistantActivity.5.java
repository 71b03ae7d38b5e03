package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.He4c3443d;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatAocaiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private FrameLayout root;
    private GatAssistantConversation conversation;
    private boolean historySelected;
    private boolean qaPreview;
    private String configuredAssistantKey;
    private int currentMode = 0;
    private int selectedFormulaCategoryIndex;
    private int selectedFormulaIndex;
    private String[] formulaCategories;
    private String[] formulaLabels;
    private boolean formulaLoading;
    private boolean formulaReady;
    private int formulaSelectionGeneration;
    private boolean formulaSaving;
    private String searchPlaceholder;
    private boolean formulaSelectorExpanded;
    private long appliedAppearanceRevision;
    private float scaleFactor = 1.0F;

    private void buildFormulaPage(Context context) {
        if (!qaPreview) {
            float albumInputBottom = getAssistantConversationTopSourcePx();
            View bg = GatChatAppearanceSettings.createBackgroundView(context, currentAccount, Color.WHITE);
            addFormulaContentView(bg, 0, albumInputBottom, 1125f);
            appliedAppearanceRevision = GatChatAppearanceSettings.getRevision(currentAccount);
        }
        buildFormulaChrome(context);
        buildFormulaStrip(context);
        if (qaPreview) {
            buildBotIdentityFormula(context);
        } else if (conversation != null) {
            float albumInputBottom = getAssistantConversationTopSourcePx();
            addFormulaContentView(conversation, 0, albumInputBottom, 1125f);
            conversation.setVisibility(historySelected ? View.INVISIBLE : View.VISIBLE);
            if (!isYataiVariant()) {
                if (conversation.isGalleryVisible()) {
                    View galleryBackdrop = new View(context);
                    galleryBackdrop.setOnClickListener(view -> conversation.closeGallery());
                    addFormulaContentView(galleryBackdrop, 0, albumInputBottom, 1125f);
                }
                FrameLayout gallery = new FrameLayout(context);
                gallery.setTag(He4c3443d._se_v1("").intern());
                gallery.setOnClickListener(view -> conversation.closeGallery());
                addFormulaContentView(gallery, 41f, 903f, 1042f);
                conversation.setGalleryHost(gallery);
            }
            if (historySelected) {
                FrameLayout drawer = new FrameLayout(context);
                drawer.addView(GatChatAppearanceSettings.createBackgroundView(context, currentAccount, Color.WHITE), new FrameLayout.LayoutParams(-1, -1));
                addFormulaContentView(drawer, 0, albumInputBottom, 1125f);
                conversation.showHistory(drawer, () -> {
                    historySelected = false;
                    rebuild(context);
                });
            }
        }
        if (formulaSelectorExpanded || (qaPreview && currentMode == 6)) {
            float maskTop = qaPreview ? 464f : getAssistantConversationTopSourcePx();
            addHotzonePx(context, 0, maskTop, 1125f, 1820f, view -> {
                formulaSelectorExpanded = false;
                rebuild(context);
            });
            buildFormulaSelector(context);
        }
        buildBottomFormula(context);
    }

    private void buildFormulaSelector(Context context) {
        float[] exactStarts = qaPreview
            ? new float[] {62, 179, 298, 417, 532, 651, 772, 882, 1001}
            : currentFormulaTabLefts();
        // Vertical offset so the selector card follows the current conversation top.
        float alignmentShiftY = qaPreview ? 0 : getAssistantConversationTopSourcePx() - 448f;
        int selectedIndex = selectedFormulaCategoryIndex;
        float reportedMaskLeft = selectedIndex >= 0 && selectedIndex < exactStarts.length ? exactStarts[selectedIndex] - 38f : 24f;
        float cardLeft = Math.max(24f, Math.min(947f, reportedMaskLeft));
        addSlicePx(context, R.drawable.im_aocai_formula_s1_025, cardLeft, 464f + alignmentShiftY, 154, 252, 1f);
        String loadingText = He4c3443d._se_v1("").intern();
        if (!qaPreview && (formulaSaving || formulaLoading)) {
            addCenteredGlyphTextPx(context, He4c3443d._se_v1("").intern(), formulaSaving ? He4c3443d._se_v1("").intern() : loadingText, cardLeft + 12, 488 + alignmentShiftY, 130, 40, 10, 0xff001285, AndroidUtilities.bold(), 1f);
            return;
        }
        if (!qaPreview && !formulaReady) {
            addCenteredGlyphTextPx(context, He4c3443d._se_v1("").intern(), formulaLoading ? loadingText : He4c3443d._se_v1("").intern(), cardLeft + 12, 488 + alignmentShiftY, 130, 40, 10, 0xff001285, AndroidUtilities.bold(), 1f);
            addHotzonePx(context, cardLeft, 464f + alignmentShiftY, 154, 252, view -> loadAocaiFormulaProtocol(context));
            return;
        }
        if (formulaLabels.length == 0) {
            addCenteredGlyphTextPx(context, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), cardLeft + 12, 488 + alignmentShiftY, 130, 40, 10, 0xff001285, AndroidUtilities.bold(), 1f);
            return;
        }
        if (formulaLabels.length > 3) {
            ScrollView scrollView = new ScrollView(context);
            FrameLayout content = new FrameLayout(context);
            scrollView.addView(content, new FrameLayout.LayoutParams(-1, AndroidUtilities.dp(dpSourceY(14 + formulaLabels.length * 75))));
            for (int i = 0; i < formulaLabels.length; i++) {
                TextView item = new TextView(context);
                item.setText(formulaLabels[i]);
                item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f * scaleFactor);
                item.setTextColor(0xff001285);
                item.setGravity(Gravity.CENTER);
                item.setTypeface(AndroidUtilities.bold());
                item.setBackgroundResource(R.drawable.im_aocai_formula_s1_026);
                int index = i;
                item.setOnClickListener(view -> {
                    if (formulaSaving || formulaLoading) return;
                    selectedFormulaIndex = index;
                    formulaSelectionGeneration++;
                    formulaSelectorExpanded = false;
                    saveAocaiFormulaSelection(context);
                    rebuild(context);
                });
                addViewPx(content, item, 10, 14 + i * 75, 125, 69);
            }
            addViewPx(root, scrollView, cardLeft, 464f + alignmentShiftY, 154, 252);
            scrollView.post(() -> scrollView.scrollTo(0, AndroidUtilities.dp(dpSourceY(Math.max(0, selectedFormulaIndex - 2) * 75))));
            return;
        }
        int[] buttonBg = new int[] {R.drawable.im_aocai_formula_s1_026, R.drawable.im_aocai_formula_s1_027, R.drawable.im_aocai_formula_s1_028};
        float[] localLeft = new float[] {cardLeft + 10, cardLeft + 12, cardLeft + 13};
        float[] localTop = new float[] {478, 553, 628};
        float[] localRight = new float[] {cardLeft + 31, cardLeft + 33, cardLeft + 34};
        float[] localBottom = new float[] {497, 572, 647};
        int count = Math.min(formulaLabels.length, 3);
        for (int i = 0; i < count; i++) {
            addFormulaButtonPx(context, buttonBg[Math.min(i, 2)], formulaLabels[i], localLeft[i], alignmentShiftY + localTop[i], localRight[i], alignmentShiftY + localBottom[i], i);
        }
    }

    private void buildFormulaStrip(Context context) {
        if (qaPreview) {
            addSlicePx(context, R.drawable.im_aocai_formula_s1_015, 0, 331, 1125f, 117, 1f);
            float[] tabLefts = new float[] {62, 179, 298, 417, 532, 651, 772, 882, 1001};
            int count = Math.min(formulaCategories.length, 9);
            for (int i = 0; i < count; i++) {
                addFormulaTabPx(context, formulaTabLabel(formulaCategories[i]), tabLefts[i], 341f, i == selectedFormulaCategoryIndex, i);
            }
            int prevIndex = selectedFormulaCategoryIndex;
            float indicatorLeft = prevIndex >= 0 && prevIndex < 9 ? tabLefts[prevIndex] + 23 : 85;
            if (formulaSelectorExpanded) addSlicePx(context, R.drawable.im_aocai_formula_s1_029, indicatorLeft, 444f, 21, 18, 1f);
            return;
        }
        String assistantKey = He4c3443d._se_v1("").intern();
        float stripTop = isYataiVariant() ? 330f : (assistantKey.equals(configuredAssistantKey) ? 331f : 339f);
        addSlicePx(context, R.drawable.im_assistant_header_strip_202609, 0, stripTop, 1125f, getAssistantConversationTopSourcePx() - stripTop, 1f);
        float[] tabLefts = currentFormulaTabLefts();
        for (int i = 0; i < Math.min(formulaCategories.length, tabLefts.length); i++) {
            float tabTop = isYataiVariant()
                ? (i == 0 ? 343f : 346f)
                : (assistantKey.equals(configuredAssistantKey) ? (i == 0 ? 348f : 347f) : (i == 0 ? 348f : 352f));
            addFormulaTabPx(context, formulaTabLabel(formulaCategories[i]), tabLefts[i], tabTop, formulaSelectorExpanded && i == selectedFormulaCategoryIndex, i);
        }
        if (formulaSelectorExpanded) {
            int selectedIndex = Math.max(0, Math.min(selectedFormulaCategoryIndex, tabLefts.length - 1));
            addSlicePx(context, R.drawable.im_aocai_formula_s1_029, tabLefts[selectedIndex] + 23, getAssistantConversationTopSourcePx() - 4f, 21, 18, 1f);
        }
    }

    private void buildGallery(Context context, float alpha) {
        addSlicePx(context, R.drawable.im_aocai_gallery_panel, 58, 931, 1011, 1263, alpha);
        addSlicePx(context, R.drawable.im_aocai_gallery_inner, 95, 1085, 916, 1072, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_009_search_field_bg, 101, 976, 626, 82, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_008_search_icon, 117, 982, 65, 65, alpha);
        if (qaPreview) {
            String hintText = searchPlaceholder;
            Typeface setControlFont = AndroidUtilities.getTypeface(He4c3443d._se_v1("").intern());
            addLeftGlyphTextPx(context, He4c3443d._se_v1("").intern(), hintText, 198, 996, 470, 35, 12, 0xff858585, setControlFont, alpha);
        } else {
            addAssistantSearchInput(context, alpha, 198, 976, 500, 82);
        }
        addSlicePx(context, R.drawable.im_aocai_v7_011_favorite_button_bg, 800, 949, 134, 127, alpha);
        ImageView folder = addSlicePx(context, R.drawable.im_aocai_v7_010_favorite_folder_icon, 828, 959, 69, 62, alpha);
        folder.setClickable(true);
        folder.setOnClickListener(view -> {
            currentMode = 1;
            loadAocaiResults(He4c3443d._se_v1("").intern(), "");
            rebuild(context);
        });
        Typeface setControlFont = AndroidUtilities.bold();
        addCenteredGlyphTextPx(context, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), 800, 1020, 134, 45, 8, 0xff820000, setControlFont, alpha);
        addHotzonePx(context, 768, 930, 195, 145, view -> {
            currentMode = 1;
            loadAocaiResults(He4c3443d._se_v1("").intern(), "");
            rebuild(context);
        });
        addSlicePx(context, R.drawable.im_aocai_v7_012_grid_cell_r1c1, 115, 1094, 256, 75, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_013_grid_cell_r1c2, 430, 1094, 256, 75, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_014_grid_cell_r1c3, 736, 1094, 256, 75, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_017_grid_cell_r2c1, 115, 1187, 256, 75, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_016_grid_cell_r2c2, 430, 1187, 256, 75, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_015_grid_cell_r2c3, 736, 1187, 256, 75, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_018_grid_line_h1, 102, 1182, 894, 3, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_019_grid_line_h2, 102, 1272, 894, 3, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_020_grid_line_v1, 396, 1089, 3, 1056, alpha);
        addSlicePx(context, R.drawable.im_aocai_v7_021_grid_line_v2, 721, 1089, 3, 1056, alpha);
        buildGalleryResultItems(context, alpha);
    }

}
