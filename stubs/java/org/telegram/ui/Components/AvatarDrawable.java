// Stand-in for the framework's avatar placeholder: a coloured circle (colour picked by the id) with the initials of
// a user's or chat's name.
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;

public class AvatarDrawable extends Drawable {
    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials = "";

    public AvatarDrawable() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(AndroidUtilities.bold());
        textPaint.setTextSize(AndroidUtilities.dp(18));
        circlePaint.setColor(COLORS[0]);
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        invalidateSelf();
    }

    /**
     * The account is ignored and the colour comes from the id alone, unlike the framework's
     * drawable, which follows a colour set on the user's profile, as UserObject.getColorId does
     * here.
     */
    public void setInfo(int account, TLRPC.User user) {
        if (user != null) {
            setInfo(user.id, user.first_name, user.last_name);
        }
    }

    public void setInfo(int account, TLRPC.Chat chat) {
        if (chat != null) {
            setInfo(chat.id, chat.title, null);
        }
    }

    public void setInfo(long id, String firstName, String lastName) {
        circlePaint.setColor(COLORS[(int) Math.abs(id % COLORS.length)]);
        StringBuilder builder = new StringBuilder();
        appendInitial(builder, firstName);
        appendInitial(builder, lastName);
        initials = builder.toString().toUpperCase();
        invalidateSelf();
    }

    private static void appendInitial(StringBuilder builder, String name) {
        String value = name == null ? "" : name.trim();
        if (!value.isEmpty()) {
            builder.appendCodePoint(value.codePointAt(0));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint);
        if (!initials.isEmpty()) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(initials, bounds.exactCenterX(), baseline, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
