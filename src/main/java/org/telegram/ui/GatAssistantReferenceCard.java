/*
 * Builds the pieces of a quick-table reference card: a rounded white background, link and heading
 * views scaled by a ratio, and a heading rendered to a bitmap. completeQuickTable then rewrites a
 * saved image file with that heading stacked above it and an optional timestamp footer below.
 * Every size goes through px, so ratio 1 maps three points to one dp, and 694 pixels is the
 * reference width the image scale is measured against.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;

final class GatAssistantReferenceCard {
    private static final int INK = 0xFF1E4CA3;

    private GatAssistantReferenceCard() {
    }

    /**
     * Corner radius and stroke scale with ratio; the stroke is at least one pixel so it never
     * vanishes at small ratios.
     */
    static GradientDrawable background(float ratio) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(px(ratio, 12));
        drawable.setStroke(Math.max(1, px(ratio, 2)), 0xFF2854A0);
        return drawable;
    }

    static void completeQuickTable(File imageFile, Bitmap heading, String timestamp)
        throws IOException {
        // A null decode, for a missing or unreadable file, is raised as IOException before any
        // bitmap is allocated.
        Bitmap source = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (source == null) throw new IOException(StringDecoder.decodeString("").intern());
        Bitmap complete = null;
        try {
            // The source width sets the scale against 694 pixels, and the heading keeps its aspect
            // ratio at that width: a 694x64 heading over a 1388-wide image becomes 128 high, and
            // the footer round(48*2)=96.
            float ratio = source.getWidth() / 694f;
            int headingHeight = heading == null ? 0 : Math.max(1,
                Math.round(source.getWidth() * (float) heading.getHeight() / heading.getWidth()));
            // An empty timestamp leaves no footer at all.
            int footerHeight = timestamp.isEmpty() ? 0 : Math.max(1, Math.round(48 * ratio));
            complete = Bitmap.createBitmap(source.getWidth(),
                source.getHeight() + headingHeight + footerHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(complete);
            if (heading != null) {
                canvas.drawBitmap(heading, null,
                    new android.graphics.Rect(0, 0, source.getWidth(), headingHeight),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            canvas.drawBitmap(source, null,
                new android.graphics.Rect(0, headingHeight, source.getWidth(),
                    headingHeight + source.getHeight()), null);
            if (footerHeight > 0) {
                Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                fill.setColor(0xFF999999);
                canvas.drawRect(0, headingHeight + source.getHeight(), source.getWidth(),
                    complete.getHeight(), fill);
                fill.setColor(Color.WHITE);
                fill.setTypeface(AndroidUtilities.bold());
                fill.setTextSize(26.5f * ratio);
                fill.setTextAlign(Paint.Align.RIGHT);
                Paint.FontMetrics metrics = fill.getFontMetrics();
                // The text is right-aligned 23 scaled pixels from the right edge; ascent is
                // negative, so halving footerHeight-ascent-descent centres the glyphs vertically
                // in the footer.
                canvas.drawText(timestamp, source.getWidth() - 23f * ratio,
                    headingHeight + source.getHeight() +
                        (footerHeight - metrics.ascent - metrics.descent) / 2f, fill);
            }
            // The file is overwritten in place with the composed image; a failed compress is
            // raised as IOException.
            try (FileOutputStream output = new FileOutputStream(imageFile)) {
                if (!complete.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException(StringDecoder.decodeString("").intern());
                }
            }
        } finally {
            // Both bitmaps are recycled whether or not writing succeeded; the caller's heading
            // bitmap is left alone.
            source.recycle();
            if (complete != null) complete.recycle();
        }
    }

    static TextView downloadLink(Context context, float ratio, String text) {
        TextView link = new TextView(context);
        link.setText(text);
        link.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8f * ratio);
        link.setTypeface(AndroidUtilities.bold());
        link.setTextColor(INK);
        link.setIncludeFontPadding(false);
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.setPadding(px(ratio, 15), px(ratio, 12), px(ratio, 15), px(ratio, 12));
        link.setMinHeight(px(ratio, 94));
        // Extra spacing brings lines to 40 points apart; max keeps it at zero when the font's own
        // spacing is already larger.
        link.setLineSpacing(Math.max(0f, px(ratio, 40) - link.getPaint().getFontSpacing()), 1f);
        return link;
    }

    static View heading(Context context, float ratio, String text) {
        FrameLayout container = new FrameLayout(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.im_assistant_quick_table_icon);
        row.addView(icon, new LinearLayout.LayoutParams(
            px(ratio, 33), px(ratio, 33)));
        TextView title = new TextView(context);
        title.setText(text);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8f * ratio);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(INK);
        title.setIncludeFontPadding(false);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = px(ratio, 8);
        row.addView(title, titleParams);
        // The row fills the container and centres icon and title; the rule added after it is drawn
        // on top along the bottom edge.
        container.addView(row, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View line = new View(context);
        line.setBackgroundColor(0xFF2854A0);
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, Math.max(1, px(ratio, 2)));
        lineParams.gravity = Gravity.BOTTOM;
        container.addView(line, lineParams);
        return container;
    }

    /**
     * Converts design points to pixels as density*ratio*points/3, rounded to the nearest pixel.
     */
    private static int px(float ratio, float points) {
        return Math.round(AndroidUtilities.density * ratio * points / 3f);
    }

    static Bitmap quickTableHeading(Context context) {
        // Dividing by density cancels it in px, so sizes come out the same in pixels on every
        // device: px(ratio,33) = round(3.9885*33/3) = 44, and the bottom rule is 3 pixels thick.
        View heading = heading(context, 3.9885058f / AndroidUtilities.density,
            StringDecoder.decodeString("").intern());
        // Measured and laid out at exactly 694x64 pixels, the reference width completeQuickTable
        // scales against, and drawn over white so the bitmap is opaque.
        heading.measure(View.MeasureSpec.makeMeasureSpec(694, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        heading.layout(0, 0, 694, 64);
        Bitmap bitmap = Bitmap.createBitmap(694, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        heading.draw(canvas);
        return bitmap;
    }
}
