/*
 * Holds data types for a screen state built from image slices and text boxes, each positioned with
 * x, y, width and height floats. forMode looks up a StateSpec for a mode number. As shown, it
 * returns null for every input, so any caller has to handle a null spec.
 */
package org.telegram.ui;

final class GatPaymentHandoffData {
    /**
     * A fixed canvas height in pixels, kept alongside the px-named position and size fields below.
     */
    static final int CANVAS_HEIGHT_PX = 2436;

    private GatPaymentHandoffData() {}

    /**
     * This returns null whatever mode is passed.
     */
    static StateSpec forMode(int mode) {
        return null;
    }

    static final class StateSpec {
        /**
         * The slice and text arrays are stored by reference, not copied, so later changes to them
         * show through this spec.
         */
        final String stateId;
        final SliceSpec[] slices;
        final TextSpec[] texts;

        StateSpec(String stateId, SliceSpec[] slices, TextSpec[] texts) {
            this.stateId = stateId;
            this.slices = slices;
            this.texts = texts;
        }
    }

    static final class SliceSpec {
        final String role;
        /**
         * An int resource id for this slice's image, with its placement given by the four px
         * fields that follow.
         */
        final int resId;
        final float xPx;
        final float yPx;
        final float wPx;
        final float hPx;

        SliceSpec(String role, int resId, float xPx, float yPx, float wPx, float hPx) {
            this.role = role;
            this.resId = resId;
            this.xPx = xPx;
            this.yPx = yPx;
            this.wPx = wPx;
            this.hPx = hPx;
        }
    }

    static final class TextSpec {
        final String value;
        /**
         * The text size is in sp, the color is an int, and gravity is int flags. Placement again
         * uses four px floats.
         */
        final float sizeSp;
        final int color;
        final boolean bold;
        final int gravity;
        final float xPx;
        final float yPx;
        final float wPx;
        final float hPx;

        TextSpec(String value, float sizeSp, int color, boolean bold, int gravity, float xPx, float yPx, float wPx, float hPx) {
            this.value = value;
            this.sizeSp = sizeSp;
            this.color = color;
            this.bold = bold;
            this.gravity = gravity;
            this.xPx = xPx;
            this.yPx = yPx;
            this.wPx = wPx;
            this.hPx = hPx;
        }
    }
}
