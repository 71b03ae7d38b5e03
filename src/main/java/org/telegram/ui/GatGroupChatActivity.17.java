package org.telegram.ui;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements
        MainTabsActivity.TabFragmentDelegate,
        NotificationCenter.NotificationCenterDelegate {

    private boolean adminGroupPsdMode;
    private int adminGroupRedPacketVariant;
    private long chatId;
    private boolean memberGroupPsdMode;
    private int longPressMode;
    private FrameLayout root;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private boolean groupProfileLoaded;
    private boolean groupProfileLoading;
    private boolean groupSystemNoticesLoading;
    private boolean messagePermissionsLoading;
    private int inputPanelMode = 0;
    private int groupEmojiCategory;
    private boolean groupChatEmojiCatalogLoaded;
    private boolean groupChatEmojiCatalogLoading;
    private boolean globalMessageRecallAllowed;
    private boolean currentGroupRecallAllowed;
    private boolean groupMemberNamesLoading;
    private int groupMemberNamesRequestGeneration;
    private final ArrayList<GroupMessageItem> groupSystemNoticeMessages = new ArrayList<>();
    private final ArrayList<ChatEmojiItem> groupCustomChatEmojis = new ArrayList<>();
    private final ArrayList<ChatEmojiItem> groupNumberChatEmojis = new ArrayList<>();
    private final ArrayList<ChatEmojiItem> groupZodiacChatEmojis = new ArrayList<>();

    private int lastGroupLineCodePointCount(String text, Layout layout) {
        if (layout == null || layout.getLineCount() == 0) {
            return text.codePointCount(0, text.length());
        }
        int lineIndex = layout.getLineCount() - 1;
        int start = layout.getLineStart(lineIndex);
        int end = layout.getLineEnd(lineIndex);
        // Trim surrounding whitespace of the last laid-out line
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.codePointCount(start, end);
    }

    private void loadGlobalRecallFromMemberProfile() {
        long userId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (userId <= 0L) {
            messagePermissionsLoading = false;
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), userId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            messagePermissionsLoading = false;
            if (!success || data == null) {
                return;
            }
            boolean allowed = isGlobalRecallAccountType(data.optString(StringDecoder.decodeString("").intern(), ""));
            boolean changed = globalMessageRecallAllowed != allowed;
            globalMessageRecallAllowed = allowed;
            if (changed && root != null && longPressMode != 0) {
                buildLongPressOverlay(root.getContext());
            }
        });
    }

    private void loadGroupChatEmojiCatalog(boolean force) {
        if (groupChatEmojiCatalogLoading || (groupChatEmojiCatalogLoaded && !force)) {
            return;
        }
        groupChatEmojiCatalogLoading = true;
        protocolRepository.getChatEmojiCatalog((ok, message, data) -> {
            groupChatEmojiCatalogLoading = false;
            if (!ok || data == null) {
                return;
            }
            String customKey = StringDecoder.decodeString("").intern();
            replaceGroupChatEmojiItems(groupCustomChatEmojis, data.optJSONArray(customKey), customKey);
            String numberKey = StringDecoder.decodeString("").intern();
            replaceGroupChatEmojiItems(groupNumberChatEmojis, data.optJSONArray(numberKey), numberKey);
            String zodiacKey = StringDecoder.decodeString("").intern();
            replaceGroupChatEmojiItems(groupZodiacChatEmojis, data.optJSONArray(zodiacKey), zodiacKey);
            groupChatEmojiCatalogLoaded = true;
            if (root != null && inputPanelMode == 2 && groupEmojiCategory != 0) {
                switchInputPanel(root.getContext(), 2, false);
            }
        });
    }

    private void loadGroupHistory(boolean preferCache) {
        if (!shouldUseRealGroupData()) {
            return;
        }
        String detail = StringDecoder.decodeString("").intern() + preferCache + StringDecoder.decodeString("").intern();
        String logPrefix = StringDecoder.decodeString("").intern();
        logGroupChatDetail(logPrefix, detail);
        requestNativeGroupMessages(preferCache, logPrefix);
    }

    private void loadGroupMemberNames() {
        if (groupMemberNamesLoading || chatId <= 0L || !shouldUseRealGroupData()) {
            return;
        }
        groupMemberNamesLoading = true;
        int generation = ++groupMemberNamesRequestGeneration;
        loadGroupMemberNamesPage(generation, "", 0, new HashMap<>(), new HashMap<>());
    }

    private void loadGroupMemberNamesPage(int generation, String nextCursor, int pageIndex, HashMap<Long, String> names, HashMap<Long, String> roles) {
        JSONObject request = new JSONObject();
        putGroupPayload(request);
        try {
            request.put(StringDecoder.decodeString("").intern(), 50);
            if (!TextUtils.isEmpty(nextCursor)) {
                request.put(StringDecoder.decodeString("").intern(), nextCursor);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", request, (success, message, data) -> {
            // A newer request generation supersedes this one
            if (generation != groupMemberNamesRequestGeneration) {
                return;
            }
            if (success && data != null) {
                JSONArray members = data.optJSONArray("");
                if (members != null) {
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject member = members.optJSONObject(i);
                        if (member == null) {
                            continue;
                        }
                        long memberUserId = member.optLong(StringDecoder.decodeString("").intern(), 0L);
                        long fallbackUserId = member.optLong(StringDecoder.decodeString("").intern(), memberUserId);
                        if (fallbackUserId <= 0L) {
                            continue;
                        }
                        String displayName = firstNonEmpty(
                                member.optString(StringDecoder.decodeString("").intern(), ""),
                                member.optString(StringDecoder.decodeString("").intern(), ""),
                                member.optString(StringDecoder.decodeString("").intern(), "")
                        );
                        if (!TextUtils.isEmpty(displayName)) {
                            names.put(fallbackUserId, displayName);
                        }
                        roles.put(fallbackUserId, groupRoleLabel(member.optString(StringDecoder.decodeString("").intern(), "")));
                    }
                }
                String response = data.optString("", "");
                String nextOffset = trimJsonString(response);
                // Follow the cursor to the next page, up to a fixed page limit
                if (!TextUtils.isEmpty(nextOffset) && !TextUtils.equals(nextOffset, nextCursor) && pageIndex < 39) {
                    loadGroupMemberNamesPage(generation, nextOffset, pageIndex + 1, names, roles);
                    return;
                }
            }
            finishLoadingGroupMemberNames(generation, names, roles);
        });
    }

    private void loadGroupProfile(boolean preferCache) {
        if (chatId <= 0L || memberGroupPsdMode || adminGroupPsdMode || adminGroupRedPacketVariant != 0 || groupProfileLoading || (groupProfileLoaded && !preferCache)) {
            return;
        }
        groupProfileLoading = true;
        JSONObject request = new JSONObject();
        putGroupPayload(request);
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            groupProfileLoading = false;
            JSONObject profile = data == null ? null : data.optJSONObject(StringDecoder.decodeString("").intern());
            logGroupChatDetail(StringDecoder.decodeString("").intern(), new StringBuilder(StringDecoder.decodeString("").intern())
                    .append(success)
                    .append(StringDecoder.decodeString("").intern())
                    .append(data == null ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())
                    .append(StringDecoder.decodeString("").intern())
                    .append(profile != null ? profile.optString(StringDecoder.decodeString("").intern(), "") : "")
                    .append(StringDecoder.decodeString("").intern())
                    .append(firstNonEmpty(message, StringDecoder.decodeString("").intern()))
                    .toString());
            if (!success || data == null) {
                return;
            }
            groupProfileLoaded = true;
            boolean changed = applyGroupProfileData(data);
            loadGroupMemberNames();
            loadGroupSystemNotices();
            if (changed && root != null) {
                rebuild(root.getContext());
            }
        });
    }

    private void loadGroupRedPacketDetailForOverlay(Context context, GroupMessageItem item, RedPacketPayload payload) {
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, true);
        if (state == null || TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        state.loading = true;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), payload.redPacketId);
            request.put(StringDecoder.decodeString("").intern(), payload.redPacketId);
            putGroupPayload(request);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            RedPacketRuntimeState latest = groupRedPacketRuntimeState(item, payload, true);
            latest.loading = false;
            latest.detailLoaded = true;
            if (success) {
                latest.apply(data == null ? null : data.optJSONObject(StringDecoder.decodeString("").intern()));
            } else {
                latest.message = TextUtils.isEmpty(message) ? StringDecoder.decodeString("").intern() : message;
                Toast.makeText(context, GatUserMessage.forDisplay(latest.message, StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            }
            if (isRedPacketOverlayVisible()) {
                showGroupRedPacketDetailOverlay(context, item, payload);
            }
        });
    }

    private void loadGroupSystemNotices() {
        if (groupSystemNoticesLoading || chatId <= 0L || !shouldUseRealGroupData()) {
            return;
        }
        groupSystemNoticesLoading = true;
        JSONObject request = new JSONObject();
        putGroupPayload(request);
        try {
            request.put(StringDecoder.decodeString("").intern(), 40);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            groupSystemNoticesLoading = false;
            if (!success || data == null) {
                return;
            }
            JSONArray list = data.optJSONArray(StringDecoder.decodeString("").intern());
            ArrayList<GroupMessageItem> messages = new ArrayList<>();
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null || !shouldShowGroupSystemNotice(item.optString(StringDecoder.decodeString("").intern(), ""))) {
                        continue;
                    }
                    String text = item.optString(StringDecoder.decodeString("").intern(), "").trim();
                    if (TextUtils.isEmpty(text)) {
                        continue;
                    }
                    String sender = firstNonEmpty(
                            item.optString(StringDecoder.decodeString("").intern(), ""),
                            item.optString(StringDecoder.decodeString("").intern(), ""),
                            StringDecoder.decodeString("").intern() + i
                    );
                    int timestamp = (int) item.optLong(StringDecoder.decodeString("").intern(), 0L);
                    String time = item.optString(StringDecoder.decodeString("").intern(), "");
                    messages.add(new GroupMessageItem(sender, StringDecoder.decodeString("").intern(), text, "", "", time, "", false, timestamp, i, null));
                }
            }
            // Only rebuild when the notice list actually changed
            String oldSignature = groupMessageListSignature(groupSystemNoticeMessages);
            String nextSignature = groupMessageListSignature(messages);
            groupSystemNoticeMessages.clear();
            groupSystemNoticeMessages.addAll(messages);
            if (!TextUtils.equals(oldSignature, nextSignature) && root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
        });
    }

    private void loadMessageActionPermissions(boolean preferCache) {
        if (!shouldUseRealGroupData() || messagePermissionsLoading || ((globalMessageRecallAllowed || currentGroupRecallAllowed) && !preferCache)) {
            return;
        }
        messagePermissionsLoading = true;
        JSONObject request = new JSONObject();
        putGroupPayload(request);
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            String globalKey = StringDecoder.decodeString("").intern();
            // Fall back to the member profile when the permission response is unusable
            if (!success || data == null || !data.has(globalKey)) {
                loadGlobalRecallFromMemberProfile();
                return;
            }
            messagePermissionsLoading = false;
            boolean nextGlobal = data.optBoolean(globalKey, false);
            boolean nextCurrent = data.optBoolean(StringDecoder.decodeString("").intern(), false);
            boolean changed = globalMessageRecallAllowed != nextGlobal || currentGroupRecallAllowed != nextCurrent;
            globalMessageRecallAllowed = nextGlobal;
            currentGroupRecallAllowed = nextCurrent;
            if (changed && root != null && longPressMode != 0) {
                buildLongPressOverlay(root.getContext());
            }
        });
    }

}
