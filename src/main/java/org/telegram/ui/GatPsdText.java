/*
 * Helps place text boxes given in source units. fitSourceWidth widens a box until its measured
 * text fits. fitSourceX shifts the box's x so the widening keeps its left, center or right
 * alignment, taking a source width and a fitted width such as fitSourceWidth returns.
 * setFixedTextSize sets the size in sp.
 */
package org.telegram.ui;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

final class GatPsdText {
    /**
     * Extra padding in dp added to the measured text width before converting it to source units.
     */
    private static final float FIT_EXTRA_DP = 10f;

    private GatPsdText() {
    }

    // Widens the source width, if needed, so the measured text fits at the given scale.
    static float fitSourceWidth(TextView view, float sourceWidth, float scale) {
        // A null view, empty text or a scale of zero or less returns the width unchanged, which
        // also avoids dividing by zero below.
        if (view == null || view.getText() == null || view.getText().length() == 0 || scale <= 0f) {
            return sourceWidth;
        }
        final float text = view.getPaint().measureText(view.getText().toString());
        final float needed = text + AndroidUtilities.dp(FIT_EXTRA_DP);
        // Converts px back to source units, so one source unit is density*scale/3 px, and the
        // width can only grow. Example at density 2 and scale 1: 300 px of text plus 20 px of
        // padding gives 320*3/2, which is 480.
        return Math.max(sourceWidth, needed * 3f / (AndroidUtilities.density * scale));
    }

    static void setFixedTextSize(TextView view, float sizeSp) {
        if (view == null) {
            return;
        }
        // Sizing in sp means the result follows the user's font scale setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    // Shifts the x position so a widened box keeps its horizontal alignment.
    static float fitSourceX(int gravity, float sourceX, float sourceWidth, float fittedWidth) {
        final float delta = fittedWidth - sourceWidth;
        if (delta <= 0f) {
            return sourceX;
        }
        // END masks to RIGHT and START to LEFT here, so layout direction is not considered.
        // Example: x of 100, width 200 fitted to 260 gives a delta of 60. RIGHT returns 40,
        // keeping the right edge at 300. CENTER returns 70, keeping the center at 200.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
                return sourceX - delta;
            case Gravity.CENTER_HORIZONTAL:
                return sourceX - delta / 2f;
            default:
                return sourceX;
        }
    }
}
