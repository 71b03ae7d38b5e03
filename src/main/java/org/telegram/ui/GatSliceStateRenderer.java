/*
 * Builds screens from image slices stored as drawable resources whose names encode a prefix, an
 * optional text marker, an index and a source-pixel rectangle. Each public draw method forms a
 * prefix from a decoded string plus the caller's index and passes it to one drawState chain, which
 * lists matching drawables by reflection (collectLayers), sorts them, filters them, and adds one
 * ImageView per remaining slice to the parent FrameLayout. Source pixels are turned into dp by
 * sourceDp, which assumes a 3x source image and scales it to the screen width. The returned
 * RenderedSlice list keeps each slice's source rectangle so callers can hit-test or match slices
 * afterwards.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LayoutHelper;

final class GatSliceStateRenderer {
    /**
     * Source images are treated as 3x, so 3 source pixels make 1 dp before screen-width scaling.
     */
    private static final float SOURCE_SCALE = 3.0f;

    private GatSliceStateRenderer() {
    }

    static List<RenderedSlice> drawAddFriendState(FrameLayout parent, Context context, int index, boolean includeText) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, includeText, true, Integer.MIN_VALUE, true);
    }

    /**
     * Draws no full-screen background and shifts every slice by the given pixel offset, but the
     * returned slices keep their unshifted source coordinates.
     */
    static List<RenderedSlice> drawAdminLongPressMenuOverlay(FrameLayout parent, Context context, int index, int xPixel, int yPixel) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, true, true, Integer.MIN_VALUE, true, xPixel, yPixel, true);
    }

    static List<RenderedSlice> drawAdminLongPressState(FrameLayout parent, Context context, int index) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, true, true);
    }

    static List<RenderedSlice> drawChatDetailState(FrameLayout parent, Context context, int index) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, true, true);
    }

    /**
     * Only slices whose top is at or below topPixel are drawn, and full backgrounds are always
     * left out.
     */
    static List<RenderedSlice> drawChatDetailStateRegion(FrameLayout parent, Context context, int index, int topPixel) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, true, true, topPixel);
    }

    static List<RenderedSlice> drawCollectState(FrameLayout parent, Context context, int index, boolean includeText) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, includeText, true);
    }

    static List<RenderedSlice> drawMemberLongPressMenuOverlay(FrameLayout parent, Context context, int index) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, true, true, Integer.MIN_VALUE, true);
    }

    static List<RenderedSlice> drawMemberLongPressMenuOverlay(FrameLayout parent, Context context, int index, int xPixel, int yPixel) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, true, true, Integer.MIN_VALUE, true, xPixel, yPixel, true);
    }

    static List<RenderedSlice> drawMemberLongPressState(FrameLayout parent, Context context, int index) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, true, true);
    }

    static List<RenderedSlice> drawMemberGroupPageState(FrameLayout parent, Context context, int index) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, true, true);
    }

    static List<RenderedSlice> drawTransferState(FrameLayout parent, Context context, int index, boolean includeText) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + index, includeText, true);
    }

    /**
     * Places a child at a source-pixel rectangle, anchored top-left, after converting every value
     * with sourceDp.
     */
    static void addViewPx(FrameLayout parent, View child, int leftPx, int topPx, int widthPx, int heightPx) {
        parent.addView(child, LayoutHelper.createFrame(sourceDp(widthPx), sourceDp(heightPx), Gravity.LEFT | Gravity.TOP, sourceDp(leftPx), sourceDp(topPx), 0, 0));
    }

    /**
     * Adds a plain clickable View over a source-pixel rectangle; a null action makes taps do
     * nothing.
     */
    static void addClickPx(FrameLayout parent, int leftPx, int topPx, int widthPx, int heightPx, Runnable action) {
        View clickLayer = new View(parent.getContext());
        clickLayer.setClickable(true);
        clickLayer.setOnClickListener(v -> {
            if (action != null) {
                action.run();
            }
        });
        addViewPx(parent, clickLayer, leftPx, topPx, widthPx, heightPx);
    }

    private static List<RenderedSlice> drawState(FrameLayout parent, Context context, String prefix, boolean includeText, boolean decorateText) {
        return drawState(parent, context, prefix, includeText, decorateText, Integer.MIN_VALUE);
    }

    private static List<RenderedSlice> drawState(FrameLayout parent, Context context, String prefix, boolean includeText, boolean decorateText, int topPixelLimit) {
        return drawState(parent, context, prefix, includeText, decorateText, topPixelLimit, false);
    }

    private static List<RenderedSlice> drawState(FrameLayout parent, Context context, String prefix, boolean includeText, boolean decorateText, int topPixelLimit, boolean skipFullBackground) {
        return drawState(parent, context, prefix, includeText, decorateText, topPixelLimit, skipFullBackground, 0, 0, false);
    }

    /**
     * Sorts the layers, drops the ones the flags exclude, then adds the rest in sorted order, so
     * later slices are drawn above earlier ones.
     */
    private static List<RenderedSlice> drawState(FrameLayout parent, Context context, String prefix, boolean includeText, boolean decorateText, int topPixelLimit, boolean skipFullBackground, int offsetXPixel, int offsetYPixel, boolean pinDecoratedPosition) {
        List<SliceLayer> sortedLayers = collectLayers(prefix);
        List<RenderedSlice> renderedSlices = new ArrayList<>();
        // Priority ranking is used only when the prefix equals one of two decoded names; for other
        // prefixes the sort starts at the background rule.
        boolean rankLayers = StringDecoder._se_v1("").intern().equals(prefix)
                || StringDecoder._se_v1("").intern().equals(prefix);
        // Order: priority when ranking, then full backgrounds first, then images before text, then
        // larger area first when decorateText is set, and finally ascending index.
        Collections.sort(sortedLayers, (a, b) -> {
            if (rankLayers) {
                int priorityCompare = Integer.compare(priority(a), priority(b));
                if (priorityCompare != 0) {
                    return priorityCompare;
                }
            }
            if (a.fullBackground != b.fullBackground) {
                return a.fullBackground ? -1 : 1;
            }
            if (a.text != b.text) {
                return a.text ? 1 : -1;
            }
            if (decorateText) {
                int areaCompare = Integer.compare(b.areaPx(), a.areaPx());
                if (areaCompare != 0) {
                    return areaCompare;
                }
            }
            return Integer.compare(a.index, b.index);
        });

        for (SliceLayer layer : sortedLayers) {
            if (skipFullBackground && layer.fullBackground) {
                continue;
            }
            // Integer.MIN_VALUE means no limit; otherwise backgrounds and slices starting above
            // the limit are skipped.
            if (topPixelLimit != Integer.MIN_VALUE && (layer.fullBackground || layer.topPx < topPixelLimit)) {
                continue;
            }
            if (layer.text && !includeText) {
                continue;
            }
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(layer.resId);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The view is always placed with the offset applied.
            addViewPx(parent, imageView, layer.leftPx + offsetXPixel, layer.topPx + offsetYPixel, layer.widthPx, layer.heightPx);
            int leftPx = layer.leftPx;
            int topPx = layer.topPx;
            // With pinDecoratedPosition the recorded position stays at the source coordinates, so
            // hit tests against source rectangles still match the shifted view.
            if (!pinDecoratedPosition) {
                leftPx += offsetXPixel;
                topPx += offsetYPixel;
            }
            renderedSlices.add(new RenderedSlice(imageView, layer.text, layer.index, leftPx, topPx, layer.widthPx, layer.heightPx));
        }
        return renderedSlices;
    }

    /**
     * Lower values sort first: 0 for full background, 1 for a short full-width strip at the origin
     * (height under 500), 2 for a 979-wide slice taller than 1500, 3 for other images including
     * tall full-width ones, and 4 for text.
     */
    private static int priority(SliceLayer layer) {
        if (layer.fullBackground) {
            return 0;
        }
        if (!layer.text && layer.leftPx == 0 && layer.topPx == 0 && layer.widthPx == 1125) {
            return layer.heightPx < 500 ? 1 : 3;
        }
        if (!layer.text && layer.widthPx == 979 && layer.heightPx > 1500) {
            return 2;
        }
        return layer.text ? 4 : 3;
    }

    /**
     * The regex is built from decoded strings around the quoted prefix; group 1 is the optional
     * text marker and groups 2 to 6 are index, left, top, width and height.
     */
    private static List<SliceLayer> collectLayers(String prefix) {
        Pattern namePattern = Pattern.compile(StringDecoder._se_v1("").intern() + Pattern.quote(prefix) + StringDecoder._se_v1("").intern());
        List<SliceLayer> result = new ArrayList<>();
        // Reads every public field of R.drawable and keeps only the names that match the whole
        // pattern.
        for (Field field : R.drawable.class.getFields()) {
            Matcher matcher = namePattern.matcher(field.getName());
            if (!matcher.matches()) {
                continue;
            }
            // getInt(null) reads the static resource id; a name whose numbers cannot be parsed is
            // skipped without error.
            try {
                result.add(new SliceLayer(
                        field.getInt(null),
                        matcher.group(1) != null,
                        Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3)),
                        Integer.parseInt(matcher.group(4)),
                        Integer.parseInt(matcher.group(5)),
                        Integer.parseInt(matcher.group(6))
                ));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Example: 1125 source px gives 375 before scaling, which equals the full width on a 375 dp
     * screen and becomes 414 on a 414 dp screen.
     */
    private static float sourceDp(int px) {
        return px / SOURCE_SCALE * scaleFactor();
    }

    /**
     * Screen width in dp divided by 375; a zero or negative width falls back to 375, giving a
     * factor of 1.
     */
    private static float scaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0.0f) {
            widthDp = 375.0f;
        }
        return widthDp / 375.0f;
    }

    /**
     * One drawable slice as parsed from its resource name, in source pixels.
     */
    private static final class SliceLayer {
        final int resId;
        final boolean text;
        final int index;
        final int leftPx;
        final int topPx;
        final int widthPx;
        final int heightPx;
        final boolean fullBackground;

        SliceLayer(int resId, boolean text, int index, int leftPx, int topPx, int widthPx, int heightPx) {
            this.resId = resId;
            this.text = text;
            this.index = index;
            this.leftPx = leftPx;
            this.topPx = topPx;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            // A full background is a non-text slice at the origin covering at least 1125 by 2436
            // source pixels.
            this.fullBackground = !text && leftPx == 0 && topPx == 0 && widthPx >= 1125 && heightPx >= 2436;
        }

        int areaPx() {
            return widthPx * heightPx;
        }
    }

    /**
     * A slice that has been added to the parent, with its view and the recorded source rectangle
     * used for hit tests.
     */
    static final class RenderedSlice {
        final ImageView view;
        final boolean text;
        final int index;
        final int leftPx;
        final int topPx;
        final int widthPx;
        final int heightPx;

        RenderedSlice(ImageView view, boolean text, int index, int leftPx, int topPx, int widthPx, int heightPx) {
            this.view = view;
            this.text = text;
            this.index = index;
            this.leftPx = leftPx;
            this.topPx = topPx;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
        }

        /**
         * Bounds are inclusive and use integer halves; for example left 100 and width 51 gives
         * centerX 125, which lies inside a box from 100 to 200.
         */
        boolean centerIn(int leftPx, int topPx, int widthPx, int heightPx) {
            int centerX = this.leftPx + this.widthPx / 2;
            int centerY = this.topPx + this.heightPx / 2;
            return centerX >= leftPx && centerX <= leftPx + widthPx && centerY >= topPx && centerY <= topPx + heightPx;
        }

        /**
         * True only when all four values are exactly equal to the recorded rectangle.
         */
        boolean matches(int leftPx, int topPx, int widthPx, int heightPx) {
            return this.leftPx == leftPx && this.topPx == topPx && this.widthPx == widthPx && this.heightPx == heightPx;
        }
    }

}
