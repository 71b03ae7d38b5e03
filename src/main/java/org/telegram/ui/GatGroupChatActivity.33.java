package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import apkmanager.stringen.v1.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private static class GroupCardPayload {
        final String groupId;
        final long chatId;
        final String title;
        final int memberCount;
        final String avatarKey;

        private GroupCardPayload(String groupId, long chatId, String title, int memberCount, String avatarKey) {
            this.groupId = groupId == null ? "" : groupId.trim();
            this.chatId = chatId;
            this.title = firstNonEmpty(title, StringDecoder._se_v1("").intern());
            this.memberCount = Math.max(0, memberCount);
            this.avatarKey = avatarKey == null ? "" : avatarKey.trim();
        }

        static GroupCardPayload fromJson(JSONObject object) {
            if (object == null) {
                return null;
            }
            String groupId = firstNonEmpty(
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    object.optString(StringDecoder._se_v1("").intern(), "")
            );
            long chatId = object.optLong(StringDecoder._se_v1("").intern(), 0);
            if (chatId < 0) {
                chatId = -chatId;
            }
            if (chatId <= 0) {
                chatId = parseFlexibleLong(groupId);
            }
            if (TextUtils.isEmpty(groupId) && chatId > 0) {
                groupId = String.valueOf(chatId);
            }
            String title = firstNonEmpty(
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    StringDecoder._se_v1("").intern()
            );
            int memberCount = object.optInt(StringDecoder._se_v1("").intern(), 0);
            String avatarKey = object.optString(StringDecoder._se_v1("").intern(), "");
            return new GroupCardPayload(groupId, chatId, title, memberCount, avatarKey);
        }

        static GroupCardPayload parse(String raw) {
            if (TextUtils.isEmpty(raw)) {
                return null;
            }
            String value = raw.trim();
            if (!value.startsWith(StringDecoder._se_v1("").intern())) {
                return null;
            }
            String content = value.substring(5).trim();
            if (content.startsWith("")) {
                try {
                    return fromJson(new JSONObject(content));
                } catch (Exception ignored) {
                }
            }
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            return new GroupCardPayload("", 0, content, 0, "");
        }

        String displayTitle() {
            return firstNonEmpty(title, StringDecoder._se_v1("").intern());
        }

        String groupContextId(long selfUid) {
            String prefix = StringDecoder._se_v1("").intern();
            return firstNonEmpty(groupId,
                    selfUid > 0 ? prefix + selfUid : "",
                    chatId > 0 ? prefix + chatId : "");
        }

        String memberLine() {
            return StringDecoder._se_v1("").intern();
        }

        String toMessageContent() {
            JSONObject object = new JSONObject();
            try {
                object.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                object.put(StringDecoder._se_v1("").intern(), groupId);
                object.put(StringDecoder._se_v1("").intern(), chatId);
                object.put(StringDecoder._se_v1("").intern(), title);
                object.put(StringDecoder._se_v1("").intern(), memberCount);
                object.put(StringDecoder._se_v1("").intern(), avatarKey);
            } catch (Exception ignored) {
            }
            return StringDecoder._se_v1("").intern() + object;
        }
    }

    private static class SendCircleButton extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path iconPath = new Path();

        SendCircleButton(Context context) {
            super(context);
            fillPaint.setColor(0xff1aad19);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(0x33000000);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(AndroidUtilities.dp(1));
            iconPaint.setColor(0xffffffff);
            iconPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float radius = Math.min(w, h) * .47f;
            float cx = w / 2f;
            float cy = h / 2f;
            canvas.drawCircle(cx, cy, radius, fillPaint);
            canvas.drawCircle(cx, cy, radius - AndroidUtilities.dp(.5f), strokePaint);

            iconPath.reset();
            iconPath.moveTo(w * .30f, h * .50f);
            iconPath.lineTo(w * .72f, h * .28f);
            iconPath.lineTo(w * .58f, h * .72f);
            iconPath.lineTo(w * .49f, h * .56f);
            iconPath.lineTo(w * .30f, h * .50f);
            canvas.drawPath(iconPath, iconPaint);
        }
    }

    private static class ChatEmojiItem {
        final long id;
        final String category;
        final String title;
        final String imageUrl;
        final String imageData;
        final String mimeType;
        final String contentHash;
        private boolean bitmapDecoded;
        private Bitmap decodedBitmap;

        ChatEmojiItem(long id, String category, String title, String imageUrl, String imageData, String mimeType, String contentHash) {
            this.id = id;
            this.category = category;
            this.title = title;
            this.imageUrl = imageUrl;
            this.imageData = imageData;
            this.mimeType = mimeType;
            this.contentHash = contentHash;
        }

        static ChatEmojiItem from(JSONObject object, String fallbackCategory) {
            String imageUrlKey;
            return new ChatEmojiItem(
                    object.optLong(StringDecoder._se_v1("").intern(), 0),
                    object.optString(StringDecoder._se_v1("").intern(), fallbackCategory),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    object.optString(imageUrlKey = StringDecoder._se_v1("").intern(), ""),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    normalizeGroupChatEmojiMime(
                            object.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()),
                            object.optString(imageUrlKey, "")
                    ),
                    object.optString(StringDecoder._se_v1("").intern(), "")
            );
        }

        Bitmap bitmap() {
            if (!bitmapDecoded) {
                bitmapDecoded = true;
                if (!TextUtils.isEmpty(imageData)) {
                    try {
                        byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
                        decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (Exception ignored) {
                    }
                }
            }
            return decodedBitmap;
        }

        String cacheKey() {
            if (!TextUtils.isEmpty(contentHash)) {
                return contentHash;
            }
            String separator = StringDecoder._se_v1("").intern();
            return category + separator + id + separator + imageUrl;
        }
    }

    private static class MediaLabel {
        final String text;
        final String type;
        final String durationText;

        MediaLabel(String text, String type) {
            this(text, type, "");
        }

        MediaLabel(String text, String type, String durationText) {
            this.text = text;
            this.type = type;
            this.durationText = durationText;
        }
    }

    private long chatId;
    private String groupId = StringDecoder._se_v1("").intern();

}
