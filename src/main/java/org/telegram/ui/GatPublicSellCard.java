/*
 * Builds and draws a chat card for a sell order. A card comes either from a JSON snapshot matched
 * to a known order id (fromSnapshot) or from message text that matches a pattern and carries a
 * text-URL entity whose link yields the order id (parse with orderId). Amounts go through money,
 * which accepts only strings that match a pattern and prints them with two decimals. createView
 * picks background artwork from method and status, then draws the amount and status label at fixed
 * spots in a 539x221 design space scaled to the view width. label, title, summary and key derive
 * text from the fields, and failed returns a copy with a replaced status.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import apkmanager.stringen.v1.StringDecoder;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;

/**
 * Immutable value type: every field is final and set once in the constructor, so a status change
 * means building a new card, as failed does.
 */
final class GatPublicSellCard {
    /**
     * Compiled once. parse needs the whole message text to match, then reads group 1 as the amount
     * and group 2 as the method.
     */
    private static final Pattern MESSAGE = Pattern.compile(StringDecoder.decodeString("").intern());

    final String orderId;
    final String amount;
    final String method;
    final String status;
    final String role;
    final String detailId;
    final boolean canBuy;
    final boolean reserved;

    GatPublicSellCard(String orderId, String amount, String method, String status, String role,
            String detailId, boolean canBuy, boolean reserved) {
        this.orderId = orderId;
        this.amount = amount;
        this.method = method;
        this.status = status;
        this.role = role;
        this.detailId = detailId;
        this.canBuy = canBuy;
        this.reserved = reserved;
    }

    /**
     * Returns null unless the nested item exists, its id equals orderId, its type is the accepted
     * one, its method is one of two values, its amount passes money and its status is one of four
     * values.
     */
    static GatPublicSellCard fromSnapshot(String orderId, JSONObject data) {
        JSONObject item = data == null ? null
                : data.optJSONObject(StringDecoder.decodeString("").intern());
        if (item == null
                || !orderId.equals(item.optString(StringDecoder.decodeString("").intern()))) {
            return null;
        }
        String orderType = item.optString(StringDecoder.decodeString("").intern());
        if (!StringDecoder.decodeString("").intern().equals(orderType)) {
            return null;
        }
        String method = item.optString(StringDecoder.decodeString("").intern());
        String amount = money(item.optString(StringDecoder.decodeString("").intern()));
        String status = item.optString(StringDecoder.decodeString("").intern());
        String role = item.optString(StringDecoder.decodeString("").intern());
        boolean validMethod = StringDecoder.decodeString("").intern().equals(method)
                || StringDecoder.decodeString("").intern().equals(method);
        boolean validStatus = StringDecoder.decodeString("").intern().equals(status)
                || StringDecoder.decodeString("").intern().equals(status)
                || StringDecoder.decodeString("").intern().equals(status)
                || StringDecoder.decodeString("").intern().equals(status);
        if (!validMethod || amount == null || !validStatus) {
            return null;
        }
        boolean reserved = item.optBoolean(StringDecoder.decodeString("").intern());
        // All four conditions must hold for a buy action: one specific status, not reserved, one
        // specific role, and a server-side boolean flag in the item.
        boolean canBuy = StringDecoder.decodeString("").intern().equals(status)
                && !reserved && StringDecoder.decodeString("").intern().equals(role)
                && item.optBoolean(StringDecoder.decodeString("").intern());
        return new GatPublicSellCard(orderId, amount, method, status, role,
                item.optString(StringDecoder.decodeString("").intern()), canBuy, reserved);
    }

    /**
     * Returns null for null or non-matching input; otherwise normalizes the scale, so "12.5"
     * becomes "12.50" and "3" becomes "3.00".
     */
    private static String money(String value) {
        return value != null && value.matches(StringDecoder.decodeString("").intern())
                ? new BigDecimal(value).setScale(2).toPlainString() : null;
    }

