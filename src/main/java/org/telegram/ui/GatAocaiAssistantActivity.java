/*
 * Builds an assistant chat screen as a fragment whose whole view tree is torn down and rebuilt by
 * rebuild, placing image slices, text and invisible tap areas at coordinates on a 1125 by 2436
 * design canvas that dpSourceX and dpSourceY scale to the device. setAssistantVariant stores one
 * of three fixed keys, and comparisons against that key choose layout offsets, tab positions and
 * which repository calls run. Taps change a small set of fields, chiefly currentMode and the
 * formulaSelectorExpanded, historySelected and retentionMenuOpen flags, and then call rebuild;
 * GatProtocolRepository callbacks update the same fields and rebuild again. Callbacks first check
 * assistantRequestCurrent and, where a request can be superseded, a generation counter, so
 * responses arriving after destruction, an account switch or a newer request are dropped.
 * setInitialStateForQa turns on a preview that draws a chosen state with no conversation and no
 * repository calls.
 */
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
import org.json.JSONObject;
import org.telegram.messenger.GatYataiSelectionState;
import android.widget.ScrollView;
import apkmanager.stringen.v1.He4c3443d;
import java.util.ArrayList;
import android.app.Activity;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.browser.Browser;
import android.view.MotionEvent;
import java.util.UUID;
import org.telegram.ui.ActionBar.AlertDialog;

/**
 * Tab fragment for the assistant; canParentTabsSlide returns false for every event, so the parent
 * tabs never slide from a gesture that starts here.
 */
