package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.GatYataiSelectionState;
import org.telegram.messenger.browser.Browser;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatAocaiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private static final int MODE_TOUTIAO = 0;
    private static final int MODE_CHECKED = 1;
    private static final int MODE_MENU = 2;
    private static final int MODE_SEARCH = 3;
    private static final int MODE_CLEAR = 4;
    private static final int MODE_YATAI_TOP = 7;
    private static final int MODE_YATAI_DOWNLOAD = 8;
    private static final int MODE_ASSISTANT_RETENTION = 6;

    private final long selectionUserId;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private boolean qaPreview;
    private float scaleFactor = 1f;
    private boolean useFullHeightCanvasScale;
    private int currentMode = MODE_TOUTIAO;
    private boolean assistantStopped;
    private boolean assistantMuted;
    private String searchQuery;
    private JSONArray yataiGames = new JSONArray();
    private GatAssistantConversation conversation;
    private String configuredAssistantKey;
    private String assistantKey = configuredAssistantKey = StringDecoder.decodeString("").intern();
    private boolean assistantLoading;
    private boolean aocaiLoading;
    private boolean resultsLoading;
    private boolean formulaLoading;
    private boolean formulaSaving;
    private boolean retentionMenuOpen;
    private boolean retentionLoading;
    private boolean retentionSaving;
    private boolean historySelected;
    private boolean formulaSelectorExpanded;
    private long retentionSeconds;
    private FrameLayout root;
    private ImageView gatLockButton;
    private int resultRequestGeneration;
    private int retentionRequestGeneration;
    private int formulaSelectionGeneration;
    private String currentPanelFilter;
    private String resultsError;
    private JSONArray currentResultItems;
    private String[] formulaCategories;
    private String[] formulaCategoryKeys;
    private String[] formulaIds;
    private boolean formulaReady;
    private int selectedFormulaCategoryIndex;
    private int selectedFormulaIndex;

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

    private void loadAocaiProtocol(Context context) {
        if ((isManagedVariant() || isYataiVariant()) && assistantRequestCurrent() && !aocaiLoading) {
            aocaiLoading = true;
            GatProtocolRepository.BizRawCallback callback = (success, errorMessage, data) -> {
                if (!assistantRequestCurrent()) return;
                aocaiLoading = false;
                if (success && data != null) {
                    if (isYataiVariant()) {
                        long retention = data.optLong("", 14400L);
                        GatYataiSelectionState.updateIdleResetSeconds(currentAccount, selectionUserId, retention);
                    }
                    applyAocaiHome(data);
                    if (isYataiVariant() && data.optJSONArray("") != null) {
                        yataiGames = data.optJSONArray("");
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
        loadAocaiResults(filterType, searchQuery, sortType);
    }

    private void loadAocaiResults(String filterType, String query, String sortType) {
        if (!isManagedVariant() || !assistantRequestCurrent()) return;
        int generation = ++resultRequestGeneration;
        currentPanelFilter = TextUtils.isEmpty(filterType)
                ? StringDecoder.decodeString("").intern()
                : filterType;
        resultsLoading = true;
        resultsError = "";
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
                        resultsError = TextUtils.isEmpty(errorMessage)
                                ? StringDecoder.decodeString("").intern() : errorMessage;
                        if (root != null) rebuild(root.getContext());
                    }
                });
    }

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

    private void loadAssistantRetention(boolean showError) {
        if (!assistantRequestCurrent() || retentionLoading || retentionSaving) return;
        int generation = ++retentionRequestGeneration;
        retentionLoading = true;
        protocolRepository.getAssistantRetention(configuredAssistantKey, (success, errorMessage, data) -> {
            if (!assistantRequestCurrent() || generation != retentionRequestGeneration) return;
            retentionLoading = false;
            long seconds = data == null ? -1L : data.optLong(StringDecoder.decodeString("").intern(), -1L);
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

    private float measureMultilineResultHeightPx(String text, float widthPx) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(AndroidUtilities.dp(11f * scaleFactor));
        int width = Math.max(1, AndroidUtilities.dp(dpSourceX(widthPx)));
        StaticLayout layout = new StaticLayout(sanitizeDisplayText(text), paint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.05f, 0f, false);
        float measured = layout.getHeight() / AndroidUtilities.density / Math.max(0.01f, scaleFactor);
        return Math.max(118f, measured * 3f + 8f);
    }

    private int normalizeMode(int value) {
        return value == 5 ? MODE_TOUTIAO : value;
    }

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

    private void openRetentionMenu() {
        if (!assistantRequestCurrent() || retentionSaving || root == null) return;
        retentionMenuOpen = true;
        formulaSelectorExpanded = false;
        currentMode = MODE_ASSISTANT_RETENTION;
        rebuild(root.getContext());
        loadAssistantRetention(true);
    }

    private String optText(JSONObject object, String key, String fallback) {
        if (object == null) return fallback;
        String value = object.optString(key, "");
        return !TextUtils.isEmpty(value) ? value : fallback;
    }

    private void rebuild(Context context) {
        if (root == null) return;
        useFullHeightCanvasScale = conversation == null && currentMode != MODE_ASSISTANT_RETENTION;
        root.removeAllViews();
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
            if (retentionMenuOpen) buildRetentionMenu(context);
            attachGatLockButton();
            return;
        }
        float dim = currentMode == MODE_CHECKED || currentMode == MODE_SEARCH || currentMode == MODE_CLEAR ? 0.38f : 1f;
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

    private String sanitizeDisplayText(String value) {
        if (value == null) return "";
        return value.replace('\uFE0F', ' ')
                .replace('\u200D', ' ')
                .replaceAll(StringDecoder.decodeString("").intern(), "")
                .trim();
    }

    private void saveAocaiAssistantSettings(Context context, boolean nextStopped, boolean nextMuted) {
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
        int generation = ++resultRequestGeneration;
        int selectionGeneration = formulaSelectionGeneration;
        final String gameKey = currentGameKey();
        formulaSaving = true;
        resultsLoading = true;
        resultsError = "";
        GatProtocolRepository.BizRawCallback callback = (success, errorMessage, data) -> {
            if (!assistantRequestCurrent()) return;
            formulaSaving = false;
            if (generation == resultRequestGeneration) resultsLoading = false;
            if (success && data != null) {
                if (generation == resultRequestGeneration)
                    applyFormulaResponse(data, selectionGeneration);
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

}