    /**
     * Accepts a link only when both its scheme and host equal fixed values and its query parameter
     * matches a pattern. The catch turns parse problems into null, including getQueryParameter
     * throwing UnsupportedOperationException on non-hierarchical URIs.
     */
    static String orderId(String link) {
        if (link == null) {
            return null;
        }
        try {
            Uri uri = Uri.parse(link);
            if (!StringDecoder.decodeString("").intern().equals(uri.getScheme())
                    || !StringDecoder.decodeString("").intern().equals(uri.getHost())) {
                return null;
            }
            String value = uri.getQueryParameter(StringDecoder.decodeString("").intern());
            return value != null
                    && value.matches(StringDecoder.decodeString("").intern())
                    ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds a card from message text alone, so it has no status, role or detail id. createView
     * counts the empty status as closed, and canBuy is false.
     */
    static GatPublicSellCard parse(MessageObject messageObject) {
        if (messageObject == null || messageObject.messageOwner == null
                || messageObject.messageOwner.message == null) {
            return null;
        }
        String text = messageObject.messageOwner.message;
        Matcher matcher = MESSAGE.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        // The link must be a text-URL entity that starts right after the first newline and is
        // exactly 7 characters long. With no newline, indexOf gives -1, so the offset must be 0.
        // The first entity that yields an order id wins, and later entities are ignored.
        for (TLRPC.MessageEntity entity : messageObject.messageOwner.entities) {
            if (!(entity instanceof TLRPC.TL_messageEntityTextUrl)
                    || entity.offset != text.indexOf('\n') + 1 || entity.length != 7) {
                continue;
            }
            String orderId = orderId(entity.url);
            if (orderId == null) {
                continue;
            }
            String amount = money(matcher.group(1));
            String method = matcher.group(2);
            return new GatPublicSellCard(orderId, amount,
                    StringDecoder.decodeString("").intern().equals(method)
                            ? StringDecoder.decodeString("").intern()
                            : StringDecoder.decodeString("").intern(),
                    "", "", "", false, false);
        }
        return null;
    }

    /**
     * A finished card never opens. Otherwise it opens when buying is allowed, or when the role is
     * one of two values and detailId matches a pattern.
     */
    boolean canOpen() {
        return !finished() && (canBuy
                || ((StringDecoder.decodeString("").intern().equals(role)
                || StringDecoder.decodeString("").intern().equals(role))
                && detailId.matches(StringDecoder.decodeString("").intern())));
    }

    /**
     * Returns a fixed-size View whose onDraw paints everything. The width passed in decides both
     * the scale and the height.
     */
    View createView(Context context, int widthPx) {
        boolean wechat = StringDecoder.decodeString("").intern().equals(method);
        boolean paid = StringDecoder.decodeString("").intern().equals(status);
        boolean failed = StringDecoder.decodeString("").intern().equals(status);
        boolean closed = failed
                || status.isEmpty()
                || StringDecoder.decodeString("").intern().equals(status);
        // Six drawables: a wechat or alipay set, then success if paid, else cancelled if closed,
        // else pending. Paid is checked first, so a paid card is never drawn as cancelled.
        int resource = wechat
                ? paid ? R.drawable.im_public_sell_wechat_success
                : closed ? R.drawable.im_public_sell_wechat_cancelled
                : R.drawable.im_public_sell_wechat_pending
                : paid ? R.drawable.im_public_sell_alipay_success
                : closed ? R.drawable.im_public_sell_alipay_cancelled
                : R.drawable.im_public_sell_alipay_pending;
        // mutate() keeps this card's drawable state separate from other users of the same
        // resource.
        Drawable background = context.getResources().getDrawable(resource).mutate();
        View view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // The paint is shared between labels, so each call resets typeface, size, alignment,
            // style and color. Text is centered on x, and it shrinks in proportion when too wide:
            // size 36 measuring 210 against a 168 limit becomes 36*168/210 = 28.8. The baseline
            // puts the midpoint between ascent and descent on center. An outline draws a white
            // 4-unit stroke under the fill.
            private void drawLabel(Canvas canvas, String text, float x, float center,
                    float maxWidth, float size, boolean bold, int color, boolean outline) {
                paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                paint.setTextSize(size);
                paint.setTextAlign(Paint.Align.CENTER);
                float width = paint.measureText(text);
                if (width > maxWidth) {
                    paint.setTextSize(size * maxWidth / width);
                }
                float baseline = center - (paint.ascent() + paint.descent()) / 2f;
                if (outline) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4f);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(text, x, baseline, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawText(text, x, baseline, paint);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                // Card artwork and label positions use a fixed 539x221 design space
                float scale = getWidth() / 539f;
                canvas.scale(scale, scale);
                // Bounds are in design units because the canvas is already scaled; a 1078 px wide
                // view gives scale 2.
                background.setBounds(0, 0, 539, 221);
                background.draw(canvas);
                // Vertical centers differ by a few units per artwork variant to match where each
                // background image leaves room for the amount.
                drawLabel(canvas, amount,
                        wechat ? 350f : 355f,
                        wechat ? (paid ? 88f : failed ? 90f : 89f)
                                : paid ? 94f : 91f,
                        168f, 36f, false, Color.BLACK, false);
                // Finished cards get a wider label limit (380 vs 276) and a white outline. Text is
                // green when paid, dark red when failed and black otherwise.
                drawLabel(canvas, label(),
                        wechat ? 269f : 282f,
                        wechat ? (paid ? 161f : failed ? 164f : 158f)
                                : paid ? 167f : failed ? 164f : 162f,
                        finished() ? 380f : 276f, 32f, true,
                        paid ? 0xFF008500 : failed ? 0xFF8F160B : Color.BLACK,
                        finished());
                canvas.restore();
            }
        };
        view.setContentDescription(summary());
        // Height keeps the 539:221 ratio; for example, 300 px wide gives round(123.006) = 123 px
        // tall.
        view.setLayoutParams(new LinearLayout.LayoutParams(widthPx,
                Math.round(widthPx * 221f / 539f)));
        return view;
    }

    /**
     * Keeps the order id, amount and method, and sets a fixed status. It clears role, detail id,
     * canBuy and reserved, so the copy can no longer be bought.
     */
    GatPublicSellCard failed() {
        return new GatPublicSellCard(orderId, amount, method,
                StringDecoder.decodeString("").intern(), "", "", false, false);
    }

    /**
     * True for exactly two status values; these decide the label width and outline in onDraw and
     * block canOpen.
     */
    boolean finished() {
        return StringDecoder.decodeString("").intern().equals(status)
                || StringDecoder.decodeString("").intern().equals(status);
    }

    /**
     * Joins the visible summary with role, detailId and canBuy, so cards that read the same but
     * allow different actions get different keys.
     */
    String key() {
        return summary() + StringDecoder.decodeString("").intern()
                + role + StringDecoder.decodeString("").intern() + detailId + StringDecoder.decodeString("").intern() + canBuy;
    }

    /**
     * Status checks run in a fixed order. Only when none of them match do reserved (split by role)
     * and then canBuy choose the text.
     */
    String label() {
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (status.isEmpty()) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (reserved) {
            return StringDecoder.decodeString("").intern().equals(role)
                    ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        }
        return canBuy ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern();
    }

    /**
     * Used both as the view's content description and as the start of key.
     */
    String summary() {
        return title() + StringDecoder.decodeString("").intern()
                + amount + StringDecoder.decodeString("").intern() + label();
    }

    /**
     * Two-way choice on method; any method other than the matched one gets the second title.
     */
    String title() {
        return StringDecoder.decodeString("").intern().equals(method)
                ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
    }
}
