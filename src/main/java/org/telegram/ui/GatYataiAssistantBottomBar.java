/*
 * Builds a fixed-layout bottom bar and its pop-up panels from coordinates on a 1125x2436 design
 * canvas. Each helper converts design pixels with scale = designDensity * AndroidUtilities.density
 * / 3, so every size depends on the current device density. The constructor adds a divider and one
 * button per title. The static addGamesPopup and addMenu add panels straight into a caller's root
 * FrameLayout, anchored to its bottom or top edge. Children draw in the order they are added, so
 * background slices are added before the labels and rows that sit on them.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;

// Coordinates are design pixels of a 1125x2436 layout, scaled to the device.
final class GatYataiAssistantBottomBar extends FrameLayout {
    /**
     * Delegates with a default current-button key, which is used only to choose the coordinate set
     * from buttonCoordinates.
     */
    GatYataiAssistantBottomBar(Context context, float designDensity, String[] titles, boolean[] assistant, boolean[] withArrow, Runnable[] actions) {
        this(context, designDensity, titles, assistant, withArrow, actions, StringDecoder.decodeString("").intern());
    }

    /**
     * titles may have at most three entries, because button i reads its y from centers[i + 3] in a
     * six-entry array. assistant, withArrow and actions must be at least as long as titles.
     * assistant[i] selects the highlighted artwork, white text and the up arrow for that button.
     */
    GatYataiAssistantBottomBar(
        Context context,
        float designDensity,
        String[] titles,
        boolean[] assistant,
        boolean[] withArrow,
        Runnable[] actions,
        String currentButton
    ) {
        super(context);
        setBackgroundColor(0xffe7f4ff);

        View line = new View(context);
        line.setBackgroundColor(0xff666666);
        // A 1125x2 design-pixel divider across the full design width at the top edge of the bar.
        place(this, line, designDensity, 0, 0, 1125, 2);

        // centers holds three left x values followed by three absolute design y values, one pair
        // per button.
        int[] centers = buttonCoordinates(currentButton);
        for (int i = 0; i < titles.length; i++) {
            // The first button is wider (307 vs 244 design px) and uses its own game artwork; each
            // background slice gets 12 px of extra width.
            int designWidth = i == 0 ? 307 : 244;
            int background = i == 0
                ? (assistant[i] ? R.drawable.im_yatai_psd_game_selected : R.drawable.im_yatai_game_gray_202609)
                : (assistant[i] ? R.drawable.im_yatai_psd_button_selected : R.drawable.im_yatai_button_gray_202609);

            final FrameLayout button = new FrameLayout(context);
            // Subtracting 2207 turns an absolute design y into a top margin inside the bar, e.g.
            // 2230 - 2207 = 23 design px.
            place(this, button, designDensity, centers[i], centers[i + 3] - 2207, designWidth + 12, 116);
            button.setTag(i == 0 ? StringDecoder.decodeString("").intern() : (i == 1 ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()));
            slice(button, designDensity, background, 0, 0, designWidth + 12, 116);

            // The text box narrows when an arrow is shown: for later buttons 15 + 182 stops short
            // of the arrow at 196 or 200, while without an arrow 10 + 224 fills most of the 244
            // width.
            float textX = i == 0 ? 23 : (withArrow[i] ? 15 : 10);
            float textWidth = i == 0 ? 228 : (withArrow[i] ? 182 : 224);
            label(button, designDensity, titles[i], textX, 10, textWidth, 80, 46, assistant[i] ? 0xffffffff : 0xff000a85, Gravity.CENTER);

            if (withArrow[i]) {
                int arrow = assistant[i] ? R.drawable.im_yatai_psd_arrow_up : R.drawable.im_yatai_psd_arrow;
                // The up arrow is 42x34 and the normal one 34x42, so the left and top offsets
                // differ by 4 and both icons share a center, e.g. 252 + 21 = 256 + 17 = 273.
                float arrowLeft = i == 0 ? (assistant[i] ? 252 : 256) : (assistant[i] ? 196 : 200);
                int arrowTop = (i == 0 ? 0 : 2) + (assistant[i] ? 34 : 30);
                slice(button, designDensity, arrow, arrowLeft, arrowTop, assistant[i] ? 42 : 34, assistant[i] ? 34 : 42);
            }

            button.setSelected(assistant[i]);
            button.setContentDescription(titles[i]);
            // actions[i] is copied into a local for the lambda to capture; a null entry fails only
            // when that button is clicked.
            Runnable action = actions[i];
            button.setOnClickListener(v -> action.run());
        }
    }

    /**
     * At most six rows are built, one per rowTop entry; extra titles are ignored, and actions must
     * cover every row built. Panel and pointer are anchored to root's bottom, so they follow its
     * bottom edge at any root height.
     */
    static void addGamesPopup(FrameLayout root, float designDensity, String[] titles, Runnable[] actions) {
        FrameLayout panel = new FrameLayout(root.getContext());
        // A clickable panel consumes touches, so taps between rows do not reach views underneath.
        panel.setClickable(true);
        panel.setTag(StringDecoder.decodeString("").intern());
        // Design top 1585 with height 597 leaves 2436 - 1585 - 597 = 254 design px below the
        // panel.
        placeFromBottom(root, panel, designDensity, 57, 1585, 318, 597);
        slice(panel, designDensity, R.drawable.im_yatai_psd_games_panel, 0, 0, 318, 597);

        int[] rowTop = new int[]{27, 119, 210, 302, 394, 485};
        for (int i = 0; i < titles.length && i < rowTop.length; i++) {
            FrameLayout row = new FrameLayout(root.getContext());
            place(panel, row, designDensity, 15, rowTop[i], 285, 73);
            slice(row, designDensity, R.drawable.im_yatai_psd_games_row, 0, 0, 285, 73);
            label(row, designDensity, titles[i], 9, 4, 255, 56, 34, 0xff000a85, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Each row's tag is a shared prefix followed by its index, which makes every row's tag
            // distinct.
            row.setTag(StringDecoder.decodeString("").intern() + i);
            row.setContentDescription(titles[i]);
            Runnable action = actions[i];
            row.setOnClickListener(v -> action.run());
        }
        // Design x 161 puts the pointer under the games panel, which spans x 57 to 375.
        bottomPointer(root, designDensity, 161);
    }

    /**
     * top anchors the panel to root's top at design y 352; otherwise it is anchored to the bottom
     * and gets a pointer. Rows step 99 design px from 20, so the 242-px panel fits two rows, at 20
     * and 119. actions must be at least as long as titles.
     */
    static void addMenu(FrameLayout root, float designDensity, boolean top, String[] titles, Runnable[] actions) {
        FrameLayout panel = new FrameLayout(root.getContext());
        panel.setClickable(true);
        panel.setTag(top ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        if (top) {
            place(root, panel, designDensity, 792, 352, 255, 242);
        } else {
            // Top 1932 with height 242 gives a bottom margin of 2436 - 1932 - 242 = 262 design px.
            placeFromBottom(root, panel, designDensity, 792, 1932, 255, 242);
        }
        slice(panel, designDensity, R.drawable.im_yatai_psd_hint_panel, 0, 0, 255, 242);

        for (int i = 0; i < titles.length; i++) {
            FrameLayout row = new FrameLayout(root.getContext());
            place(panel, row, designDensity, 12, 20 + i * 99, 229, 87);
            slice(row, designDensity, R.drawable.im_yatai_psd_hint_row, 0, 0, 229, 87);
            label(row, designDensity, titles[i], 8, 5, 201, 67, 42, 0xff000a85, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            row.setContentDescription(titles[i]);
            Runnable action = actions[i];
            row.setOnClickListener(v -> action.run());
        }

        if (!top) {
            // Design x 891 places the pointer inside the menu's span of 792 to 1047.
            bottomPointer(root, designDensity, 891);
        }
    }

    /**
     * Adds a 55x48 pointer whose bottom edge sits 2436 - 2168 - 48 = 220 design px above root's
     * bottom.
     */
    private static void bottomPointer(FrameLayout root, float designDensity, float left) {
        ImageView pointer = new ImageView(root.getContext());
        pointer.setImageResource(R.drawable.im_yatai_psd_pointer);
        pointer.setScaleType(ImageView.ScaleType.FIT_XY);
        placeFromBottom(root, pointer, designDensity, left, 2168, 55, 48);
    }

    /**
     * Entries 0 to 2 are left offsets and entries 3 to 5 are absolute design tops; the constructor
     * indexes both halves by button number.
     */
    private static int[] buttonCoordinates(String currentButton) {
        if (currentButton.equals(StringDecoder.decodeString("").intern())) return new int[]{29, 442, 791, 2230, 2230, 2230};
        if (currentButton.equals(StringDecoder.decodeString("").intern())) return new int[]{29, 442, 791, 2230, 2230, 2230};
        if (currentButton.equals(StringDecoder.decodeString("").intern())) return new int[]{29, 442, 791, 2230, 2230, 2230};
        if (currentButton.equals(StringDecoder.decodeString("").intern())) return new int[]{29, 442, 791, 2230, 2230, 2230};
        if (currentButton.equals(StringDecoder.decodeString("").intern())) return new int[]{29, 442, 791, 2230, 2230, 2230};
        if (currentButton.equals(StringDecoder.decodeString("").intern())) return new int[]{29, 442, 791, 2230, 2230, 2230};
        return new int[]{29, 442, 791, 2230, 2230, 2230};
    }

    /**
     * Sets bold single-line text in pixels, then measures it at that size. If it is wider than the
     * box, the size shrinks in proportion: at scale 1, size 46 in a 228 px box with text measuring
     * 300 px becomes 46 * 228 / 300, about 35 px.
     */
    private static void label(FrameLayout root, float designDensity, String text, float left, float top, float width, float height, float fontSize, int color, int gravity) {
        TextView view = new TextView(root.getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setGravity(gravity);
        float scale = designDensity * AndroidUtilities.density / 3f;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * scale);
        float measured = view.getPaint().measureText(text);
        float maxWidth = width * scale;
        if (measured > maxWidth) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * scale * maxWidth / measured);
        }
        place(root, view, designDensity, left, top, width, height);
    }

    /**
     * With designDensity 1 on a density-3 screen the scale is 1, so design pixels map one to one.
     * Size and margins are rounded separately, so neighbouring views can be a pixel apart.
     */
    private static void place(FrameLayout root, View view, float designDensity, float left, float top, float width, float height) {
        float scale = designDensity * AndroidUtilities.density / 3f;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width * scale), Math.round(height * scale));
        params.leftMargin = Math.round(left * scale);
        params.topMargin = Math.round(top * scale);
        root.addView(view, params);
    }

    private static void placeFromBottom(FrameLayout root, View view, float designDensity, float left, float top, float width, float height) {
        float scale = designDensity * AndroidUtilities.density / 3f;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width * scale), Math.round(height * scale), Gravity.BOTTOM | Gravity.LEFT);
        params.leftMargin = Math.round(left * scale);
        // Turns the design top into a distance from root's bottom, which only works together with
        // BOTTOM gravity. The view then stays on the bottom edge when root is taller or shorter
        // than the design canvas.
        params.bottomMargin = Math.round((2436 - top - height) * scale);
        root.addView(view, params);
    }

    private static void slice(FrameLayout root, float designDensity, int drawable, float left, float top, float width, float height) {
        ImageView image = new ImageView(root.getContext());
        image.setImageResource(drawable);
        // FIT_XY stretches the drawable to the exact box, ignoring its aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        place(root, image, designDensity, left, top, width, height);
    }
}
