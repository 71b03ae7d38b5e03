// Stand-in for the framework's theme: one light colour table read by key, the shared chat paints, and drawable helpers.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;

import org.telegram.messenger.AndroidUtilities;

public class Theme {
    public interface ResourcesProvider {
    }

    private static int[] colors = new int[32];
    private static int colorCount;

    public static final int key_dialogBackground = key(0xffffffff);
    public static final int key_dialogTextBlack = key(0xff222222);
    public static final int key_divider = key(0xffd9d9d9);
    public static final int key_listSelector = key(0x0f000000);
    public static final int key_chat_emojiPanelBackground = key(0xfff0f2f5);
    public static final int key_chat_emojiPanelIcon = key(0xff8a8f95);
    public static final int key_chat_inBubble = key(0xffffffff);
    public static final int key_chat_outBubble = key(0xffdcf8c6);
    public static final int key_chat_messageTextIn = key(0xff000000);
    public static final int key_chat_messageTextOut = key(0xff000000);
    public static final int key_chat_messageLinkIn = key(0xff2678b6);
    public static final int key_chat_messageLinkOut = key(0xff2678b6);
    public static final int key_chat_inTimeText = key(0xffa1aab3);
    public static final int key_chat_outTimeText = key(0xff70b15c);
    public static final int key_checkbox = key(0xff5ec245);

    public static Paint checkboxPaint;
    public static TextPaint chat_msgTextPaint;
    public static TextPaint chat_timePaint;

    private static int key(int color) {
        colors[colorCount] = color;
        return colorCount++;
    }

    /**
     * Each key is an index into the fixed light table that key() fills, so colours here never
     * follow a chosen theme or resources provider, unlike Telegram, where getColor reads the
     * current theme.
     */
    public static int getColor(int key) {
        return colors[key];
    }

    public static void createCommonResources(Context context) {
        if (checkboxPaint == null) {
            checkboxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        checkboxPaint.setColor(getColor(key_checkbox));
    }

    /**
     * fontsOnly is ignored and message text is fixed at 16 dp in this stub, while Telegram sizes
     * chat text from the user's font size setting.
     */
    public static void createChatResources(Context context, boolean fontsOnly) {
        createCommonResources(context);
        if (chat_msgTextPaint == null) {
            chat_msgTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            chat_timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        }
        chat_msgTextPaint.setTextSize(AndroidUtilities.dp(16));
        chat_timePaint.setTextSize(AndroidUtilities.dp(12));
    }

    public static Drawable createRoundRectDrawable(int radius, int color) {
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setColor(color);
        return drawable;
    }

    // a touch highlight in the given colour; type 2 spreads over the whole view, the others stay in its bounds
    public static Drawable createSelectorDrawable(int color, int type) {
        return new RippleDrawable(ColorStateList.valueOf(color), null, type == 2 ? null : new ColorDrawable(0xffffffff));
    }

    // a message bubble: rounded, with smaller corners on the side where it joins the bubbles above and below
    public static class MessageDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final boolean outgoing;
        private final int type;
        private boolean topNear;
        private boolean bottomNear;
        private int top;

        public MessageDrawable(int type, boolean outgoing, boolean selected) {
            this.type = type;
            this.outgoing = outgoing;
            int color = getColor(outgoing ? key_chat_outBubble : key_chat_inBubble);
            paint.setColor(selected ? darker(color) : color);
        }

        private static int darker(int color) {
            return (color & 0xff000000) | ((int) (((color >> 16) & 0xff) * 0.9f) << 16)
                    | ((int) (((color >> 8) & 0xff) * 0.9f) << 8) | (int) ((color & 0xff) * 0.9f);
        }

        public void setTop(int top, int backgroundWidth, int backgroundHeight, boolean topNear, boolean bottomNear) {
            this.top = top;
            this.topNear = topNear;
            this.bottomNear = bottomNear;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            float big = AndroidUtilities.dp(type == 1 ? 14 : 16);
            float small = AndroidUtilities.dp(6);
            float sideTop = topNear ? small : big;
            float sideBottom = bottomNear ? small : big;
            rect.set(getBounds());
            rect.offset(0, -top);
            float[] radii = outgoing
                    ? new float[]{big, big, sideTop, sideTop, sideBottom, sideBottom, big, big}
                    : new float[]{sideTop, sideTop, big, big, big, big, sideBottom, sideBottom};
            Path path = new Path();
            path.addRoundRect(rect, radii, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
