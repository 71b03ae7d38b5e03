package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.text.TextUtils;
import android.widget.FrameLayout;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private static class RedPacketPayload {
        final String redPacketId;
        final String greeting;
        final String amountDisplay;

        private RedPacketPayload(String redPacketId, String greeting, String amountDisplay) {
            this.redPacketId = redPacketId == null ? "" : redPacketId.trim();
            this.greeting = TextUtils.isEmpty(greeting) ? StringDecoder.decodeString("").intern() : greeting.trim();
            this.amountDisplay = TextUtils.isEmpty(amountDisplay) ? StringDecoder.decodeString("").intern() : amountDisplay.replace(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()).trim();
        }

        static RedPacketPayload parse(String rawText) {
            if (TextUtils.isEmpty(rawText)) {
                return null;
            }
            String text = rawText.trim();
            if (!text.startsWith(StringDecoder.decodeString("").intern())) {
                return null;
            }
            text = text.substring(4).trim();
            String redPacketId = "";
            String marker = StringDecoder.decodeString("").intern();
            int idIndex = text.indexOf(marker);
            if (idIndex >= 0) {
                redPacketId = text.substring(idIndex + 3).trim();
                text = text.substring(0, idIndex).trim();
            }
            String greeting = text;
            String amount = "";
            int commaIndex = Math.max(text.lastIndexOf(StringDecoder.decodeString("").intern()), text.lastIndexOf(StringDecoder.decodeString("").intern()));
            if (commaIndex >= 0) {
                greeting = text.substring(0, commaIndex).trim();
                String amountPart = text.substring(commaIndex).trim();
                int amountEnd = amountPart.indexOf(' ');
                amount = amountEnd > 0 ? amountPart.substring(0, amountEnd).trim() : amountPart;
            }
            return new RedPacketPayload(redPacketId, greeting, amount);
        }

        String displayStatusLine(boolean finished) {
            String status = finished ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
            if (TextUtils.isEmpty(amountDisplay)) {
                return status;
            }
            return amountDisplay + StringDecoder.decodeString("").intern() + status;
        }
    }

    private static class RedPacketRuntimeState {
        boolean opened;
        boolean finished;
        String status = "";
        String message = "";
        String redPacketId = "";
        String amountDisplay = "";
        String greeting = "";
        String senderName = "";
        long senderUserId;
        boolean exclusive;
        long targetUserId;
        String targetName = "";
        String time = "";
        String receiverName = "";
        String receiverTime = "";
        String receiverAmountDisplay = "";
        int count = 1;
        int openedCount;
        String claimAmountDisplay = "";
        long lastCardDetailRequestMs;
        boolean detailLoaded;
        boolean loading;

        void apply(JSONObject object) {
            if (object == null) {
                detailLoaded = true;
                return;
            }
            detailLoaded = true;
            opened = object.optBoolean(StringDecoder.decodeString("").intern(), opened);
            String finishedKey = StringDecoder.decodeString("").intern();
            finished = object.optBoolean(finishedKey, finished);
            redPacketId = object.optString(StringDecoder.decodeString("").intern(), redPacketId);
            status = object.optString(StringDecoder.decodeString("").intern(), status);
            if (finishedKey.equalsIgnoreCase(status) || StringDecoder.decodeString("").intern().equalsIgnoreCase(status)) {
                finished = true;
            }
            String amountKey = StringDecoder.decodeString("").intern();
            String amount = object.optString(amountKey, "");
            String replacement = StringDecoder.decodeString("").intern();
            String replaceTarget = StringDecoder.decodeString("").intern();
            if (!TextUtils.isEmpty(amount)) {
                amountDisplay = amount.replace(replaceTarget, replacement);
            }
            String claimAmount = object.optString(StringDecoder.decodeString("").intern(), "");
            if (TextUtils.isEmpty(claimAmount)) {
                claimAmount = object.optString(amountKey, "");
            }
            if (!TextUtils.isEmpty(claimAmount)) {
                claimAmountDisplay = claimAmount.replace(replaceTarget, replacement);
            }
            String nextGreeting = object.optString(StringDecoder.decodeString("").intern(), "");
            if (!TextUtils.isEmpty(nextGreeting)) {
                greeting = nextGreeting;
            }
            String nextSenderName = object.optString(StringDecoder.decodeString("").intern(), "");
            if (!TextUtils.isEmpty(nextSenderName)) {
                senderName = nextSenderName;
            }
            senderUserId = object.optLong(StringDecoder.decodeString("").intern(), senderUserId);
            targetUserId = object.optLong(StringDecoder.decodeString("").intern(), targetUserId);
            String nextTargetName = object.optString(StringDecoder.decodeString("").intern(), "");
            if (!TextUtils.isEmpty(nextTargetName)) {
                targetName = nextTargetName;
            }
            exclusive = object.optBoolean(StringDecoder.decodeString("").intern(), exclusive) || targetUserId > 0L;
            String timeKey = StringDecoder.decodeString("").intern();
            String nextTime = object.optString(timeKey, "");
            if (!TextUtils.isEmpty(nextTime)) {
                time = nextTime;
            }
            count = Math.max(1, object.optInt(StringDecoder.decodeString("").intern(), count));
            openedCount = Math.max(0, object.optInt(StringDecoder.decodeString("").intern(), openedCount));
            JSONArray receivers = object.optJSONArray(StringDecoder.decodeString("").intern());
            if (receivers != null && receivers.length() > 0) {
                JSONObject receiver = receivers.optJSONObject(0);
                if (receiver != null) {
                    receiverName = receiver.optString(StringDecoder.decodeString("").intern(), receiverName);
                    receiverTime = receiver.optString(timeKey, receiverTime);
                    String receiverAmount = receiver.optString(amountKey, receiverAmountDisplay);
                    if (!TextUtils.isEmpty(receiverAmount)) {
                        receiverAmountDisplay = receiverAmount.replace(replaceTarget, replacement);
                    }
                }
            }
        }

        boolean isExpired() {
            return StringDecoder.decodeString("").intern().equalsIgnoreCase(status);
        }
    }

    private static class TransferPayload {
        final String orderId;
        final String amountDisplay;
        final String targetName;
        final String targetUserId;
        final String memo;

        private TransferPayload(String orderId, String amountDisplay, String targetName, String targetUserId, String memo) {
            this.orderId = orderId == null ? "" : orderId.trim();
            this.amountDisplay = TextUtils.isEmpty(amountDisplay) ? StringDecoder.decodeString("").intern() : amountDisplay.replace(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()).trim();
            this.targetName = TextUtils.isEmpty(targetName) ? StringDecoder.decodeString("").intern() : targetName.trim();
            this.targetUserId = targetUserId == null ? "" : targetUserId.trim();
            this.memo = memo == null ? "" : memo.trim();
        }

        static TransferPayload parse(String rawText) {
            if (TextUtils.isEmpty(rawText)) {
                return null;
            }
            String text = rawText.trim();
            if (!text.startsWith(StringDecoder.decodeString("").intern())) {
                return null;
            }
            text = text.substring(4).trim();
            String orderId = "";
            String marker = StringDecoder.decodeString("").intern();
            int orderIndex = text.indexOf(marker);
            if (orderIndex >= 0) {
                orderId = text.substring(orderIndex + 3).trim();
                text = text.substring(0, orderIndex).trim();
            }
            String memo = "";
            marker = StringDecoder.decodeString("").intern();
            int noteIndex = text.indexOf(marker);
            if (noteIndex >= 0) {
                memo = text.substring(noteIndex + 6).trim();
                text = text.substring(0, noteIndex).trim();
            }
            String targetUserId = "";
            String userIdMarker = StringDecoder.decodeString("").intern();
            int uidIndex = text.indexOf(userIdMarker);
            if (uidIndex < 0) {
                userIdMarker = StringDecoder.decodeString("").intern();
                uidIndex = text.indexOf(userIdMarker);
            }
            if (uidIndex >= 0) {
                targetUserId = text.substring(uidIndex + userIdMarker.length()).trim();
                text = text.substring(0, uidIndex).trim();
            }
            String amount = "";
            int amountIndex = Math.max(text.indexOf(StringDecoder.decodeString("").intern()), text.indexOf(StringDecoder.decodeString("").intern()));
            if (amountIndex >= 0) {
                String amountPart = text.substring(amountIndex).trim();
                int amountEnd = amountPart.indexOf(' ');
                amount = amountEnd > 0 ? amountPart.substring(0, amountEnd).trim() : amountPart;
            }
            String targetName = "";
            int toIndex = text.indexOf(StringDecoder.decodeString("").intern());
            if (toIndex >= 0) {
                targetName = text.substring(toIndex + 2).trim();
            }
            return new TransferPayload(orderId, amount, targetName, targetUserId, memo);
        }

        String displayStatusLine(boolean finished) {
            String status = finished ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
            String separator = StringDecoder.decodeString("").intern();
            if (!TextUtils.isEmpty(targetName)) {
                status = StringDecoder.decodeString("").intern() + targetName + separator + status;
            }
            if (!TextUtils.isEmpty(memo)) {
                status = status + separator + memo;
            }
            return status;
        }
    }

    private static class ContactCardPayload {
        final long userId;
        final String displayUid;
        final String name;
        final String remarkName;
        final String avatarKey;
        final String vipLevel;

        private ContactCardPayload(long userId, String userIdText, String name, String remarkName, String avatarKey, String vipLevel) {
            this.userId = userId;
            displayUid = GatDisplayUid.value(userIdText);
            this.name = firstNonEmpty(name, remarkName, displayUid, userId > 0 ? String.valueOf(userId) : StringDecoder.decodeString("").intern());
            this.remarkName = remarkName == null ? "" : remarkName.trim();
            this.avatarKey = avatarKey == null ? "" : avatarKey.trim();
            this.vipLevel = vipLevel == null ? "" : vipLevel.trim();
        }

        static ContactCardPayload fromJson(JSONObject object) {
            if (object == null) {
                return null;
            }
            String idKey = StringDecoder.decodeString("").intern();
            long userId = object.optLong(idKey, 0L);
            String userIdKey = StringDecoder.decodeString("").intern();
            userId = object.optLong(userIdKey, userId);
            if (userId <= 0L) {
                userId = parseFlexibleLong(firstNonEmpty(
                        object.optString(userIdKey, ""),
                        object.optString(idKey, ""),
                        object.optString(StringDecoder.decodeString("").intern(), "")
                ));
            }
            String displayUid = GatDisplayUid.value(
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    object.optString(StringDecoder.decodeString("").intern(), "")
            );
            String remarkKey = StringDecoder.decodeString("").intern();
            String name = firstNonEmpty(
                    object.optString(remarkKey, ""),
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    displayUid
            );
            return new ContactCardPayload(
                    userId,
                    displayUid,
                    name,
                    object.optString(remarkKey, ""),
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    object.optString(StringDecoder.decodeString("").intern(), "")
            );
        }

        static ContactCardPayload parse(String rawText) {
            if (TextUtils.isEmpty(rawText)) {
                return null;
            }
            String text = rawText.trim();
            if (!text.startsWith(StringDecoder.decodeString("").intern())) {
                return null;
            }
            String body = text.substring(4).trim();
            if (body.startsWith("")) {
                try {
                    return ContactCardPayload.fromJson(new JSONObject(body));
                } catch (Exception ignored) {
                }
            }
            if (TextUtils.isEmpty(body)) {
                return null;
            }
            return new ContactCardPayload(0L, "", body, "", "", "");
        }

        String displayName() {
            return firstNonEmpty(remarkName, name, StringDecoder.decodeString("").intern());
        }

        String toMessageContent() {
            JSONObject object = new JSONObject();
            try {
                object.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                object.put(StringDecoder.decodeString("").intern(), userId);
                object.put(StringDecoder.decodeString("").intern(), userId);
                object.put(StringDecoder.decodeString("").intern(), displayUid);
                object.put(StringDecoder.decodeString("").intern(), name);
                object.put(StringDecoder.decodeString("").intern(), remarkName);
                object.put(StringDecoder.decodeString("").intern(), avatarKey);
                object.put(StringDecoder.decodeString("").intern(), vipLevel);
            } catch (Exception ignored) {
            }
            return StringDecoder.decodeString("").intern() + object;
        }
    }

    private static class CardClipFrameLayout extends FrameLayout {
        private final Path clipPath = new Path();
        private final float radius;

        CardClipFrameLayout(Context context, float radius) {
            super(context);
            this.radius = radius;
            setWillNotDraw(false);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            clipPath.reset();
            clipPath.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
        }
    }
}
