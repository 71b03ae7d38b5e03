package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import apkmanager.stringen.v1.StringDecoder;
import java.util.Locale;
import org.telegram.messenger.BuildVars;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatQaHostActivity extends Activity {

    private ActionBarLayout actionBarLayout;

    private GatPointsAddressActivity createPointsAddressFragment(int initialTab) {
        return new GatPointsAddressActivity().setInitialModeForQa(initialTab);
    }

    private GatChatActivity createRealChatForQa(android.content.Intent intent, String chatPeer) {
        String qaPeer = chatPeer == null ? StringDecoder.decodeString("").intern() : chatPeer
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "");
        boolean groupChat = StringDecoder.decodeString("").intern().equals(qaPeer)
                || StringDecoder.decodeString("").intern().equals(qaPeer);
        GatChatActivity activity = new GatChatActivity(groupChat);
        activity.setInitialPanelForRealDebug(qaPeer);
        activity.setFocusInputOnCreateForQa(StringDecoder.decodeString("").intern().equals(chatPeer)
                || StringDecoder.decodeString("").intern().equals(chatPeer)
                || intent != null && intent.getBooleanExtra(StringDecoder.decodeString("").intern(), false));
        return applyChatPeerForQa(intent, activity);
    }

    private GatGroupChatActivity createRealGroupChatForQa(android.content.Intent intent, String chatPeer) {
        String qaPeer = chatPeer == null ? StringDecoder.decodeString("").intern() : chatPeer
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "");
        long groupId = getQaLongExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        if (groupId <= 0) {
            groupId = 1001L;
        }
        String groupContext = getQaStringExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        if (TextUtils.isEmpty(groupContext)) {
            groupContext = StringDecoder.decodeString("").intern() + groupId;
        }
        String groupTitle = getQaStringExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        if (TextUtils.isEmpty(groupTitle)) {
            groupTitle = StringDecoder.decodeString("").intern();
        }
        return new GatGroupChatActivity()
                .setGroupContext(groupContext, groupId, groupTitle)
                .setInitialPanelForRealDebug(qaPeer);
    }

    private GatRedPacketActivity createMemberGroupRedPacketForQa(Intent intent, int initialMode) {
        long groupId = getQaLongExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        if (groupId <= 0L) {
            groupId = 1001L;
        }
        String groupContext = getQaStringExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        if (TextUtils.isEmpty(groupContext)) {
            groupContext = StringDecoder.decodeString("").intern() + groupId;
        }
        String groupTitle = getQaStringExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        if (TextUtils.isEmpty(groupTitle)) {
            groupTitle = StringDecoder.decodeString("").intern();
        }
        int memberCount = (int) getQaLongExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        return new GatRedPacketActivity(initialMode)
                .setGroupContext(groupContext, groupId, groupTitle, memberCount);
    }

    private String defaultString(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private int getPersonalInfoMode(Intent intent) {
        String mode = intent == null ? null : intent.getStringExtra(StringDecoder.decodeString("").intern());
        if (StringDecoder.decodeString("").intern().equals(mode)) {
            return 1;
        }
        if (StringDecoder.decodeString("").intern().equals(mode)) {
            return 2;
        }
        return 0;
    }

    // Returns the first positive value among the given extras, whether stored as a number or as numeric text.
    private long getQaLongExtra(android.content.Intent intent, String... keys) {
        if (intent == null || keys == null) {
            return 0L;
        }
        for (String key : keys) {
            if (!TextUtils.isEmpty(key) && intent.hasExtra(key)) {
                Object extraValue = intent.getExtras() == null ? null : intent.getExtras().get(key);
                if (extraValue instanceof Number) {
                    long value = ((Number) extraValue).longValue();
                    if (value > 0L) {
                        return value;
                    }
                }
                long longValue = intent.getLongExtra(key, 0L);
                if (longValue > 0L) {
                    return longValue;
                }
                String stringValue = intent.getStringExtra(key);
                if (!TextUtils.isEmpty(stringValue)) {
                    try {
                        long parsedValue = Long.parseLong(stringValue.trim());
                        if (parsedValue > 0L) {
                            return parsedValue;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return 0L;
    }

    private String getQaPage(Intent intent) {
        String page = intent == null ? null : intent.getStringExtra(StringDecoder.decodeString("").intern());
        page = TextUtils.isEmpty(page) ? StringDecoder.decodeString("").intern() : page;
        return page.trim().toLowerCase(Locale.US);
    }

    private String getQaStringExtra(android.content.Intent intent, String... keys) {
        if (intent == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (!TextUtils.isEmpty(key) && intent.hasExtra(key)) {
                String value = intent.getStringExtra(key);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return "";
    }

    private boolean isQaAllowed() {
        return BuildVars.DEBUG_VERSION || StringDecoder.decodeString("").intern()
                .equals(getPackageName());
    }

    private void handleQaBackPressed() {
        if (actionBarLayout == null || actionBarLayout.getFragmentStack().isEmpty()) {
            finish();
            return;
        }
        BaseFragment lastFragment = actionBarLayout.getLastFragment();
        if (lastFragment != null && !lastFragment.onBackPressed(true)) {
            return;
        }
        actionBarLayout.closeLastFragment(false);
        if (!actionBarLayout.getFragmentStack().isEmpty()) {
            return;
        }
        finish();
    }
}
