package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatAocaiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    public static final int MODE_QA_NORMAL = 0;
    public static final int MODE_QA_GALLERY_FAVORITE = 1;
    public static final int MODE_QA_GALLERY_MORE = 2;
    public static final int MODE_QA_TOP_MENU = 3;
    public static final int MODE_QA_CLEAR_CONFIRM = 4;
    public static final int MODE_QA_ASSISTANT_HOME = 5;
    public static final int MODE_QA_FORMULA = 6;
    private static final int MODE_YATAI_GAMES = 7;
    private static final int MODE_YATAI_HINT = 8;
    private static final float DESIGN_WIDTH_DP = 375f;
    private static final float SOURCE_TO_DP = 3f;

    private FrameLayout root;
    private ImageView gatLockButton;
    private GatAssistantConversation conversation;
    private JSONArray currentResultItems;
    private boolean aocaiLoading;
    private boolean assistantLoading;
    private boolean formulaLoading;
    private boolean formulaReady;
    private boolean formulaSaving;
    private int formulaSelectionGeneration;
    private boolean formulaSelectorExpanded;
    private int selectedFormulaCategoryIndex;
    private int selectedFormulaIndex;
    private int resultRequestGeneration;
    private String clearOperationId = "";
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private float scaleFactor = 1f;
    private float heightScaleFactor = 1f;
    private boolean useFullHeightCanvasScale;
    private boolean qaPreview;
    private boolean assistantMuted;
    private boolean assistantStopped;
    private boolean historySelected;
    private boolean retentionMenuOpen;
    private boolean retentionLoading;
    private boolean retentionSaving;
    private int retentionRequestGeneration;
    private JSONArray yataiGames = new JSONArray();
    private int initialModeForQa = MODE_QA_NORMAL;
    private int currentMode = MODE_QA_NORMAL;
    private String configuredAssistantKey = StringDecoder._se_v1("").intern();
    private String assistantKey = configuredAssistantKey;
    private String topTitle = StringDecoder._se_v1("").intern();
    private String topOnlineText = StringDecoder._se_v1("").intern();
    private String botName = topTitle;
    private String botBadge = StringDecoder._se_v1("").intern();
    private String searchPlaceholder = StringDecoder._se_v1("").intern();
    private String searchQuery = "";
    private String downloadUrl = "";
    private String currentPanelFilter = StringDecoder._se_v1("").intern();
    private final long selectionUserId = UserConfig.getInstance(currentAccount).getClientUserId();
    private boolean resultsLoading = true;
    private String resultsError = "";
    private String latestSessionMessage = "";
    private String[] formulaCategoryKeys = {
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern()
    };
    private String[] formulaCategories = {
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern()
    };
    private String[] formulaIds = {
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern()
    };
    private String[] formulaLabels = {
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern()
    };
    private long appliedAppearanceRevision = -1L;
    private long retentionSeconds = -1L;
    private String selectedMoreFilter = "";
    private int sessionUnreadCount;
    private boolean destroyed;

    public GatAocaiAssistantActivity() {}

    private void addAssistantHomeHotzones(Context context) {
        addHotzonePx(context, 59f, 2221f, 256f, 113f, v -> {
            currentPanelFilter = StringDecoder._se_v1("").intern();
            if (conversation != null) {
                currentMode = MODE_QA_FORMULA;
                conversation.showGallery(false);
            } else {
                loadAocaiResults(currentPanelFilter, "");
            }
        });
        addHotzonePx(context, 449f, 2222f, 256f, 113f, v -> {
            currentPanelFilter = StringDecoder._se_v1("").intern();
            if (conversation != null) {
                currentMode = MODE_QA_FORMULA;
                conversation.send(currentPanelFilter, configuredAssistantKey, "");
            } else {
                loadAocaiResults(currentPanelFilter, "");
            }
        });
        addHotzonePx(context, 808f, 2221f, 256f, 113f, v -> {
            currentPanelFilter = StringDecoder._se_v1("").intern();
            submitAocaiFilter(currentPanelFilter);
        });
    }

    private void addAssistantSearchInput(Context context, float alpha) {
        addAssistantSearchInput(context, alpha, 198f, 976f, 760f, 82f);
    }

    private void addAssistantSearchInput(Context context, float alpha, float x, float y, float w, float h) {
        final EditText input = new EditText(context);
        input.setText(searchQuery);
        input.setSelection(input.length());
        input.setHint(searchPlaceholder);
        input.setHintTextColor(0xff858585);
        input.setTextColor(0xff000000);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * scaleFactor);
        input.setSingleLine(true);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setPadding(0, 0, 0, 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setAlpha(alpha);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            searchQuery = input.getText() == null ? "" : input.getText().toString().trim();
            AndroidUtilities.hideKeyboard(input);
            input.clearFocus();
            loadAocaiResults(currentPanelFilter, searchQuery, "");
            return true;
        });
        addViewPx(root, input, x, y, w, h);
    }

    private void addBottomHotzones(Context context) {
        addHotzonePx(context, 18f, 2246f, 257f, 113f, v -> {
            currentMode = MODE_QA_FORMULA;
            formulaSelectorExpanded = false;
            loadAocaiFormulaProtocol(context);
            submitAocaiFilter(StringDecoder._se_v1("").intern());
            rebuild(context);
        });
        addHotzonePx(context, 295f, 2246f, 257f, 113f, v -> {
            currentMode = MODE_QA_NORMAL;
            formulaSelectorExpanded = false;
            if (conversation != null) {
                currentMode = MODE_QA_FORMULA;
                conversation.showGallery(false);
            } else {
                loadAocaiResults(StringDecoder._se_v1("").intern(), "");
            }
            rebuild(context);
        });
        addHotzonePx(context, 572f, 2246f, 257f, 113f, v -> {
            currentMode = MODE_QA_NORMAL;
            formulaSelectorExpanded = false;
            String query = StringDecoder._se_v1("").intern();
            if (conversation != null) {
                currentMode = MODE_QA_FORMULA;
                conversation.send(query, configuredAssistantKey, "");
            } else {
                loadAocaiResults(query, "");
            }
            rebuild(context);
        });
        addHotzonePx(context, 862f, 2240f, 238f, 119f, v -> {
            currentMode = currentMode == MODE_QA_GALLERY_MORE ? MODE_QA_NORMAL : MODE_QA_GALLERY_MORE;
            formulaSelectorExpanded = false;
            rebuild(context);
        });
    }

    private void addBottomLabel(Context context, String text, float x, float y, float w, float h, int color) {
        String tag = StringDecoder._se_v1("").intern() + text;
        addTextPx(context, tag, text, x + 10f, y + 7f, w - 20f, h - 12f, 16f, color, true, Gravity.CENTER, 1f);
    }

    private View addCenteredGlyphTextPx(Context context, String key, String text, float x, float y, float w, float h, float sourceTextSize, int color, Typeface face, float alpha) {
        return addMeasuredTextPx(context, key, text, x, y, w, h, sourceTextSize, color, face, Gravity.CENTER, alpha);
    }

    private void addFormulaButtonPx(Context context, int resId, String label, float x, float y, float textX, float textY, int formulaIndex) {
        addSlicePx(context, resId, x, y, 125f, 69f, 1f);
        String tag = StringDecoder._se_v1("").intern() + label;
        addCenteredGlyphTextPx(context, tag, label, textX, textY, 82f, 29f, 10f, 0xff001285, AndroidUtilities.bold(), 1f);
        addHotzonePx(context, x, y, 125f, 69f, v -> {
            if (formulaSaving || formulaLoading) {
                return;
            }
            selectedFormulaIndex = formulaIndex;
            formulaSelectionGeneration++;
            formulaSelectorExpanded = false;
            saveAocaiFormulaSelection(context);
            rebuild(context);
        });
    }

    private void addFormulaContentView(View view, float x, float y, float w) {
        if (qaPreview) {
            addViewPx(root, view, x, y, w, getAssistantConversationBottomSourcePx() - y);
            return;
        }
        // stretch to the parent height, leaving room for the conversation area below
        float bottomMargin = 2436f - getAssistantConversationBottomSourcePx();
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(dpSourceX(w), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, dpSourceX(x), dpSourceY(y), 0, dpSourceY(bottomMargin));
        root.addView(view, params);
    }

    private void addFormulaTabPx(Context context, String label, float x, float y, boolean selected, int categoryIndex) {
        float itemWidth = qaPreview ? 69f : (isAocaiVariant() || categoryIndex == 0 ? 71f : 68f);
        float itemHeight = qaPreview ? 101f : (isAocaiVariant() || categoryIndex == 0 ? 105f : 101f);
        addSlicePx(context, selected ? R.drawable.im_aocai_formula_s1_016 : (qaPreview ? R.drawable.im_aocai_formula_s1_017 : R.drawable.im_assistant_header_tab_202609), x, y, itemWidth, itemHeight, 1f);
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextColor(selected ? 0xffffffff : 0xff001285);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f * scaleFactor);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setLines(2);
        view.setSingleLine(false);
        view.setLineSpacing(0f, 0.92f);
        view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        if (!qaPreview) {
            float textSize = (isAocaiVariant() ? 10f : 9.67f) * scaleFactor;
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            int lineHeight = AndroidUtilities.dp(dpSourceY(36f));
            float extraSpacing = lineHeight - view.getPaint().getFontMetricsInt(null);
            view.setLineSpacing(extraSpacing, 1f);
            view.setPadding(0, 0, 0, 0);
        }
        view.setClickable(true);
        view.setOnClickListener(v -> {
            formulaSelectorExpanded = !formulaSelectorExpanded || selectedFormulaCategoryIndex != categoryIndex;
            selectedFormulaCategoryIndex = categoryIndex;
            formulaSelectionGeneration++;
            rebuild(context);
            if (!qaPreview && !formulaReady && !formulaLoading) {
                loadAocaiFormulaProtocol(context);
            }
        });
        addViewPx(root, view, x, y, qaPreview ? itemWidth : itemWidth - 7f, qaPreview ? itemHeight : itemHeight - 9f);
    }

    private void addHeaderText(Context context, String key, String text, float x, float y, float w, float h, float sourceTextSize, int color, int gravity) {
        TextView view = new TextView(context);
        view.setTag(key);
        view.setText(sanitizeDisplayText(text));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sourceTextSize * scaleFactor);
        view.setTextColor(color);
        view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(gravity);
        view.setPadding(0, 0, 0, 0);
        float height = h;
        float adjustedY = y;
        if (key.startsWith(StringDecoder._se_v1("").intern())) {
            // scale the box with the chat font setting, keeping it vertically centered
            float fontScale = GatChatAppearanceSettings.getFontScale(currentAccount);
            height = h * fontScale;
            adjustedY = y + (h * (1f - fontScale) / 2f);
        }
        addViewPx(root, view, x, adjustedY, w, height);
    }

    private View addHotzonePx(Context context, float x, float y, float w, float h, View.OnClickListener listener) {
        View view = new View(context);
        view.setClickable(true);
        view.setOnClickListener(listener);
        addViewPx(root, view, x, y, w, h);
        return view;
    }

    private View addLeftGlyphTextPx(Context context, String key, String text, float x, float y, float w, float h, float sourceTextSize, int color, Typeface face, float alpha) {
        return addMeasuredTextPx(context, key, text, x, y, w, h, sourceTextSize, color, face, Gravity.CENTER_VERTICAL | Gravity.LEFT, alpha);
    }

    private TextView addMeasuredTextPx(Context context, String key, String text, float x, float y, float w, float h, float sourceTextSize, int color, Typeface face, int gravity, float alpha) {
        TextView view = new TextView(context);
        view.setTag(key);
        view.setText(sanitizeDisplayText(text));
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sourceTextSize * scaleFactor);
        view.setGravity(gravity);
        view.setIncludeFontPadding(true);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setAlpha(alpha);
        if (face != null) {
            view.setTypeface(face);
        }
        addTextViewPx(root, view, x, y, w, h, sourceTextSize);
        return view;
    }

    private void addMenuDismissOverlay(Context context) {
        float overlayHeight = conversation != null && currentMode == MODE_QA_GALLERY_MORE ? 2250f : 2436f;
        if (conversation != null && isYataiVariant() && currentMode != MODE_QA_CLEAR_CONFIRM) {
            overlayHeight = 2207f;
        }
        View overlay = addHotzonePx(context, 0f, 0f, 1125f, overlayHeight, v -> dismissMenuOverlay(context));
        if (!qaPreview && conversation != null && !isYataiVariant() && currentMode == MODE_QA_GALLERY_MORE) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.bottomMargin = AndroidUtilities.dp(dpSourceY(222f));
            overlay.setLayoutParams(params);
        }
    }

    private TextView addMultilineResultTextPx(Context context, String text, float x, float y, float w, float h) {
        TextView view = new TextView(context);
        view.setText(sanitizeDisplayText(text));
        view.setTextColor(0xff000000);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f * scaleFactor);
        view.setGravity(Gravity.TOP | Gravity.LEFT);
        view.setIncludeFontPadding(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setSingleLine(false);
        view.setLineSpacing(0f, 1.05f);
        view.setEllipsize(null);
        addViewPx(root, view, x, y, w, h);
        return view;
    }

    private View addRectPx(Context context, FrameLayout parent, float x, float y, float w, float h, int fillColor, float radius, int strokeColor, float strokeWidth) {
        View view = new View(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        if (radius > 0f) {
            drawable.setCornerRadius(dpSource(radius));
        }
        if (strokeWidth > 0f) {
            drawable.setStroke(Math.max(1, Math.round(dpSource(strokeWidth))), strokeColor);
        }
        view.setBackground(drawable);
        addViewPx(parent, view, x, y, w, h);
        return view;
    }

    private TextView addSafeMeasuredTextPx(Context context, String key, String text, float x, float y, float w, float h, float sourceTextSize, int color, Typeface face, int gravity, float alpha) {
        TextView view = addMeasuredTextPx(context, key, text, x, y, w, h, sourceTextSize, color, face, gravity, alpha);
        view.setIncludeFontPadding(true);
        view.setMaxLines(1);
        return view;
    }

    private TextView addSafeTextPx(Context context, String key, String text, float x, float y, float w, float h, float sourceTextSize, int color, boolean bold, int gravity, float alpha) {
        return addSafeMeasuredTextPx(context, key, text, x, y, w, h, sourceTextSize, color, bold ? AndroidUtilities.bold() : null, gravity, alpha);
    }

    private ImageView addSlicePx(Context context, int resId, float x, float y, float w, float h, float alpha) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setAlpha(alpha);
        addViewPx(root, view, x, y, w, h);
        return view;
    }

    private TextView addTextPx(Context context, String key, String text, float x, float y, float w, float h, float sourceTextSize, int color, boolean bold, int gravity, float alpha) {
        return addMeasuredTextPx(context, key, text, x, y, w, h, sourceTextSize, color, bold ? AndroidUtilities.bold() : null, gravity, alpha);
    }

    private void addTextViewPx(FrameLayout parent, TextView view, float x, float y, float w, float h, float sourceTextSize) {
        // grow the box so the text fits, keeping it centered on the original slot
        float renderedHeight = Math.max(h, sourceTextSize * 3f * 1.55f);
        float extraHeight = Math.max(0f, renderedHeight - h);
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(dpSourceX(w), dpSourceY(renderedHeight), Gravity.TOP | Gravity.LEFT, dpSourceX(x), dpSourceY(y - extraHeight / 2f), 0, 0);
        parent.addView(view, params);
    }
}
