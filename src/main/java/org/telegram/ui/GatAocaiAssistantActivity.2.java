package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatYataiSelectionState;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatAocaiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private int currentMode = 0;
    private FrameLayout root;
    private ImageView gatLockButton;
    private boolean destroyed;
    private boolean qaPreview;
    private final long selectionUserId;
    private String configuredAssistantKey;
    private GatAssistantConversation conversation;
    private int formulaSelectionGeneration;
    private int sessionUnreadCount;
    private String assistantKey = configuredAssistantKey = StringDecoder.decode("").intern();
    private String topTitle;
    private String topOnlineText;
    private String botName;
    private String botBadge;
    private String searchPlaceholder;
    private String downloadUrl;
    private String latestSessionMessage;
    private JSONArray currentResultItems;
    private String[] formulaLabels;
    private String[] formulaIds;
    private String[] formulaCategories;
    private String[] formulaCategoryKeys;
    private int selectedFormulaIndex;
    private int selectedFormulaCategoryIndex;
    private boolean assistantStopped;
    private boolean assistantMuted;

    private void addViewPx(FrameLayout parent, View view, float x, float y, float width, float height) {
        parent.addView(view, LayoutHelper.createFrame(dpSourceX(width), dpSourceY(height), Gravity.TOP | Gravity.LEFT, dpSourceX(x), dpSourceY(y), 0, 0));
    }

    // Re-anchors the children from startIndex on to the bottom edge, keeping their visual position.
    private void anchorFormulaFooterViews(int startIndex) {
        if (qaPreview) return;
        int fixedBottom = AndroidUtilities.dp(dpSourceY(2436));
        for (int i = startIndex; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            params.bottomMargin = fixedBottom - params.topMargin - params.height;
            params.topMargin = 0;
            child.setLayoutParams(params);
        }
    }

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
        selectedFormulaCategoryIndex = Math.max(0, data.optInt(StringDecoder.decode("").intern(), selectedFormulaCategoryIndex));
        selectedFormulaIndex = Math.max(0, data.optInt(StringDecoder.decode("").intern(), selectedFormulaIndex));
        JSONArray categories = data.optJSONArray(StringDecoder.decode("").intern());
        String selectedKey = StringDecoder.decode("").intern();
        if (categories != null && categories.length() > 0) {
            int count = Math.min(categories.length(), 9);
            String[] categoryKeys = new String[count];
            String[] categoryLabels = new String[count];
            for (int i = 0; i < count; i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category == null) {
                    categoryKeys[i] = "";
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
                    labels[i] = new StringBuilder(labelPrefix).append(i + 1).toString();
                } else {
                    formulaIdList[i] = optText(formula, StringDecoder.decode("").intern(), "");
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
        if (selectedFormulaCategoryIndex >= formulaCategories.length) selectedFormulaCategoryIndex = 0;
        if (selectedFormulaIndex >= formulaLabels.length) selectedFormulaIndex = 0;
        applyAocaiResults(data);
        applyConfiguredBranding();
    }

    private void applyAocaiHome(JSONObject data) {
        topTitle = optText(data, StringDecoder.decode("").intern(), topTitle);
        boolean stopped = data.optBoolean(StringDecoder.decode("").intern(), assistantStopped);
        String onlineText = optText(data, StringDecoder.decode("").intern(), topOnlineText);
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
        if (messages != null && messages.length() > 0) {
            JSONObject first = messages.optJSONObject(0);
            if (first != null) {
                latestSessionMessage = optText(first, StringDecoder.decode("").intern(), latestSessionMessage);
            }
        }
        applyConfiguredBranding();
    }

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

    private void applyAssistantHome(JSONObject data) {
        if (!isAocaiVariant()) return;
        String titleKey = StringDecoder.decode("").intern();
        topTitle = optText(data, titleKey, topTitle);
        topOnlineText = optText(data, StringDecoder.decode("").intern(), topOnlineText);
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
            sessionUnreadCount = Math.max(sessionUnreadCount, item.optInt(StringDecoder.decode("").intern(), 0));
            latestSessionMessage = optText(item, StringDecoder.decode("").intern(), latestSessionMessage);
            downloadUrl = optText(item, downloadUrlKey, downloadUrl);
            assistantStopped = item.optBoolean(stoppedKey, assistantStopped);
            assistantMuted = item.optBoolean(mutedKey, assistantMuted);
            break;
        }
        applyConfiguredBranding();
    }

    private void applyAssistantSessions(JSONObject data) {
        JSONArray sessions = data.optJSONArray(StringDecoder.decode("").intern());
        if (sessions == null) return;
        int unread = 0;
        String latest = latestSessionMessage;
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session == null) continue;
            int fallbackUnread = session.optInt(StringDecoder.decode("").intern(), 0);
            unread += Math.max(0, session.optInt(StringDecoder.decode("").intern(), fallbackUnread));
            if (TextUtils.isEmpty(latest)) {
                String fallbackText = session.optString(StringDecoder.decode("").intern(), "");
                latest = optText(session, StringDecoder.decode("").intern(), fallbackText);
            }
        }
        sessionUnreadCount = unread;
        latestSessionMessage = latest;
    }

    private void applyConfiguredBranding() {
        assistantKey = configuredAssistantKey;
        topTitle = configuredAssistantName();
        botName = configuredAssistantName();
    }

    private void applyFormulaResponse(JSONObject payload, int requestGeneration) {
        int previousFormula = selectedFormulaCategoryIndex;
        int previousItem = selectedFormulaIndex;
        applyAocaiFormulas(payload);
        if (requestGeneration != formulaSelectionGeneration) {
            selectedFormulaCategoryIndex = Math.min(previousFormula, Math.max(0, formulaCategories.length - 1));
            selectedFormulaIndex = Math.min(previousItem, Math.max(0, formulaLabels.length - 1));
        }
    }

    private int assistantAvatarRes(int fallback) {
        if (isYataiVariant()) return R.drawable.im_assistant_yatai_logo;
        return StringDecoder.decode("").intern().equals(configuredAssistantKey) ? R.drawable.im_chat_assistant_gangcai : fallback;
    }

    private boolean assistantRequestCurrent() {
        return !destroyed && !qaPreview && GatYataiSelectionState.isCurrentUser(currentAccount, selectionUserId);
    }

    private void attachGatLockButton() {
        if (root == null) return;
        gatLockButton = GatLockPasswordController.addFloatingLockButton(this, root, 42, 56);
    }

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

    private void buildAocaiMenuBase(Context context, float scale, boolean showClearConfirm) {
        buildNativeChrome(context);
        buildBotIdentity(context, scale);
        if (showClearConfirm) {
            buildBottomClearConfirm(context);
        } else {
            buildBottomPlain(context);
        }
    }

}