public class GatAocaiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Values held in currentMode. Later constant groups give the same integers other names, so one
     * number means one state everywhere; rebuild and the click handlers test either raw numbers or
     * those aliases.
     */
    public static final int MODE_QA_NORMAL = 0;
    public static final int MODE_QA_GALLERY_FAVORITE = 1;
    public static final int MODE_QA_GALLERY_MORE = 2;
    public static final int MODE_QA_TOP_MENU = 3;
    public static final int MODE_QA_CLEAR_CONFIRM = 4;
    public static final int MODE_QA_ASSISTANT_HOME = 5;
    public static final int MODE_QA_FORMULA = 6;
    /**
     * States for the two popups opened from the Yatai bottom bar; buildYataiBottom toggles each of
     * them against state 6.
     */
    private static final int MODE_YATAI_GAMES = 7;
    private static final int MODE_YATAI_HINT = 8;
    /**
     * Design width in dp; updateScaleFactor divides the real width by the same 375.
     */
    private static final float DESIGN_WIDTH_DP = 375f;
    /**
     * Design pixels per dp; dpSourceX and dpSourceY divide by the equal SOURCE_DP constant.
     */
    private static final float SOURCE_TO_DP = 3f;

    /**
     * Only container every view is added to. rebuild empties and refills it, and while it is null
     * (before createView) rebuild and most callbacks skip drawing.
     */
    private FrameLayout root;
    /**
     * Recreated by attachGatLockButton at the end of each rebuild; onResume hands the current one
     * to updateFloatingLockButton.
     */
    private ImageView gatLockButton;
    /**
     * Live chat view, created in createView only outside preview. rebuild branches on whether it
     * is null: with it the formula page layout is used, without it the static gallery pages are
     * drawn.
     */
    private GatAssistantConversation conversation;
    /**
     * Last result list applied; null while a result load is in flight, a one-element array when
     * the response carried a single object, and an empty array after a confirmed Yatai clear.
     */
    private JSONArray currentResultItems;
    /**
     * aocaiLoading, assistantLoading and formulaLoading stop a second home, assistant or formula
     * request while one is pending; each callback clears its own flag once the user check passes.
     */
    private boolean aocaiLoading;
    private boolean assistantLoading;
    private boolean formulaLoading;
    /**
     * Set when a formula response succeeds. Until then the selector shows a retry tap area and
     * saveAocaiFormulaSelection refuses to send.
     */
    private boolean formulaReady;
    private boolean formulaSaving;
    /**
     * Bumped on every tab or formula tap. A formula response whose captured value differs keeps
     * the user's newer indices rather than the server's.
     */
    private int formulaSelectionGeneration;
    private boolean formulaSelectorExpanded;
    private int selectedFormulaCategoryIndex;
    private int selectedFormulaIndex;
    /**
     * Incremented for each result load, filter submit and formula save, and once more on destroy;
     * callbacks compare the value they captured to drop superseded responses.
     */
    private int resultRequestGeneration;
    /**
     * Id attached to a clear request. It is kept across repeated clears until a response echoes it
     * back as accepted, then reset to empty so the next clear gets a fresh id.
     */
    private String clearOperationId = "";
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Width scale: real width in dp divided by 375. heightScaleFactor is real height divided by
     * 812, and dpSourceY uses it only while useFullHeightCanvasScale is set, which rebuild does
     * just for the static pages without a conversation.
     */
    private float scaleFactor = 1f;
    private float heightScaleFactor = 1f;
    private boolean useFullHeightCanvasScale;
    /**
     * Set by setInitialStateForQa. It makes assistantRequestCurrent false, so no repository call
     * starts, and it swaps editable inputs for static text.
     */
    private boolean qaPreview;
    private boolean assistantMuted;
    private boolean assistantStopped;
    private boolean historySelected;
    private boolean retentionMenuOpen;
    private boolean retentionLoading;
    private boolean retentionSaving;
    /**
     * Shared by loading and saving retention, so whichever of the two started last is the only one
     * whose response is applied.
     */
    private int retentionRequestGeneration;
    /**
     * Game list from the Yatai home response, shown by buildYataiPopup in state 7; replaced only
     * when a response contains the list.
     */
    private JSONArray yataiGames = new JSONArray();
    /**
     * Mode passed to setInitialStateForQa; createView restores currentMode from it in preview, and
     * isGalleryMoreHandoffV8Mode compares against it.
     */
    private int initialModeForQa = MODE_QA_NORMAL;
    private int currentMode = MODE_QA_NORMAL;
    /**
     * Key chosen by setAssistantVariant. applyConfiguredBranding copies it back into assistantKey
     * after each server update, so responses never change which assistant this screen serves.
     */
    private String configuredAssistantKey = StringDecoder._se_v1("").intern();
    private String assistantKey = configuredAssistantKey;
    private String topTitle = StringDecoder._se_v1("").intern();
    private String topOnlineText = StringDecoder._se_v1("").intern();
    private String botName = topTitle;
    private String botBadge = StringDecoder._se_v1("").intern();
    private String searchPlaceholder = StringDecoder._se_v1("").intern();
    /**
     * Last submitted search text; seeded back into each newly built search field so the text
     * survives rebuilds, and sent with result loads and filter submits.
     */
    private String searchQuery = "";
    private String downloadUrl = "";
    /**
     * Filter used for result loads; an empty filter passed to submitAocaiFilter repeats this one.
     */
    private String currentPanelFilter = StringDecoder._se_v1("").intern();
    /**
     * Account user id captured at construction. Requests start and responses apply only while this
     * same user is still the current one for the account.
     */
    private final long selectionUserId = UserConfig.getInstance(currentAccount).getClientUserId();
    /**
     * Starts true so the first draw shows the loading text until a response or error arrives.
     */
    private boolean resultsLoading = true;
    /**
     * Error shown in place of results; cleared whenever a new load or submit starts.
     */
    private String resultsError = "";
    /**
     * Text for the bot bubble in preview; filled from result items, home messages or sessions.
     */
    private String latestSessionMessage = "";
    /**
     * Parallel to formulaCategories: entry i is the key sent to the server for the label on tab i.
     * applyAocaiFormulas replaces both arrays together when the response lists categories.
     */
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
    /**
     * Parallel to formulaLabels; an empty id at the selected index stops saveAocaiFormulaSelection
     * from sending.
     */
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
    /**
     * -1 until the formula page records the appearance revision; onResume rebuilds whenever the
     * stored value differs from the current revision, so a changed chat background is picked up.
     */
    private long appliedAppearanceRevision = -1L;
    /**
     * -1 until the server confirms a value; buildCurrentFormulaHeader picks the period label from
     * it and showCustomRetentionInput prefills from it.
     */
    private long retentionSeconds = -1L;
    /**
     * Filter of the more menu row drawn as selected; set when a row is tapped.
     */
    private String selectedMoreFilter = "";
    /**
     * Unread total from sessions, or the largest count from a matching home entry.
     */
    private int sessionUnreadCount;
    /**
     * Set in onFragmentDestroy; assistantRequestCurrent and the conversation listeners test it so
     * late callbacks do nothing.
     */
    private boolean destroyed;

    public GatAocaiAssistantActivity() {}

    /**
     * Three tap areas over the home page's bottom buttons. With a conversation, the first switches
     * to state 6 and shows the gallery, the second switches to state 6 and sends the filter as a
     * message; without one both fall back to a result load for the filter. The third always goes
     * through submitAocaiFilter.
     */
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

    /**
     * Default box for the home page search field, at 198,976 and 760 by 82 source pixels.
     */
    private void addAssistantSearchInput(Context context, float alpha) {
        addAssistantSearchInput(context, alpha, 198f, 976f, 760f, 82f);
    }

    /**
     * The field is recreated on every rebuild, so it is seeded from searchQuery with the cursor at
     * the end. Only the IME search action is handled; any other action returns false and leaves
     * default handling in place.
     */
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
            // A null Editable counts as an empty query.
            searchQuery = input.getText() == null ? "" : input.getText().toString().trim();
            AndroidUtilities.hideKeyboard(input);
            input.clearFocus();
            // currentPanelFilter is passed unchanged, so the search runs within the panel filter
            // already in effect.
            loadAocaiResults(currentPanelFilter, searchQuery, "");
            return true;
        });
        addViewPx(root, input, x, y, w, h);
    }

    /**
     * Tap areas for the four bottom buttons of the static pages. Each clears
     * formulaSelectorExpanded and ends with rebuild so the new state is drawn; the fourth toggles
     * between the more menu state 2 and state 0.
     */
    private void addBottomHotzones(Context context) {
        addHotzonePx(context, 18f, 2246f, 257f, 113f, v -> {
            currentMode = MODE_QA_FORMULA;
            formulaSelectorExpanded = false;
            // Formula load and filter submit both start before the rebuild; each has its own
            // guards and does nothing in preview.
            loadAocaiFormulaProtocol(context);
            submitAocaiFilter(StringDecoder._se_v1("").intern());
            rebuild(context);
        });
        addHotzonePx(context, 295f, 2246f, 257f, 113f, v -> {
            // State 0 is set first and raised to state 6 only when a conversation handles the tap.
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
            // Tapping again while the more menu is open closes it.
            currentMode = currentMode == MODE_QA_GALLERY_MORE ? MODE_QA_NORMAL : MODE_QA_GALLERY_MORE;
            formulaSelectorExpanded = false;
            rebuild(context);
        });
    }

    /**
     * The label box is inset 10 source pixels on each side and 7 from the top, 12 shorter overall,
     * so the text sits inside the button slice; the tag is a fixed prefix plus the label.
     */
    private void addBottomLabel(Context context, String text, float x, float y, float w, float h, int color) {
        String tag = StringDecoder._se_v1("").intern() + text;
        addTextPx(context, tag, text, x + 10f, y + 7f, w - 20f, h - 12f, 16f, color, true, Gravity.CENTER, 1f);
    }

    /**
     * One-line text centered in its box; used for labels over slices.
     */
    private View addCenteredGlyphTextPx(Context context, String key, String text, float x, float y, float w, float h, float sourceTextSize, int color, Typeface face, float alpha) {
        return addMeasuredTextPx(context, key, text, x, y, w, h, sourceTextSize, color, face, Gravity.CENTER, alpha);
    }

    /**
     * One choice in the three-item formula selector: a 125 by 69 slice, its label, and a tap area
     * of the same box. While a save or load is pending the tap is ignored; otherwise it stores the
     * index, bumps formulaSelectionGeneration so a pending formula response cannot override it,
     * closes the selector and saves.
     */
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

    /**
     * In preview the view gets a fixed height ending at the conversation bottom.
     */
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

    /**
     * One category tab. Sizes: 69 by 101 in preview; otherwise 71 by 105 for the Aocai variant or
     * the first tab, 68 by 101 for the rest. The text view itself is the tap target.
     */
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
            // Fixes each line at 36 source pixels: extra spacing is that height minus the font's
            // natural line height, so two-line labels keep the same rhythm at any font size.
            int lineHeight = AndroidUtilities.dp(dpSourceY(36f));
            float extraSpacing = lineHeight - view.getPaint().getFontMetricsInt(null);
            view.setLineSpacing(extraSpacing, 1f);
            view.setPadding(0, 0, 0, 0);
        }
        view.setClickable(true);
        view.setOnClickListener(v -> {
            // Tapping the tab whose selector is already open closes it; tapping a different tab,
            // or any tab while closed, opens the selector for that category.
            formulaSelectorExpanded = !formulaSelectorExpanded || selectedFormulaCategoryIndex != categoryIndex;
            selectedFormulaCategoryIndex = categoryIndex;
            // Bumped so a formula response already in flight keeps this category instead of the
            // server's.
            formulaSelectionGeneration++;
            rebuild(context);
            // The tap also retries the formula load when no response has succeeded and none is
            // pending.
            if (!qaPreview && !formulaReady && !formulaLoading) {
                loadAocaiFormulaProtocol(context);
            }
        });
        // Outside preview the tap box is 7 source pixels narrower and 9 shorter than the slice.
        addViewPx(root, view, x, y, qaPreview ? itemWidth : itemWidth - 7f, qaPreview ? itemHeight : itemHeight - 9f);
    }

    /**
     * Bold single-line header text, ellipsized at the end. Keys starting with a fixed prefix are
     * resized by the chat font scale.
     */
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
            // Example: h 60 at font scale 1.2 gives a box 72 high moved up 6, so the center stays
            // at y + 30.
            height = h * fontScale;
            adjustedY = y + (h * (1f - fontScale) / 2f);
        }
        addViewPx(root, view, x, adjustedY, w, height);
    }

    /**
     * Transparent clickable view. A hotzone added after a slice is drawn above it and receives the
     * taps over it, since FrameLayout dispatches touches to later children first.
     */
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

    /**
     * Shared builder behind the centered, left and safe text helpers: text is sanitized, sized at
     * the source size times scaleFactor in sp, kept to one ellipsized line, and placed through
     * addTextViewPx, which may grow the box.
     */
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

    /**
     * Tap area under an open menu that returns to state 0. It is 2436 high by default and 2250 for
     * the more menu with a conversation.
     */
    private void addMenuDismissOverlay(Context context) {
        float overlayHeight = conversation != null && currentMode == MODE_QA_GALLERY_MORE ? 2250f : 2436f;
        if (conversation != null && isYataiVariant() && currentMode != MODE_QA_CLEAR_CONFIRM) {
            // A Yatai page with a conversation stops the overlay at 2207, where its bottom bar
            // starts, so the bar stays tappable above it; the clear dialog state keeps the full
            // height.
            overlayHeight = 2207f;
        }
        View overlay = addHotzonePx(context, 0f, 0f, 1125f, overlayHeight, v -> dismissMenuOverlay(context));
        // For the non-Yatai more menu the overlay is stretched to the parent height less 222
        // source pixels, matching the footer that anchorFormulaFooterViews pins to the bottom.
        if (!qaPreview && conversation != null && !isYataiVariant() && currentMode == MODE_QA_GALLERY_MORE) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.bottomMargin = AndroidUtilities.dp(dpSourceY(222f));
            overlay.setLayoutParams(params);
        }
    }

    /**
     * Wrapping 11 sp text with no line limit and no ellipsis; the caller sizes the box from
     * measureMultilineResultHeightPx.
     */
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

    /**
     * Plain colored box; corner radius and stroke width scale with width like x values, and a
     * stroke is never thinner than 1 pixel once requested.
     */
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

    /**
     * Measured text capped to a single line.
     */
    private TextView addSafeMeasuredTextPx(Context context, String key, String text, float x, float y, float w, float h, float sourceTextSize, int color, Typeface face, int gravity, float alpha) {
        TextView view = addMeasuredTextPx(context, key, text, x, y, w, h, sourceTextSize, color, face, gravity, alpha);
        view.setIncludeFontPadding(true);
        view.setMaxLines(1);
        return view;
    }

    private TextView addSafeTextPx(Context context, String key, String text, float x, float y, float w, float h, float sourceTextSize, int color, boolean bold, int gravity, float alpha) {
        return addSafeMeasuredTextPx(context, key, text, x, y, w, h, sourceTextSize, color, bold ? AndroidUtilities.bold() : null, gravity, alpha);
    }

    /**
     * Image slice stretched with FIT_XY to exactly its box, ignoring the drawable's aspect ratio.
     */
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

    /**
     * Every positioned child passes through here: the source-pixel box is converted to dp and
     * anchored top-left, so layout depends on scaleFactor and, vertically, on the canvas mode.
     */
    private void addViewPx(FrameLayout parent, View view, float x, float y, float width, float height) {
        parent.addView(view, LayoutHelper.createFrame(dpSourceX(width), dpSourceY(height), Gravity.TOP | Gravity.LEFT, dpSourceX(x), dpSourceY(y), 0, 0));
    }

    // Re-anchors the children from startIndex on to the bottom edge, keeping their visual position.
    private void anchorFormulaFooterViews(int startIndex) {
        // Preview keeps the top anchoring.
        if (qaPreview) return;
        int fixedBottom = AndroidUtilities.dp(dpSourceY(2436));
        for (int i = startIndex; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            // The new bottom margin is the distance from the child's bottom edge to the bottom of
            // the 2436 canvas, in the units the margins already use. Example: a child at top 2000
            // and 100 high, on a canvas of 2436, gets 336 and then follows the bottom edge when
            // the root is taller or shorter.
            params.bottomMargin = fixedBottom - params.topMargin - params.height;
            params.topMargin = 0;
            child.setLayoutParams(params);
        }
    }

    /**
     * Applies a formula payload: header texts, the category and formula arrays and the selected
     * indices, then result items and configured branding. The online text switches to a fixed
     * label while assistantStopped is already set.
     */
    private void applyAocaiFormulas(JSONObject data) {
        String titleKey = StringDecoder.decode("").intern();
        topTitle = optText(data, titleKey, topTitle);
        String onlineText = optText(data, StringDecoder.decode("").intern(), topOnlineText);
        topOnlineText = assistantStopped ? StringDecoder.decode("").intern() : onlineText;
        botName = optText(data, StringDecoder.decode("").intern(), botName);
        botBadge = optText(data, StringDecoder.decode("").intern(), botBadge);
        if (conversation != null) {
            conversation.setIdentity(botName, botBadge);
        }
        // Indices from the response are floored at 0; a per-item selected flag below overrides
        // them.
        selectedFormulaCategoryIndex = Math.max(0, data.optInt(StringDecoder.decode("").intern(), selectedFormulaCategoryIndex));
        selectedFormulaIndex = Math.max(0, data.optInt(StringDecoder.decode("").intern(), selectedFormulaIndex));
        JSONArray categories = data.optJSONArray(StringDecoder.decode("").intern());
        String selectedKey = StringDecoder.decode("").intern();
        if (categories != null && categories.length() > 0) {
            // Only nine tab positions exist in currentFormulaTabLefts, so categories past nine are
            // dropped.
            int count = Math.min(categories.length(), 9);
            String[] categoryKeys = new String[count];
            String[] categoryLabels = new String[count];
            for (int i = 0; i < count; i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category == null) {
                    categoryKeys[i] = "";
                    // A plain string entry becomes a label with no key.
                    categoryLabels[i] = categories.optString(i, "");
                } else {
                    categoryKeys[i] = optText(category, StringDecoder.decode("").intern(), "");
                    categoryLabels[i] = optText(category, StringDecoder.decode("").intern(), "");
                    if (category.optBoolean(selectedKey, false)) {
                        selectedFormulaCategoryIndex = i;
                    }
                }
            }
            formulaCategoryKeys = categoryKeys;
            formulaCategories = categoryLabels;
        } else {
            // Without categories only the keys are cleared and the labels stay;
            // saveAocaiFormulaSelection then finds no key at any index and does not send.
            formulaCategoryKeys = new String[0];
        }
        JSONArray formulas = data.optJSONArray(StringDecoder.decode("").intern());
        if (formulas != null) {
            int count = formulas.length();
            String[] formulaIdList = new String[count];
            String[] labels = new String[count];
            for (int i = 0; i < count; i++) {
                JSONObject formula = formulas.optJSONObject(i);
                String labelPrefix = StringDecoder.decode("").intern();
                if (formula == null) {
                    formulaIdList[i] = "";
                    // Example: a missing item at index 2 gets the fixed prefix followed by 3.
                    labels[i] = new StringBuilder(labelPrefix).append(i + 1).toString();
                } else {
                    formulaIdList[i] = optText(formula, StringDecoder.decode("").intern(), "");
                    // Labels come from the title field with a fixed substring removed, falling
                    // back to the numbered prefix.
                    labels[i] = optText(formula, titleKey, new StringBuilder(labelPrefix).append(i + 1).toString())
                            .replace(StringDecoder.decode("").intern(), "");
                    if (formula.optBoolean(selectedKey, false)) {
                        selectedFormulaIndex = i;
                    }
                }
            }
            formulaIds = formulaIdList;
            formulaLabels = labels;
        } else {
            formulaIds = new String[0];
            formulaLabels = new String[0];
        }
        // Indices past the end of the new arrays fall back to the first entry.
        if (selectedFormulaCategoryIndex >= formulaCategories.length) selectedFormulaCategoryIndex = 0;
        if (selectedFormulaIndex >= formulaLabels.length) selectedFormulaIndex = 0;
        // The same payload may carry result items, which applyAocaiResults picks up.
        applyAocaiResults(data);
        // Runs last, so the configured title and name replace the ones just read.
        applyConfiguredBranding();
    }

    /**
     * Applies the managed home payload: header texts, search hint, download URL, the stopped and
     * muted switches, and the first message.
     */
    private void applyAocaiHome(JSONObject data) {
        topTitle = optText(data, StringDecoder.decode("").intern(), topTitle);
        boolean stopped = data.optBoolean(StringDecoder.decode("").intern(), assistantStopped);
        String onlineText = optText(data, StringDecoder.decode("").intern(), topOnlineText);
        // While the response reports stopped, the online text is a fixed label regardless of what
        // the server sent.
        topOnlineText = stopped ? StringDecoder.decode("").intern() : onlineText;
        botName = optText(data, StringDecoder.decode("").intern(), botName);
        botBadge = optText(data, StringDecoder.decode("").intern(), botBadge);
        if (conversation != null) {
            conversation.setIdentity(botName, botBadge);
        }
        searchPlaceholder = optText(data, StringDecoder.decode("").intern(), searchPlaceholder);
        assistantKey = optText(data, StringDecoder.decode("").intern(), assistantKey);
        downloadUrl = optText(data, StringDecoder.decode("").intern(), downloadUrl);
        assistantStopped = stopped;
        assistantMuted = data.optBoolean(StringDecoder.decode("").intern(), assistantMuted);
        JSONArray messages = data.optJSONArray(StringDecoder.decode("").intern());
        // Only the first message supplies latestSessionMessage, and only when it has text.
        if (messages != null && messages.length() > 0) {
            JSONObject first = messages.optJSONObject(0);
            if (first != null) {
                latestSessionMessage = optText(first, StringDecoder.decode("").intern(), latestSessionMessage);
            }
        }
        applyConfiguredBranding();
    }

    /**
     * Accepts either a list under one key or a single object under another, wrapping the single
     * object in a one-element array. When neither is present currentResultItems keeps its previous
     * value, and latestSessionMessage comes from the first item's message when that has text.
     */
    private void applyAocaiResults(JSONObject data) {
        JSONArray list = data.optJSONArray(StringDecoder.decode("").intern());
        downloadUrl = optText(data, StringDecoder.decode("").intern(), downloadUrl);
        String messageKey = StringDecoder.decode("").intern();
        if (list == null) {
            JSONObject result = data.optJSONObject(StringDecoder.decode("").intern());
            if (result != null) {
                JSONArray single = new JSONArray();
                single.put(result);
                currentResultItems = single;
                latestSessionMessage = optText(result, messageKey, latestSessionMessage);
            }
        } else {
            currentResultItems = list;
            if (list.length() > 0) {
                JSONObject first = list.optJSONObject(0);
                if (first != null) {
                    latestSessionMessage = optText(first, messageKey, latestSessionMessage);
                }
            }
        }
    }

    /**
     * Applies the general assistant home payload for the Aocai variant only. The first list entry
     * whose key equals the response's assistant key overrides title, unread, message, download URL
     * and switches; branding is reapplied on every path.
     */
    private void applyAssistantHome(JSONObject data) {
        if (!isAocaiVariant()) return;
        String titleKey = StringDecoder.decode("").intern();
        topTitle = optText(data, titleKey, topTitle);
        topOnlineText = optText(data, StringDecoder.decode("").intern(), topOnlineText);
        // botName falls back to the title just read, not to its previous value.
        botName = optText(data, StringDecoder.decode("").intern(), topTitle);
        botBadge = optText(data, StringDecoder.decode("").intern(), botBadge);
        if (conversation != null) {
            conversation.setIdentity(botName, botBadge);
        }
        searchPlaceholder = optText(data, StringDecoder.decode("").intern(), searchPlaceholder);
        String downloadUrlKey = StringDecoder.decode("").intern();
        downloadUrl = optText(data, downloadUrlKey, downloadUrl);
        String stoppedKey = StringDecoder.decode("").intern();
        assistantStopped = data.optBoolean(stoppedKey, assistantStopped);
        String mutedKey = StringDecoder.decode("").intern();
        assistantMuted = data.optBoolean(mutedKey, assistantMuted);
        // assistantKey briefly holds the response value so the loop can find its entry;
        // applyConfiguredBranding resets it to the configured key afterwards.
        String key = assistantKey = optText(data, StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        JSONArray assistants = data.optJSONArray(StringDecoder.decode("").intern());
        if (assistants == null) {
            applyConfiguredBranding();
            return;
        }
        for (int i = 0; i < assistants.length(); i++) {
            JSONObject item = assistants.optJSONObject(i);
            if (item == null || !key.equals(item.optString(StringDecoder.decode("").intern(), ""))) continue;
            topTitle = optText(item, titleKey, topTitle);
            botName = optText(item, titleKey, botName);
            // Keeps the larger of the current unread count and this entry's count.
            sessionUnreadCount = Math.max(sessionUnreadCount, item.optInt(StringDecoder.decode("").intern(), 0));
            latestSessionMessage = optText(item, StringDecoder.decode("").intern(), latestSessionMessage);
            downloadUrl = optText(item, downloadUrlKey, downloadUrl);
            assistantStopped = item.optBoolean(stoppedKey, assistantStopped);
            assistantMuted = item.optBoolean(mutedKey, assistantMuted);
            break;
        }
        applyConfiguredBranding();
    }

    /**
     * Sums unread counts over all sessions and fills latestSessionMessage when it is empty. A
     * missing list leaves both untouched; a present but empty list sets unread to 0.
     */
    private void applyAssistantSessions(JSONObject data) {
        JSONArray sessions = data.optJSONArray(StringDecoder.decode("").intern());
        if (sessions == null) return;
        int unread = 0;
        String latest = latestSessionMessage;
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session == null) continue;
            int fallbackUnread = session.optInt(StringDecoder.decode("").intern(), 0);
            // The primary count falls back to a second field, and negative counts add 0. Example:
            // counts 3, -2 and 4 give 7.
            unread += Math.max(0, session.optInt(StringDecoder.decode("").intern(), fallbackUnread));
            // Once some session yields text, later sessions do not replace it.
            if (TextUtils.isEmpty(latest)) {
                String fallbackText = session.optString(StringDecoder.decode("").intern(), "");
                latest = optText(session, StringDecoder.decode("").intern(), fallbackText);
            }
        }
        sessionUnreadCount = unread;
        latestSessionMessage = latest;
    }

    /**
     * Forces key, title and name back to the configured assistant; each apply method calls it last
     * so server values never change them.
     */
    private void applyConfiguredBranding() {
        assistantKey = configuredAssistantKey;
        topTitle = configuredAssistantName();
        botName = configuredAssistantName();
    }

    /**
     * Applies a formula payload, then, if the user tapped since the request started, restores the
     * earlier indices clamped to the new arrays. Example: previous category 5 with only 3 new
     * categories gives min(5, 2) = 2.
     */
    private void applyFormulaResponse(JSONObject payload, int requestGeneration) {
        int previousFormula = selectedFormulaCategoryIndex;
        int previousItem = selectedFormulaIndex;
        applyAocaiFormulas(payload);
        if (requestGeneration != formulaSelectionGeneration) {
            selectedFormulaCategoryIndex = Math.min(previousFormula, Math.max(0, formulaCategories.length - 1));
            selectedFormulaIndex = Math.min(previousItem, Math.max(0, formulaLabels.length - 1));
        }
    }

    /**
     * Yatai always uses its own logo; one other key uses a fixed avatar, and any other key the
     * caller's fallback.
     */
    private int assistantAvatarRes(int fallback) {
        if (isYataiVariant()) return R.drawable.im_assistant_yatai_logo;
        return StringDecoder.decode("").intern().equals(configuredAssistantKey) ? R.drawable.im_chat_assistant_gangcai : fallback;
    }

    /**
     * Gate for starting requests and for applying their responses: false after destruction, in
     * preview, or once the account's current user differs from selectionUserId.
     */
    private boolean assistantRequestCurrent() {
        return !destroyed && !qaPreview && GatYataiSelectionState.isCurrentUser(currentAccount, selectionUserId);
    }

    /**
     * Runs as the last step of rebuild, so the floating lock button is the topmost child.
     */
    private void attachGatLockButton() {
        if (root == null) return;
        gatLockButton = GatLockPasswordController.addFloatingLockButton(this, root, 42, 56);
    }

    /**
     * Static gallery page without a conversation; state 2 adds the expanded more bar and its menu,
     * every other state draws the bar with the gallery button selected.
     */
    private void buildAocaiGalleryPage(Context context, float scale) {
        buildNativeChrome(context);
        buildBotIdentity(context, scale);
        buildGallery(context, scale);
        if (currentMode == 2) {
            buildBottomMoreExpanded(context);
            buildMoreMenu(context);
        } else {
            buildBottomGallerySelected(context);
        }
    }

    /**
     * Static base for the top menu states; showClearConfirm swaps the bottom bar for its
     * clear-dialog look.
     */
    private void buildAocaiMenuBase(Context context, float scale, boolean showClearConfirm) {
        buildNativeChrome(context);
        buildBotIdentity(context, scale);
        if (showClearConfirm) {
            buildBottomClearConfirm(context);
        } else {
            buildBottomPlain(context);
        }
    }

    /**
     * Static home page: background, header, bot identity, search, result rows and three bottom
     * buttons. Tap areas are added after the slices so they sit above them.
     */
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
        // A wider tap area around the share slice opens the same top menu state 3.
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
        // In preview the search field is drawn as hint text only.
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

    /**
     * Fills the result panel: with no items, one status line; otherwise up to eight rows of a
     * title and an optional description.
     */
    private void buildAssistantResultItems(Context context, float scale) {
        if (currentResultItems == null || currentResultItems.length() == 0) {
            // Status order: loading text, then the error, then one of two fixed messages depending
            // on whether a search was entered. The color is red only when an error is set.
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
            // Example: row 3 starts at 1118 + 3 × 118 = 1472. A null item leaves its row empty
            // instead of moving later rows up.
            float top = 1118 + i * 118;
            String title = optText(item, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            String desc = optText(item, StringDecoder.decodeString("").intern(), "");
            addSafeMeasuredTextPx(context, StringDecoder.decodeString("").intern() + i, title, 128, top - 6, 760, 60, 14, 0xFF000000, AndroidUtilities.bold(), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
            if (!TextUtils.isEmpty(desc)) {
                addSafeMeasuredTextPx(context, StringDecoder.decodeString("").intern() + i, desc, 128, top + 40, 760, 54, 12, 0xFF666666, null, Gravity.LEFT | Gravity.CENTER_VERTICAL, scale);
            }
        }
    }

    /**
     * Avatar, name and badge for the static pages; the name comes from configuredAssistantName,
     * not from botName.
     */
    private void buildBotIdentity(Context context, float scale) {
        addSlicePx(context, assistantAvatarRes(R.drawable.im_aocai_v7_005_avatar), 43, 516, 205, 214, scale);
        addSlicePx(context, R.drawable.im_aocai_v7_006_name_bg, 271, 494, 217, 59, scale);
        addSlicePx(context, R.drawable.im_aocai_v7_004_robot_badge_bg, 493, 485, 81, 26, scale);
        addSlicePx(context, R.drawable.im_aocai_v7_007_chat_bubble, 268, 571, 355, 154, scale);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), configuredAssistantName(), 283, 498, 189, 46, 16, 0xFF000000, AndroidUtilities.bold(), scale);
        addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern(), botBadge, 498, 485, 72, 24, 8, 0xFFFFF8BD, AndroidUtilities.bold(), scale);
    }

    /**
     * Preview identity block with a chat bubble whose text comes from the first result item, or
     * latestSessionMessage, overridden by the loading text or the error.
     */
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
            // When the first item has a base text that differs from its display text, both are
            // joined with a fixed separator.
            display = base + StringDecoder.decodeString("").intern() + display;
        }
        if (!TextUtils.isEmpty(display)) {
            // The bubble grows with the measured text height
            float textWidth = 470 - 40;
            float textHeight = measureMultilineResultHeightPx(display, textWidth);
            // measureMultilineResultHeightPx never returns less than 118, so the bubble starts at
            // 154; e.g. a measured 128 gives 32 + 128 = 160.
            float bubbleHeight = Math.max(154, 32 + textHeight);
            addSlicePx(context, R.drawable.im_aocai_formula_s1_009, 268, 881, 470, bubbleHeight, 1);
            addMultilineResultTextPx(context, display, 268 + 18, 895, textWidth, textHeight);
        } else {
            addSlicePx(context, R.drawable.im_aocai_formula_s1_009, 268, 881, 470, 154, 1);
        }
    }

    /**
     * Bottom bar for the clear dialog state, with different backgrounds for the second and fourth
     * buttons; tap areas are the shared ones from addBottomHotzones.
     */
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
        // Yatai uses its own bar component; it is still pinned to the bottom with the same index.
        if (isYataiVariant()) {
            buildYataiBottom(context);
            anchorFormulaFooterViews(formulaRevision);
            return;
        }
        // Outside preview the bar is 36 source pixels higher and 222 tall, so it spans 2214 to
        // 2436 and starts exactly at the conversation bottom; preview keeps 2250 plus 186.
        float bottomNudge = qaPreview ? 0 : -36;
        addSlicePx(context, R.drawable.im_aocai_formula_s1_004, 0, 2250 + bottomNudge, 1125, qaPreview ? 186 : 222, 1);
        // Gallery is lit while the conversation shows it, more while in state 2, and history only
        // when neither is.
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
        // Gallery state is read again at tap time. With a conversation, opening the gallery does
        // not rebuild here; closing it, or having no conversation, does.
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
        // History toggles and closes the gallery so the drawer is not covered.
        addHotzonePx(context, 435, 2295 + bottomNudge, 293, 107, v -> {
            historySelected = !historySelected;
            formulaSelectorExpanded = false;
            currentMode = 6;
            if (conversation != null) {
                conversation.closeGallery();
            }
            rebuild(context);
        });
        // formulaActive was captured when the bar was built, so each tap flips between the more
        // menu state 2 and state 6.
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


    /**
     * Same number as MODE_QA_NORMAL; used by the favorite hint and clear dialog handlers.
     */
    private static final int MODE_DEFAULT = 0;


    /**
     * MODE_EXECUTE_FORMULA_EXPANDED is 3 like MODE_QA_TOP_MENU, and MODE_BUY_FORMULA_EXPANDED is 6
     * like MODE_QA_FORMULA, so setting either opens or leaves the top menu.
     */
    private static final int MODE_EXECUTE_FORMULA_EXPANDED = 3;
    private static final int MODE_BUY_FORMULA_EXPANDED = 6;

    /**
     * Bottom bar drawn while the more menu is open: the fourth button lit, pointers above the
     * second and fourth buttons, and the arrow pointing up.
     */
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

    /**
     * Bottom bar with the gallery button lit and its pointer, used for every static gallery state
     * except 2.
     */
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

    /**
     * Bottom bar with no button lit, used under the top menu.
     */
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

    /**
     * Hint bubble over the dimmed gallery in state 1; tapping it returns to state 0.
     */
    private void buildFavoriteHint(Context context) {
        addSlicePx(context, R.drawable.im_aocai_004_favorite_hint_panel, 280f, 1039f, 163f, 90f, 1f);
        addSlicePx(context, R.drawable.im_aocai_003_favorite_hint_label_bg, 295f, 1048f, 125f, 63f, 1f);
        addTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 295f, 1048f, 125f, 63f, 15f, Color.BLACK, true, Gravity.CENTER, 1f);
        addHotzonePx(context, 280f, 1039f, 163f, 90f, v -> {
            currentMode = MODE_DEFAULT;
            rebuild(context);
        });
    }

    /**
     * Clear confirmation over the top menu. Its tap areas are added after the menu's, so they take
     * the taps where the two overlap.
     */
    private void buildClearConfirmDialog(Context context) {
        addSlicePx(context, R.drawable.im_aocai_047_clear_confirm_panel, 144f, 963f, 837f, 363f, 1f);
        addSlicePx(context, R.drawable.im_aocai_044_clear_confirm_title_bg, 207f, 1009f, 712f, 138f, 1f);
        addSlicePx(context, R.drawable.im_aocai_045_clear_confirm_cancel_bg, 251f, 1175f, 270f, 111f, 1f);
        addSlicePx(context, R.drawable.im_aocai_046_clear_confirm_ok_bg, 597f, 1175f, 270f, 111f, 1f);
        addTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 207f, 1009f, 712f, 138f, 16f, Color.BLACK, true, Gravity.CENTER, 1f);
        addTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 251f, 1175f, 270f, 111f, 20f, Color.BLACK, true, Gravity.CENTER, 1f);
        addTextPx(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 597f, 1175f, 270f, 111f, 20f, Color.WHITE, true, Gravity.CENTER, 1f);
        // Cancel returns to the top menu state 3 instead of closing everything.
        addHotzonePx(context, 251f, 1175f, 270f, 111f, v -> {
            currentMode = MODE_EXECUTE_FORMULA_EXPANDED;
            rebuild(context);
        });
        // Confirm drops to state 0 and submits the fixed filter before rebuilding, so the page is
        // redrawn with results marked as loading.
        addHotzonePx(context, 597f, 1175f, 270f, 111f, v -> {
            currentMode = MODE_DEFAULT;
            submitAocaiFilter(StringDecoder._se_v1("").intern());
            rebuild(context);
        });
    }

    /**
     * Header used outside preview: a white band, back and more actions, avatar, retention period
     * badge, title and online text. Offsets differ for the three variants.
     */
    private void buildCurrentFormulaHeader(Context context) {
        boolean isGangcai = StringDecoder._se_v1("").intern().equals(configuredAssistantKey);
        boolean isYataiHeader = isYataiVariant();
        float headerTop = isYataiHeader ? 167f : (isGangcai ? 168f : 170f);
        float headerBottom = isYataiHeader ? 330f : (isGangcai ? 331f : 339f);
        addRectPx(context, root, 0f, headerTop, 1125f, headerBottom - headerTop, Color.WHITE, 0f, 0, 0f);

        addSlicePx(context, R.drawable.im_assistant_header_back_202609, isGangcai || isYataiHeader ? 46f : 36f, isGangcai || isYataiHeader ? 217f : 221f, 60f, 69f, 1f)
                .setContentDescription(StringDecoder._se_v1("").intern());
        // The back area covers the left 132 source pixels of the whole band, more than the arrow
        // slice.
        addHotzonePx(context, 0f, headerTop, 132f, headerBottom - headerTop, v -> finishAssistantOrCancelSelection())
                .setContentDescription(StringDecoder._se_v1("").intern());

        addSlicePx(context, R.drawable.im_assistant_header_more_202609, isGangcai || isYataiHeader ? 971f : 981f, isGangcai || isYataiHeader ? 243f : 247f, 85f, 34f, 1f)
                .setContentDescription(isYataiHeader ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        // For Yatai the more action toggles between the top popup state 3 and state 6 and closes
        // the selector and retention menu; other variants open the background settings screen.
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
        // The avatar is scaled around its center by the chat font scale. Example: width 118 at
        // scale 1.2 becomes 141.6, and x moves left by 11.8.
        addSlicePx(context, avatarRes, avatarX + avatarWidth * (1f - avatarScale) / 2f, avatarY + avatarHeight * (1f - avatarScale) / 2f, avatarWidth * avatarScale, avatarHeight * avatarScale, 1f);

        float periodX = isGangcai ? 200f : (isYataiHeader ? 254f : 248f);
        float periodY = isGangcai ? 248f : (isYataiHeader ? 245f : 257f);
        float periodWidth = isYataiHeader ? 56f : 62f;
        float periodHeight = isYataiHeader ? 55f : 60f;
        addSlicePx(context, R.drawable.im_assistant_header_period_202609, periodX, periodY, periodWidth, periodHeight, 1f)
                .setContentDescription(StringDecoder._se_v1("").intern());
        // Each of the three preset values that buildRetentionMenu offers (604800, 2592000 and
        // 7776000 seconds) has its own label, any other positive value a generic one, and 0 or -1
        // none.
        String periodLabel = retentionSeconds == 604800L ? StringDecoder._se_v1("").intern()
                : retentionSeconds == 2_592_000L ? StringDecoder._se_v1("").intern()
                : retentionSeconds == 7_776_000L ? StringDecoder._se_v1("").intern()
                : retentionSeconds > 0 ? StringDecoder._se_v1("").intern() : "";
        if (!periodLabel.isEmpty()) {
            addHeaderText(context, StringDecoder._se_v1("").intern(), periodLabel, periodX + 12f, periodY + 15f, periodWidth - 26f, 29f, 5.5f, Color.BLACK, Gravity.CENTER);
        }
        // The tap area is a 108 by 104 box starting 22 source pixels above and left of the badge,
        // larger than the badge itself.
        android.view.View periodAction = addHotzonePx(context, periodX - 22f, periodY - 22f, 108f, 104f, v -> openRetentionMenu());
        periodAction.setTag(StringDecoder._se_v1("").intern());
        periodAction.setContentDescription(StringDecoder._se_v1("").intern());

        addHeaderText(context, StringDecoder._se_v1("").intern(), topTitle, isGangcai ? 274f : (isYataiHeader ? 316f : 318f), isGangcai ? 216f : (isYataiHeader ? 203f : 201f), 330f, 60f, isGangcai ? 16.5f : (isYataiHeader ? 15.67f : 16f), Color.BLACK, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addHeaderText(context, StringDecoder._se_v1("").intern(), topOnlineText, isGangcai ? 302f : (isYataiHeader ? 343f : 341f), isGangcai ? 285f : (isYataiHeader ? 268f : 273f), 330f, 40f, 10f, 0xff0f8300, Gravity.CENTER_VERTICAL | Gravity.LEFT);
    }

    /**
     * Outside preview the live header is used. Preview draws a static one whose more button and
     * area open state 3.
     */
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

    /**
     * Conversation page, built in layering order: background, header, tab strip, conversation,
     * gallery host, history drawer, selector mask and card, then the footer. Later views sit above
     * and take taps first.
     */
    private void buildFormulaPage(Context context) {
        if (!qaPreview) {
            float albumInputBottom = getAssistantConversationTopSourcePx();
            View bg = GatChatAppearanceSettings.createBackgroundView(context, currentAccount, Color.WHITE);
            addFormulaContentView(bg, 0, albumInputBottom, 1125f);
            // Recorded so onResume can tell whether the background changed since this build.
            appliedAppearanceRevision = GatChatAppearanceSettings.getRevision(currentAccount);
        }
        buildFormulaChrome(context);
        buildFormulaStrip(context);
        if (qaPreview) {
            buildBotIdentityFormula(context);
        } else if (conversation != null) {
            float albumInputBottom = getAssistantConversationTopSourcePx();
            addFormulaContentView(conversation, 0, albumInputBottom, 1125f);
            // INVISIBLE keeps the conversation's layout while the history drawer covers the same
            // area.
            conversation.setVisibility(historySelected ? View.INVISIBLE : View.VISIBLE);
            if (!isYataiVariant()) {
                // The backdrop exists only while the gallery shows; it takes taps over the
                // conversation area and closes the gallery.
                if (conversation.isGalleryVisible()) {
                    View galleryBackdrop = new View(context);
                    galleryBackdrop.setOnClickListener(view -> conversation.closeGallery());
                    addFormulaContentView(galleryBackdrop, 0, albumInputBottom, 1125f);
                }
                // A new gallery host is created and handed to the conversation on each rebuild,
                // because removeAllViews dropped the previous one.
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
                // showHistory receives a callback that clears historySelected and rebuilds, so the
                // drawer can close itself.
                conversation.showHistory(drawer, () -> {
                    historySelected = false;
                    rebuild(context);
                });
            }
        }
        // The mask is added before the selector, so taps outside the card close it while the
        // card's own views stay above.
        if (formulaSelectorExpanded || (qaPreview && currentMode == 6)) {
            // Preview starts the mask at 464 instead of the conversation top.
            float maskTop = qaPreview ? 464f : getAssistantConversationTopSourcePx();
            addHotzonePx(context, 0, maskTop, 1125f, 1820f, view -> {
                formulaSelectorExpanded = false;
                rebuild(context);
            });
            buildFormulaSelector(context);
        }
        buildBottomFormula(context);
    }

    /**
     * Formula card under the selected tab. States in order: saving or loading text, a retry area
     * when no formula response has succeeded, an empty message, a scroll list for more than three
     * formulas, or up to three fixed buttons.
     */
    private void buildFormulaSelector(Context context) {
        float[] exactStarts = qaPreview
            ? new float[] {62, 179, 298, 417, 532, 651, 772, 882, 1001}
            : currentFormulaTabLefts();
        // Vertical offset so the selector card follows the current conversation top.
        float alignmentShiftY = qaPreview ? 0 : getAssistantConversationTopSourcePx() - 448f;
        int selectedIndex = selectedFormulaCategoryIndex;
        // The card starts 38 source pixels left of the tab, clamped to 24..947. Example: tab 1003
        // gives 965, clamped to 947; an index outside the array gives 24.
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
            // Content height is 14 plus 75 per formula; five formulas give 389 source pixels, more
            // than the 252-high card, so the list scrolls.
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
            // Scrolling is posted so it runs after layout; it leaves the selected row third from
            // the top. Example: index 5 scrolls 3 × 75 = 225 source pixels.
            scrollView.post(() -> scrollView.scrollTo(0, AndroidUtilities.dp(dpSourceY(Math.max(0, selectedFormulaIndex - 2) * 75))));
            return;
        }
        int[] buttonBg = new int[] {R.drawable.im_aocai_formula_s1_026, R.drawable.im_aocai_formula_s1_027, R.drawable.im_aocai_formula_s1_028};
        // localLeft and localTop place the 125 by 69 slice and tap box; localRight and localBottom
        // are the label box origin, about 21 right and 19 down from it.
        float[] localLeft = new float[] {cardLeft + 10, cardLeft + 12, cardLeft + 13};
        float[] localTop = new float[] {478, 553, 628};
        float[] localRight = new float[] {cardLeft + 31, cardLeft + 33, cardLeft + 34};
        float[] localBottom = new float[] {497, 572, 647};
        int count = Math.min(formulaLabels.length, 3);
        for (int i = 0; i < count; i++) {
            addFormulaButtonPx(context, buttonBg[Math.min(i, 2)], formulaLabels[i], localLeft[i], alignmentShiftY + localTop[i], localRight[i], alignmentShiftY + localBottom[i], i);
        }
    }

    /**
     * Category tabs under the header. Preview uses fixed positions and highlights the selected
     * tab; otherwise a strip fills from the header bottom to the conversation top, and a tab is
     * highlighted only while its selector is open.
     */
    private void buildFormulaStrip(Context context) {
        if (qaPreview) {
            addSlicePx(context, R.drawable.im_aocai_formula_s1_015, 0, 331, 1125f, 117, 1f);
            float[] tabLefts = new float[] {62, 179, 298, 417, 532, 651, 772, 882, 1001};
            int count = Math.min(formulaCategories.length, 9);
            for (int i = 0; i < count; i++) {
                addFormulaTabPx(context, formulaTabLabel(formulaCategories[i]), tabLefts[i], 341f, i == selectedFormulaCategoryIndex, i);
            }
            int prevIndex = selectedFormulaCategoryIndex;
            // Out-of-range indices place the preview indicator at 85.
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
            // Clamped so the indicator stays on a tab when the index is out of range.
            int selectedIndex = Math.max(0, Math.min(selectedFormulaCategoryIndex, tabLefts.length - 1));
            // The indicator sits 4 source pixels above the conversation top, 23 right of the tab's
            // left edge, pointing at the card below.
            addSlicePx(context, R.drawable.im_aocai_formula_s1_029, tabLefts[selectedIndex] + 23, getAssistantConversationTopSourcePx() - 4f, 21, 18, 1f);
        }
    }

    /**
     * Static gallery panel: search, favorite button, a 3 by 2 grid and result titles. alpha dims
     * everything when a menu or hint is drawn over it.
     */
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
        // Both the folder icon and the larger area around it switch to state 1 and load the fixed
        // favorite filter before the rebuild.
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

    /**
     * Fixed full-page picture of the gallery with the more menu open, at full opacity. Its search
     * is static text and its menu rows have no tap areas; only the header, favorite and bottom
     * buttons respond.
     */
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

        // Cell origins for the 3 by 2 grid, so at most six results show.
        float[] itemX = {115, 430, 736, 115, 430, 736};
        float[] itemY = {1094, 1094, 1094, 1187, 1187, 1187};
        int max = Math.min(currentResultItems.length(), 6);
        for (int i = 0; i < max; i++) {
            JSONObject item = currentResultItems.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Example: a title-less item at index 4 shows the fixed prefix followed by 5.
            String fallback = new StringBuilder(StringDecoder.decodeString("").intern()).append(i + 1).toString();
            final String title = optText(item, StringDecoder.decodeString("").intern(), fallback);
            final String desc = optText(item, StringDecoder.decodeString("").intern(), "");
            addCenteredGlyphTextPx(context, StringDecoder.decodeString("").intern() + i, title, itemX[i] + 12, itemY[i] + 8,
                    232, 58, 11, 0xFF000000, AndroidUtilities.bold(), p);
            // The dimmed gallery drawn under the hint or top menu (alpha 0.38) gets no tap areas,
            // and neither does preview.
            if (!qaPreview && p >= 0.99f) {
                addHotzonePx(context, itemX[i], itemY[i], 256, 75, v -> showModal(title, desc));
            }
        }
    }

    /**
     * More menu over the footer: three rows, each with a fixed label and filter. A tap marks the
     * row, leaves history, sets state 2 and submits the filter; the menu is then pinned to the
     * bottom with the footer.
     */
    private void buildMoreMenu(Context context) {
        final int preMenuChildCount = root.getChildCount();
        // Outside preview the menu moves up 36 source pixels, like the bottom bar.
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

    /**
     * Page background, navigation bar, back and more actions, and header texts for the static
     * pages; more opens state 3.
     */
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

    /**
     * Design pixels per dp at scale 1: the 1125-wide canvas becomes 375 dp.
     */
    private static final float SOURCE_DP = 3.0F;

    /**
     * Name for each of the three variants.
     */
    private String configuredAssistantName() {
        if (isYataiVariant()) return He4c3443d._se_v1("").intern();
        return He4c3443d._se_v1("").intern().equals(configuredAssistantKey) ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
    }

    /**
     * Game key sent with a formula: a fixed key for Yatai, else the configured key.
     */
    private String currentGameKey() {
        return isYataiVariant() ? He4c3443d._se_v1("").intern() : configuredAssistantKey;
    }

    private boolean isYataiVariant() {
        return He4c3443d._se_v1("").intern().equals(configuredAssistantKey);
    }

    private boolean isAocaiVariant() {
        return He4c3443d._se_v1("").intern().equals(configuredAssistantKey);
    }

    /**
     * Variants served by the managed repository calls; loadAocaiResults and submitAocaiFilter
     * return at once for any other.
     */
    private boolean isManagedVariant() {
        return isAocaiVariant() || He4c3443d._se_v1("").intern().equals(configuredAssistantKey);
    }

    /**
     * True only in a preview started in state 2 while it is still in state 2.
     */
    private boolean isGalleryMoreHandoffV8Mode() {
        return initialModeForQa == 2 && currentMode == 2;
    }

    /**
     * Returns false and does nothing when no menu is open; otherwise drops to state 0 and rebuilds
     * if there is a view to rebuild.
     */
    private boolean dismissMenuOverlay(Context context) {
        if (!isMenuOverlayMode()) return false;
        currentMode = 0;
        if (context != null && root != null) rebuild(context);
        return true;
    }

    /**
     * State 2 counts as a menu only with a conversation; without one it is the gallery page's own
     * expanded state.
     */
    private boolean isMenuOverlayMode() {
        return currentMode == 3 || currentMode == 4 || currentMode == 7 || currentMode == 8 || (conversation != null && currentMode == 2);
    }

    /**
     * Back first ends message selection when active; only otherwise does the fragment close.
     */
    private void finishAssistantOrCancelSelection() {
        if (conversation != null && conversation.isSelectingMessages()) conversation.cancelMessageSelection();
        else finishFragment();
    }

    // Inserts the separator between the two characters of a two-character label.
    private String formulaTabLabel(String label) {
        if (!TextUtils.isEmpty(label)) {
            String separator = He4c3443d._se_v1("").intern();
            // Labels already containing the separator, or not exactly two characters long, are
            // returned unchanged; "AB" becomes "A", separator, "B".
            if (!label.contains(separator) && label.length() == 2) {
                label = label.substring(0, 1) + separator + label.substring(1);
            }
        }
        return label;
    }

    /**
     * Left edge of each of the nine tabs for the current variant; a new array is returned on every
     * call.
     */
    private float[] currentFormulaTabLefts() {
        if (isYataiVariant()) {
            return new float[]{64f, 180f, 302f, 420f, 535f, 652f, 775f, 883f, 1003f};
        }
        if (He4c3443d._se_v1("").intern().equals(configuredAssistantKey)) {
            return new float[]{62f, 179f, 301f, 419f, 534f, 651f, 774f, 882f, 1002f};
        }
        return new float[]{59f, 172f, 295f, 416f, 533f, 654f, 779f, 891f, 1012f};
    }

    /**
     * Example: with scaleFactor 1.104, 1125 / 3 × 1.104 = 414 dp, the full width of a 414 dp
     * screen.
     */
    private float dpSourceX(float value) {
        return value / SOURCE_DP * scaleFactor;
    }

    /**
     * Same conversion, but uses heightScaleFactor while useFullHeightCanvasScale is set, so the
     * static pages fill the screen height.
     */
    private float dpSourceY(float value) {
        return value / SOURCE_DP * (useFullHeightCanvasScale ? heightScaleFactor : scaleFactor);
    }

    /**
     * Radii and stroke widths scale with width.
     */
    private float dpSource(float value) {
        return dpSourceX(value);
    }

    /**
     * Top menu with four rows: stop switch, mute switch, clear (opens state 4) and tip. radioMode
     * is the clear dialog state; it moves the mute switch and flips the clear arrow downward.
     * Yatai draws its own popup instead.
     */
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
        // Each switch sends its flipped value with the other unchanged; saveAocaiAssistantSettings
        // applies them before the server answers.
        addHotzonePx(context, 598f, 380f, 459f, 105f, v -> saveAocaiAssistantSettings(context, !assistantStopped, assistantMuted));
        addHotzonePx(context, 598f, 492f, 459f, 105f, v -> saveAocaiAssistantSettings(context, assistantStopped, !assistantMuted));
        addHotzonePx(context, 598f, 604f, 459f, 105f, v -> {
            currentMode = 4;
            rebuild(context);
        });
        addHotzonePx(context, 598f, 724f, 459f, 105f, v -> {
            currentMode = 0;
            rebuild(context);
            // The modal opens after the rebuild, over the page that no longer shows the menu.
            showModal(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
        });
    }

    /**
     * Yatai popups. State 7 lists games from yataiGames and opens the chosen one; other states
     * show a two-item menu whose items either toggle history or send a fixed method as a message,
     * then return to state 6.
     */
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
                // Entries with one fixed code are left out of the list.
                if (He4c3443d._se_v1("").intern().equals(code)) {
                    continue;
                }
                games.add(game.optString(He4c3443d._se_v1("").intern()));
                final int gameId = game.optInt(He4c3443d._se_v1("").intern(), 0);
                actions.add(() -> {
                    // The action checks the user again at tap time, because the popup may outlive
                    // an account switch.
                    if (!GatYataiSelectionState.isCurrentUser(currentAccount, selectionUserId)) {
                        return;
                    }
                    presentFragment(GatYataiAssistantActivity.forGame(gameId), true);
                });
            }
            // With no games the single item shows loading or an empty label and retries the home
            // request.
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

    /**
     * Yatai bottom bar with three buttons. The first and third toggle their popup states against
     * 6; the middle one toggles auto sending in the conversation and shows its current state.
     */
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
        // Placed from 2207 to the canvas bottom, the same line that addMenuDismissOverlay stops at
        // for Yatai.
        addViewPx(root, bar, 0f, 2207f, 1125f, 229f);
    }

    /**
     * Retention picker: a dimmed scrim below the header that closes the picker on tap, and a white
     * panel of five rows, each 144 source pixels high, starting at 339.
     */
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
        // Clickable so taps between rows land on the panel and not on the scrim behind it.
        panel.setClickable(true);
        panel.setTag(He4c3443d._se_v1("").intern());
        String[] labels = new String[]{
                He4c3443d._se_v1("").intern(),
                He4c3443d._se_v1("").intern(),
                He4c3443d._se_v1("").intern(),
                He4c3443d._se_v1("").intern(),
                He4c3443d._se_v1("").intern()
        };
        // Three presets, -1 for the custom row and 0 for the last row, matched by index to labels.
        long[] values = new long[]{604_800L, 2_592_000L, 7_776_000L, -1L, 0L};
        for (int i = 0; i < labels.length; i++) {
            final long seconds = values[i];
            // Example: row 2 starts at 339 + 2 × 144 = 627.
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
                // The custom row's negative value opens the unit picker; 0 and the presets are
                // saved directly.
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

    /**
     * Aliases tested by rebuild. MODE_SEARCH is 3 like MODE_QA_TOP_MENU, and
     * MODE_ASSISTANT_RETENTION is 6 like MODE_QA_FORMULA, so the retention state and the formula
     * page are the same number.
     */
    private static final int MODE_TOUTIAO = 0;
    private static final int MODE_CHECKED = 1;
    private static final int MODE_MENU = 2;
    private static final int MODE_SEARCH = 3;
    private static final int MODE_CLEAR = 4;
    private static final int MODE_YATAI_TOP = 7;
    private static final int MODE_YATAI_DOWNLOAD = 8;
    private static final int MODE_ASSISTANT_RETENTION = 6;

    /**
     * Loads formulas for the managed and Yatai variants, only with a conversation or in state 6
     * and not while one is pending. The formula generation is captured first so
     * applyFormulaResponse can tell whether the user tapped meanwhile.
     */
    private void loadAocaiFormulaProtocol(Context context) {
        if ((isManagedVariant() || isYataiVariant()) && assistantRequestCurrent()
                && (conversation != null || currentMode == MODE_ASSISTANT_RETENTION) && !formulaLoading) {
            formulaLoading = true;
            int formulaGeneration = formulaSelectionGeneration;
            GatProtocolRepository.BizRawCallback callback = (success, errorMessage, data) -> {
                if (!assistantRequestCurrent()) return;
                formulaLoading = false;
                if (success && data != null) {
                    formulaReady = true;
                    applyFormulaResponse(data, formulaGeneration);
                    if (root != null) rebuild(context);
                } else if (!TextUtils.isEmpty(errorMessage)) {
                    String message = GatUserMessage.forDisplay(errorMessage, StringDecoder.decodeString("").intern());
                    showModal(StringDecoder.decodeString("").intern(), message);
                    if (root != null) rebuild(context);
                }
            };
            if (isYataiVariant()) {
                protocolRepository.getYataiPlayState(StringDecoder.decodeString("").intern(), 0, callback);
            } else {
                protocolRepository.getManagedAssistantFormulas(configuredAssistantKey, callback);
            }
        }
    }

    /**
     * Loads home data for the managed or Yatai variant, once at a time. On success the Yatai idle
     * reset time and game list are updated before the rebuild.
     */
    private void loadAocaiProtocol(Context context) {
        if ((isManagedVariant() || isYataiVariant()) && assistantRequestCurrent() && !aocaiLoading) {
            aocaiLoading = true;
            GatProtocolRepository.BizRawCallback callback = (success, errorMessage, data) -> {
                if (!assistantRequestCurrent()) return;
                aocaiLoading = false;
                if (success && data != null) {
                    if (isYataiVariant()) {
                        // 14400 is used when the response lacks the value.
                        long retention = data.optLong(StringDecoder._se_v1("").intern(), 14400L);
                        GatYataiSelectionState.updateIdleResetSeconds(currentAccount, selectionUserId, retention);
                    }
                    applyAocaiHome(data);
                    if (isYataiVariant() && data.optJSONArray(StringDecoder._se_v1("").intern()) != null) {
                        yataiGames = data.optJSONArray(StringDecoder._se_v1("").intern());
                    }
                    if (root != null) rebuild(context);
                } else if (!TextUtils.isEmpty(errorMessage)) {
                    showModal("",
                            GatUserMessage.forDisplay(errorMessage, ""));
                }
            };
            if (isYataiVariant()) {
                protocolRepository.getYataiAssistantHome(callback);
            } else {
                protocolRepository.getManagedAssistantHome(configuredAssistantKey, callback);
            }
        }
    }

    private void loadAocaiResults(String filterType, String sortType) {
        // Uses the stored searchQuery as the query.
        loadAocaiResults(filterType, searchQuery, sortType);
    }

    /**
     * Starts a result load of up to 20 items for the filter, query and sort. Only the newest
     * call's response is applied.
     */
    private void loadAocaiResults(String filterType, String query, String sortType) {
        if (!isManagedVariant() || !assistantRequestCurrent()) return;
        int generation = ++resultRequestGeneration;
        // An empty filter falls back to a fixed default, so this path never leaves
        // currentPanelFilter empty.
        currentPanelFilter = TextUtils.isEmpty(filterType)
                ? StringDecoder.decodeString("").intern()
                : filterType;
        resultsLoading = true;
        resultsError = "";
        // Clearing items before the immediate rebuild shows the loading text instead of stale
        // rows.
        currentResultItems = null;
        if (root != null) rebuild(root.getContext());
        protocolRepository.getManagedAssistantResults(configuredAssistantKey, currentPanelFilter, query,
                sortType, 20, (success, errorMessage, data) -> {
                    // Responses from superseded requests are ignored.
                    if (!assistantRequestCurrent() || generation != resultRequestGeneration) return;
                    resultsLoading = false;
                    if (success && data != null) {
                        applyAocaiResults(data);
                        if (root != null) rebuild(root.getContext());
                    } else {
                        // A failure without a message gets a fixed error text, so the panel never
                        // stays blank after a failure.
                        resultsError = TextUtils.isEmpty(errorMessage)
                                ? StringDecoder.decodeString("").intern() : errorMessage;
                        if (root != null) rebuild(root.getContext());
                    }
                });
    }

    /**
     * Requests the general assistant home for the Aocai variant and the session list of up to 20
     * for every variant, using assistantKey at call time. Session failures are ignored silently.
     */
    private void loadAssistantProtocol(Context context) {
        if (!assistantRequestCurrent()) return;
        if (assistantLoading) return;
        if (isAocaiVariant()) {
            assistantLoading = true;
            protocolRepository.getAssistantHome((success, errorMessage, data) -> {
                if (!assistantRequestCurrent()) return;
                assistantLoading = false;
                if (success && data != null) {
                    applyAssistantHome(data);
                    if (root != null) rebuild(context);
                } else if (!TextUtils.isEmpty(errorMessage)) {
                    String message = GatUserMessage.forDisplay(errorMessage,
                            StringDecoder.decodeString("").intern());
                    showModal(StringDecoder.decodeString("").intern(), message);
                }
            });
        }
        protocolRepository.getAssistantSessions(assistantKey,
                "", 20, (success, errorMessage, data) -> {
            if (!assistantRequestCurrent()) return;
            if (success && data != null) {
                applyAssistantSessions(data);
                if (root != null) rebuild(context);
            }
        });
    }

    /**
     * Reads the stored retention. showError is true only when the user opened the picker, so
     * background reads from createView and onResume fail silently.
     */
    private void loadAssistantRetention(boolean showError) {
        if (!assistantRequestCurrent() || retentionLoading || retentionSaving) return;
        int generation = ++retentionRequestGeneration;
        retentionLoading = true;
        protocolRepository.getAssistantRetention(configuredAssistantKey, (success, errorMessage, data) -> {
            if (!assistantRequestCurrent() || generation != retentionRequestGeneration) return;
            retentionLoading = false;
            long seconds = data == null ? -1L : data.optLong(StringDecoder.decodeString("").intern(), -1L);
            // The value is accepted only for the configured key and when non-negative; a missing
            // value reads as -1 and is rejected.
            if (success && data != null && configuredAssistantKey.equals(data.optString(
                    StringDecoder.decodeString("").intern())) && seconds >= 0L) {
                retentionSeconds = seconds;
                if (root != null) rebuild(root.getContext());
            } else if (showError) {
                String message = TextUtils.isEmpty(errorMessage)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(errorMessage, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), message);
            }
        });
    }

    /**
     * Measures wrapped text the way addMultilineResultTextPx draws it and returns the height in
     * source pixels. Example: scale 1 and density 3 with a 120-pixel layout gives 40 dp, then 40 ×
     * 3 + 8 = 128; anything below 118 returns 118.
     */
    private float measureMultilineResultHeightPx(String text, float widthPx) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(AndroidUtilities.dp(11f * scaleFactor));
        int width = Math.max(1, AndroidUtilities.dp(dpSourceX(widthPx)));
        StaticLayout layout = new StaticLayout(sanitizeDisplayText(text), paint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.05f, 0f, false);
        // Dividing by density and scaleFactor gives dp at scale 1; the scale is floored at 0.01 to
        // avoid dividing by zero.
        float measured = layout.getHeight() / AndroidUtilities.density / Math.max(0.01f, scaleFactor);
        return Math.max(118f, measured * 3f + 8f);
    }

    private int normalizeMode(int value) {
        // State 5 is drawn as state 0; every other value passes through.
        return value == 5 ? MODE_TOUTIAO : value;
    }

    /**
     * Trims the URL and opens it in the browser only when it starts with one of two accepted
     * prefixes; an empty or other URL shows a modal instead.
     */
    private void openDownloadUrl(String url) {
        String normalized = url == null ? "" : url.trim();
        boolean empty = TextUtils.isEmpty(normalized);
        String title = StringDecoder.decodeString("").intern();
        if (empty) {
            showModal(title,
                    StringDecoder.decodeString("").intern());
            return;
        }
        if (!normalized.startsWith(StringDecoder.decodeString("").intern())
                && !normalized.startsWith(StringDecoder.decodeString("").intern())) {
            showModal(title,
                    StringDecoder.decodeString("").intern());
            return;
        }
        Activity activity = getParentActivity();
        if (activity != null) Browser.openUrl(activity, normalized);
    }

    /**
     * Opens the picker and rebuilds first so it shows at once, then reads the current value with
     * errors shown; the later response rebuilds again to mark the stored period.
     */
    private void openRetentionMenu() {
        if (!assistantRequestCurrent() || retentionSaving || root == null) return;
        retentionMenuOpen = true;
        formulaSelectorExpanded = false;
        currentMode = MODE_ASSISTANT_RETENTION;
        rebuild(root.getContext());
        loadAssistantRetention(true);
    }

    /**
     * Treats a missing key and an empty value alike, returning the fallback. Example: a value of
     * "" gives the fallback, "x" gives "x".
     */
    private String optText(JSONObject object, String key, String fallback) {
        if (object == null) return fallback;
        String value = object.optString(key, "");
        return !TextUtils.isEmpty(value) ? value : fallback;
    }

    /**
     * Redraws the whole screen from the state fields. With a conversation: the formula page, then
     * any menu for the state, the retention picker and the lock button. Without one: a static page
     * for the state, dimmed under the hint and the top menu.
     */
    private void rebuild(Context context) {
        if (root == null) return;
        // Height scaling applies only to static pages; the conversation page and state 6 use width
        // scale in both directions, and their stretched views absorb the leftover height.
        useFullHeightCanvasScale = conversation == null && currentMode != MODE_ASSISTANT_RETENTION;
        root.removeAllViews();
        // The previous lock button went with removeAllViews; attachGatLockButton makes a new one.
        gatLockButton = null;
        if (conversation != null) {
            buildFormulaPage(context);
            if (currentMode == MODE_MENU) {
                addMenuDismissOverlay(context);
                buildMoreMenu(context);
            } else if (currentMode == MODE_SEARCH || currentMode == MODE_CLEAR) {
                addRectPx(context, root, 0f, 0f, 1125f, 2436f, 0x55000000, 0f, 0, 0f);
                addMenuDismissOverlay(context);
                buildTopMenu(context, currentMode == MODE_CLEAR);
                if (currentMode == MODE_CLEAR) buildClearConfirmDialog(context);
            } else if (currentMode == MODE_YATAI_TOP || currentMode == MODE_YATAI_DOWNLOAD) {
                addMenuDismissOverlay(context);
                buildYataiPopup(context);
            }
            // Drawn after any menu, so it covers them.
            if (retentionMenuOpen) buildRetentionMenu(context);
            attachGatLockButton();
            return;
        }
        // The base page is drawn at 0.38 opacity under the hint, the top menu and the clear
        // dialog.
        float dim = currentMode == MODE_CHECKED || currentMode == MODE_SEARCH || currentMode == MODE_CLEAR ? 0.38f : 1f;
        // Without a conversation, state 6 still draws the formula page, as in a preview of that
        // state.
        if (currentMode == MODE_ASSISTANT_RETENTION) {
            buildFormulaPage(context);
            attachGatLockButton();
            return;
        }
        if (currentMode == MODE_SEARCH) {
            buildAocaiMenuBase(context, dim, false);
            addMenuDismissOverlay(context);
            buildTopMenu(context, false);
        } else if (currentMode == MODE_CLEAR) {
            buildAocaiMenuBase(context, dim, true);
            addMenuDismissOverlay(context);
            buildTopMenu(context, true);
            buildClearConfirmDialog(context);
        } else {
            buildAocaiGalleryPage(context, dim);
            if (currentMode == MODE_CHECKED) buildFavoriteHint(context);
        }
        attachGatLockButton();
    }

    /**
     * Null becomes empty. The emoji variation selector U+FE0F and zero-width joiner U+200D become
     * spaces, matches of a fixed pattern are removed, and the result is trimmed.
     */
    private String sanitizeDisplayText(String value) {
        if (value == null) return "";
        return value.replace('\uFE0F', ' ')
                .replace('\u200D', ' ')
                .replaceAll(StringDecoder.decodeString("").intern(), "")
                .trim();
    }

    /**
     * Applies the switch values locally and rebuilds before the server answers; on failure the
     * previous values come back and the message is shown.
     */
    private void saveAocaiAssistantSettings(Context context, boolean nextStopped, boolean nextMuted) {
        // assistantRequestCurrent is false in preview, so the first test lets preview through to
        // flip the switches locally without sending.
        if (!qaPreview && !assistantRequestCurrent()) return;
        boolean previousStopped = assistantStopped;
        boolean previousMuted = assistantMuted;
        assistantStopped = nextStopped;
        assistantMuted = nextMuted;
        rebuild(context);
        if (qaPreview) return;
        protocolRepository.saveManagedAssistantSettings(configuredAssistantKey, nextStopped, nextMuted,
                currentMode, (success, errorMessage, data) -> {
                    if (!assistantRequestCurrent()) return;
                    if (success && data != null) {
                        applyAocaiHome(data);
                    } else {
                        // Roll back the optimistic update.
                        assistantStopped = previousStopped;
                        assistantMuted = previousMuted;
                        if (!TextUtils.isEmpty(errorMessage)) {
                            String message = GatUserMessage.forDisplay(errorMessage,
                                    StringDecoder.decodeString("").intern());
                            showModal(StringDecoder.decodeString("").intern(), message);
                        }
                    }
                    if (root != null) rebuild(root.getContext());
                });
    }

    /**
     * Saves the chosen category and formula and forwards the server's formula to the conversation.
     * It sends only once formulas are loaded, nothing is pending, both indices are in range and
     * both the id and the category key are non-empty.
     */
    private void saveAocaiFormulaSelection(Context context) {
        String playType = StringDecoder.decodeString("").intern();
        String formulaDirection = StringDecoder.decodeString("").intern();
        String categoryKey = StringDecoder.decodeString("").intern();
        if (!assistantRequestCurrent()) return;
        if (!formulaReady || formulaLoading || formulaSaving
                || selectedFormulaIndex < 0 || selectedFormulaIndex >= formulaIds.length
                || selectedFormulaCategoryIndex < 0 || selectedFormulaCategoryIndex >= formulaCategoryKeys.length
                || TextUtils.isEmpty(formulaIds[selectedFormulaIndex])
                || TextUtils.isEmpty(formulaCategoryKeys[selectedFormulaCategoryIndex])) {
            return;
        }
        // Leaving history and closing the gallery show the conversation that will receive the
        // formula.
        historySelected = false;
        if (conversation != null) conversation.closeGallery();
        JSONObject formula = new JSONObject();
        JSONObject selection = new JSONObject();
        try {
            String key = selectedFormulaCategoryIndex >= 0 && selectedFormulaCategoryIndex < formulaCategoryKeys.length
                    ? formulaCategoryKeys[selectedFormulaCategoryIndex]
                    : StringDecoder.decodeString("").intern();
            formula.put(categoryKey, key);
            String categoryName = selectedFormulaCategoryIndex >= 0 && selectedFormulaCategoryIndex < formulaCategories.length
                    ? formulaCategories[selectedFormulaCategoryIndex]
                    : StringDecoder.decodeString("").intern();
            formula.put(playType, categoryName);
            String formulaId = selectedFormulaIndex >= 0 && selectedFormulaIndex < formulaIds.length
                    ? formulaIds[selectedFormulaIndex]
                    : StringDecoder.decodeString("").intern();
            selection.put(formulaDirection, formulaId);
            selection.put(categoryKey, key);
            selection.put(StringDecoder.decodeString("").intern(), true);
            selection.put(StringDecoder.decodeString("").intern(), formula);
        } catch (Exception ignored) {
        }
        // Bumps the result generation, so a result load started earlier cannot overwrite the saved
        // state, and a later one supersedes this response.
        int generation = ++resultRequestGeneration;
        int selectionGeneration = formulaSelectionGeneration;
        final String gameKey = currentGameKey();
        formulaSaving = true;
        resultsLoading = true;
        resultsError = "";
        GatProtocolRepository.BizRawCallback callback = (success, errorMessage, data) -> {
            if (!assistantRequestCurrent()) return;
            formulaSaving = false;
            // formulaSaving always clears, but resultsLoading only when no newer result request
            // took over.
            if (generation == resultRequestGeneration) resultsLoading = false;
            if (success && data != null) {
                if (generation == resultRequestGeneration)
                    applyFormulaResponse(data, selectionGeneration);
                // The formula object goes to the conversation even when the generation check
                // skipped applying the payload.
                if (conversation != null) {
                    conversation.sendFormula(data.optJSONObject(isYataiVariant()
                            ? StringDecoder.decodeString("").intern()
                            : StringDecoder.decodeString("").intern()), gameKey);
                }
            } else {
                String message = TextUtils.isEmpty(errorMessage)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(errorMessage, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), message);
            }
            if (root != null) rebuild(context);
        };
        // Rebuild before sending so the card shows the saving text right away.
        if (root != null) rebuild(context);
        if (isYataiVariant()) {
            protocolRepository.saveYataiFormulaSelection(
                    StringDecoder.decodeString("").intern(),
                    selection.optString(categoryKey),
                    formula.optString(playType),
                    selection.optString(formulaDirection),
                    0,
                    callback);
        } else {
            protocolRepository.saveManagedAssistantFormula(configuredAssistantKey,
                    selection.optString(formulaDirection),
                    selection.optString(categoryKey), formula, callback);
        }
    }

    /**
     * Saves a retention in seconds, refused while a read or save is pending. Success requires the
     * response to echo both the configured key and the same value; then the picker closes and the
     * conversation reloads.
     */
    private void saveAssistantRetention(long seconds) {
        if (!assistantRequestCurrent() || retentionSaving || retentionLoading) {
            return;
        }
        int requestGeneration = ++retentionRequestGeneration;
        retentionSaving = true;
        protocolRepository.saveAssistantRetention(configuredAssistantKey, seconds, (success, errorMessage, responseJson) -> {
            // Ignore responses that belong to a superseded request.
            if (!assistantRequestCurrent() || requestGeneration != retentionRequestGeneration) {
                return;
            }
            retentionSaving = false;
            if (!success
                    || responseJson == null
                    || !configuredAssistantKey.equals(responseJson.optString(StringDecoder._se_v1("").intern()))
                    || responseJson.optLong(StringDecoder._se_v1("").intern(), -1L) != seconds) {
                // Any mismatch is treated as a failure; the picker stays open.
                showModal("", TextUtils.isEmpty(errorMessage)
                        ? "" : GatUserMessage.forDisplay(errorMessage, ""));
                return;
            }
            retentionSeconds = seconds;
            retentionMenuOpen = false;
            if (conversation != null) {
                conversation.reload();
            }
            if (root != null) {
                rebuild(root.getContext());
            }
        });
    }

    /**
     * Asks for a whole number of days or hours and saves it converted to seconds. The dialog stays
     * open with an error until the number is valid.
     */
    private void showCustomRetentionInput(int unitMultiplierSeconds, String unitLabel) {
        if (getParentActivity() == null || !assistantRequestCurrent()) {
            return;
        }
        EditText input = new EditText(getParentActivity());
        input.setTag(StringDecoder._se_v1("").intern());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setHint(StringDecoder._se_v1("").intern() + unitLabel + StringDecoder._se_v1("").intern());
        input.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8), AndroidUtilities.dp(20), AndroidUtilities.dp(8));
        long currentValue = retentionSeconds;
        // Prefilled only when the current value divides evenly by the unit. Example: 172800 with
        // days gives 2; 5400 with hours gives nothing.
        if (currentValue > 0 && currentValue % unitMultiplierSeconds == 0) {
            input.setText(String.valueOf(currentValue / unitMultiplierSeconds));
        }
        AlertDialog inputDialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(StringDecoder._se_v1("").intern() + unitLabel + StringDecoder._se_v1("").intern())
                .setView(input)
                .setPositiveButton(StringDecoder._se_v1("").intern(), null)
                .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                .create();
        showDialog(inputDialog);
        // This listener dismisses the dialog itself only after the range check, so bad input keeps
        // the dialog open.
        inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            long value = 0L;
            try {
                // Text that does not parse stays 0 and is rejected below.
                value = Long.parseLong(input.getText().toString().trim());
            } catch (NumberFormatException ignored) {
            }
            // Keep the stored retention within the int range.
            long maxValue = Integer.MAX_VALUE / unitMultiplierSeconds;
            // Example: for days the limit is 2147483647 / 86400 = 24855.
            if (value <= 0 || value > maxValue) {
                input.setError(StringDecoder._se_v1("").intern() + maxValue + StringDecoder._se_v1("").intern());
                return;
            }
            inputDialog.dismiss();
            saveAssistantRetention(value * unitMultiplierSeconds);
        });
    }

    /**
     * Unit picker for the custom retention: the first item uses 86400 seconds per unit, the second
     * 3600.
     */
    private void showCustomRetentionUnit() {
        if (getParentActivity() == null || !assistantRequestCurrent()) {
            return;
        }
        AlertDialog unitDialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(StringDecoder._se_v1("").intern())
                .setItems(new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        (dialog, which) -> showCustomRetentionInput(which == 0 ? 86400 : 3600,
                                which == 0 ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()))
                .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                .create();
        showDialog(unitDialog);
    }

    /**
     * One-button message dialog; does nothing when the fragment has no activity.
     */
    private void showModal(String title, String msg) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getParentActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(StringDecoder._se_v1("").intern(), null);
        b.show();
    }

    /**
     * Submits a panel filter. Some fixed filters are handled by the conversation instead: one
     * toggles auto sending, three are sent as messages. The rest go to the server, where a clear
     * is tracked with an operation id.
     */
    private void submitAocaiFilter(String filter) {
        boolean managedVariant = isManagedVariant();
        String clearFilter = StringDecoder._se_v1("").intern();
        // Non-managed variants are refused, except that Yatai may submit the clear filter.
        if ((!managedVariant && !(isYataiVariant() && clearFilter.equals(filter))) || !assistantRequestCurrent()) {
            return;
        }
        if (conversation != null && StringDecoder._se_v1("").intern().equals(filter)) {
            // This filter toggles auto sending in the conversation and returns to state 6 without
            // a server call.
            currentMode = 6;
            conversation.toggleAuto(configuredAssistantKey);
            rebuild(root.getContext());
            return;
        }
        if (conversation != null && (StringDecoder._se_v1("").intern().equals(filter)
                || StringDecoder._se_v1("").intern().equals(filter)
                || StringDecoder._se_v1("").intern().equals(filter))) {
            // These three are sent as conversation messages and open state 2.
            currentMode = 2;
            conversation.send(filter, configuredAssistantKey, "");
            rebuild(root.getContext());
            return;
        }
        // An empty filter repeats the current panel filter.
        String requestedFilter = TextUtils.isEmpty(filter) ? currentPanelFilter : filter;
        currentPanelFilter = requestedFilter;
        int requestGeneration = ++resultRequestGeneration;
        // A clear request reuses its operation id until the server confirms it.
        if (clearFilter.equals(requestedFilter) && TextUtils.isEmpty(clearOperationId)) {
            clearOperationId = UUID.randomUUID().toString();
        }
        // Only a clear carries an id; other filters send an empty one.
        String operationId = clearFilter.equals(requestedFilter) ? clearOperationId : "";
        resultsLoading = true;
        resultsError = "";
        protocolRepository.submitManagedAssistantFilter(configuredAssistantKey, requestedFilter, currentMode, searchQuery, operationId, (success, errorMessage, responseJson) -> {
            // This check leaves out the generation test, so a confirmed clear resets its id even
            // when the response is stale.
            if (destroyed || qaPreview || selectionUserId <= 0 || !UserConfig.getInstance(currentAccount).isClientActivated()
                    || selectionUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            // A clear counts as accepted only when the response's flag is exactly true and it
            // echoes both the configured key and this id.
            boolean accepted = !operationId.isEmpty() && success && responseJson != null
                    && Boolean.TRUE.equals(responseJson.opt(StringDecoder._se_v1("").intern()))
                    && configuredAssistantKey.equals(responseJson.optString(StringDecoder._se_v1("").intern()))
                    && operationId.equals(responseJson.optString(StringDecoder._se_v1("").intern()));
            if (accepted && operationId.equals(clearOperationId)) {
                clearOperationId = "";
            }
            if (!assistantRequestCurrent() || requestGeneration != resultRequestGeneration) {
                return;
            }
            boolean clearRequested = StringDecoder._se_v1("").intern().equals(requestedFilter);
            String errorTitle = StringDecoder._se_v1("").intern();
            // An unconfirmed clear shows an error; when the call succeeded or had no message, a
            // fixed text replaces the server message.
            if (clearRequested && !accepted) {
                resultsLoading = false;
                showModal(errorTitle, TextUtils.isEmpty(errorMessage) || success
                        ? StringDecoder._se_v1("").intern()
                        : GatUserMessage.forDisplay(errorMessage, StringDecoder._se_v1("").intern()));
                return;
            }
            // A confirmed Yatai clear empties the shown items at once.
            if (clearRequested && isYataiVariant()) {
                currentResultItems = new JSONArray();
                latestSessionMessage = "";
            }
            resultsLoading = false;
            if (success && responseJson != null) {
                applyAocaiResults(responseJson);
                // One fixed filter opens the download URL from the response, falling back to the
                // stored one.
                if (StringDecoder._se_v1("").intern().equals(requestedFilter)) {
                    openDownloadUrl(optText(responseJson, StringDecoder._se_v1("").intern(), downloadUrl));
                }
                if (root != null) {
                    rebuild(root.getContext());
                }
            } else if (!TextUtils.isEmpty(errorMessage)) {
                showModal(errorTitle, GatUserMessage.forDisplay(errorMessage, StringDecoder._se_v1("").intern()));
            }
        });
    }

    /**
     * Example: 1080 pixels at density 2.75 is about 392.7 dp, so scaleFactor is about 1.047.
     * Non-positive sizes fall back to 375 by 812, giving scale 1.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // The height includes the navigation bar.
        float height = (AndroidUtilities.displaySize.y + AndroidUtilities.navigationBarHeight) / AndroidUtilities.density;
        if (height <= 0f) height = 812f;

        if (width <= 0f) width = 375f;

        scaleFactor = width / 375f;

        heightScaleFactor = height / 812f;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Keeps the given key when it equals the first or second fixed key; any other value, null
     * included, selects the third. Branding is applied at once.
     */
    public GatAocaiAssistantActivity setAssistantVariant(String assistantKey) {
        String variantKey = StringDecoder._se_v1("").intern();
        if (!variantKey.equals(assistantKey)) {
            variantKey = StringDecoder._se_v1("").intern();
            if (!variantKey.equals(assistantKey)) {
                variantKey = StringDecoder._se_v1("").intern();
            }
        }
        configuredAssistantKey = variantKey;
        applyConfiguredBranding();
        return this;
    }

    /**
     * Turns on preview and shows the given state, with 5 mapped to 0; rebuilds right away when the
     * view already exists.
     */
    public GatAocaiAssistantActivity setInitialStateForQa(int mode) {
        qaPreview = true;
        initialModeForQa = mode;
        currentMode = normalizeMode(mode);
        if (root != null) {
            rebuild(root.getContext());
        }
        return this;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    /**
     * Builds the root, creates the conversation outside preview, draws once, then starts the
     * loads. Outside preview the screen opens in state 6.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        currentMode = qaPreview ? normalizeMode(initialModeForQa) : 6;

        root = new FrameLayout(context);
        root.setBackgroundColor(0xfff0f0f0);
        // Children may draw beyond their boxes, as enlarged text boxes and scaled avatars do.
        root.setClipChildren(false);
        root.setClipToPadding(false);

        if (!qaPreview) {
            conversation = new GatAssistantConversation(context, protocolRepository, configuredAssistantKey, configuredAssistantName());
            conversation.setHostFragment(this);
            // Starting message selection closes the history drawer so the selection is visible.
            conversation.setSelectionStarted(() -> {
                if (historySelected && root != null) {
                    historySelected = false;
                    rebuild(root.getContext());
                }
            });
            if (isYataiVariant()) {
                conversation.setGameFilter(StringDecoder._se_v1("").intern());
            }
            conversation.setGalleryStateListener(() -> {
                if (!destroyed && root != null) {
                    rebuild(root.getContext());
                }
            });
            if (isYataiVariant()) {
                conversation.setAutoStateChanged(() -> {
                    if (!destroyed && root != null) {
                        rebuild(root.getContext());
                    }
                });
            }
        }

        // The first rebuild runs before any load so the page shows right away; each response
        // rebuilds again.
        rebuild(context);
        loadAssistantProtocol(context);
        if (isManagedVariant() || isYataiVariant()) {
            loadAocaiProtocol(context);
            loadAocaiFormulaProtocol(context);
        }
        if (!qaPreview) {
            // The first retention read is silent.
            loadAssistantRetention(false);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Closes the topmost open layer in order: media overlay, message selection, history, retention
     * picker, formula selector, menu, gallery. Each returns false without calling super, and state
     * changes only when fromGesture is true.
     */
    @Override
    public boolean onBackPressed(boolean fromGesture) {
        if (conversation != null && conversation.hasMediaOverlay()) {
            if (fromGesture) {
                conversation.dismissMediaOverlay();
            }
            return false;
        }
        if (conversation != null && conversation.isSelectingMessages()) {
            if (fromGesture) {
                conversation.cancelMessageSelection();
            }
            return false;
        }
        if (historySelected) {
            if (fromGesture && root != null) {
                historySelected = false;
                rebuild(root.getContext());
            }
            return false;
        }
        if (retentionMenuOpen) {
            if (fromGesture && root != null) {
                retentionMenuOpen = false;
                rebuild(root.getContext());
            }
            return false;
        }
        if (formulaSelectorExpanded) {
            if (fromGesture && root != null) {
                formulaSelectorExpanded = false;
                rebuild(root.getContext());
            }
            return false;
        }
        if (isMenuOverlayMode()) {
            if (fromGesture && root != null) dismissMenuOverlay(root.getContext());
            return false;
        }
        if (conversation != null && conversation.isGalleryVisible()) {
            if (fromGesture) {
                conversation.closeGallery();
            }
            return false;
        }
        return super.onBackPressed(fromGesture);
    }

    /**
     * Top of the conversation area in source pixels; the tab strip, selector card and mask are
     * placed relative to it.
     */
    float getAssistantConversationTopSourcePx() {
        return isYataiVariant() ? 446f : 459f;
    }

    /**
     * Bottom of the conversation area; the footer starts here.
     */
    float getAssistantConversationBottomSourcePx() {
        return isYataiVariant() ? 2207f : 2214f;
    }

    @Override
    public void onBecomeFullyHidden() {
        // Menus are closed before the screen is fully hidden.
        if (isMenuOverlayMode() && root != null) dismissMenuOverlay(root.getContext());
        super.onBecomeFullyHidden();
    }

    @Override
    public void onFragmentDestroy() {
        destroyed = true;
        // Both generation counters are bumped after the destroyed flag, so pending responses fail
        // either check.
        retentionRequestGeneration++;
        if (conversation != null) {
            conversation.destroy();
        }
        resultRequestGeneration++;
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        if (conversation != null) {
            conversation.setResumed(false);
        }
        // The retention picker and menus close on pause.
        if (retentionMenuOpen && root != null) {
            retentionMenuOpen = false;
            rebuild(root.getContext());
        }
        if (isMenuOverlayMode() && root != null) dismissMenuOverlay(root.getContext());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (conversation != null) {
            conversation.setResumed(true);
        }
        // Rebuilds when the appearance revision changed while away, so the chat background matches
        // the settings.
        if (!qaPreview && root != null && appliedAppearanceRevision != GatChatAppearanceSettings.getRevision(currentAccount)) {
            rebuild(root.getContext());
        }
        if (!qaPreview && root != null) {
            // Each resume rereads retention silently.
            loadAssistantRetention(false);
        }
        GatLockPasswordController.updateFloatingLockButton(gatLockButton);
    }
}
