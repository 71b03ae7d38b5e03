/*
 * Holds the shape of a cut layout for the sell pages, made of a state id with image slices and
 * text boxes, but forMode returns null for every mode, so no layout is ever produced from it.
 */
package org.telegram.ui;

final class GatSellCoinHandoffData {

    /**
     * The private constructor keeps the holder from being instantiated; it is used only through
     * its static members.
     */
    private GatSellCoinHandoffData() {
    }

    // No cut layout ships for the sell pages: the sell form and order pages are built natively (null for every mode).
    static StateSpec forMode(int mode) {
        return null;
    }

    /**
     * Groups one state's image slices and text boxes under its id.
     */
    static final class StateSpec {
        final String stateId;
        final SliceSpec[] slices;
        final TextSpec[] texts;

        StateSpec(String stateId, SliceSpec[] slices, TextSpec[] texts) {
            this.stateId = stateId;
            this.slices = slices;
            this.texts = texts;
        }
    }

    /**
     * One image resource placed at a position with a width and height.
     */
    static final class SliceSpec {
        final int resId;
        final float xPx;
        final float yPx;
        final float wPx;
        final float hPx;

        SliceSpec(int resId, float xPx, float yPx, float wPx, float hPx) {
            this.resId = resId;
            this.xPx = xPx;
            this.yPx = yPx;
            this.wPx = wPx;
            this.hPx = hPx;
        }
    }

    /**
     * One text with its size, colour, weight and gravity, placed at a position with a width and
     * height.
     */
    static final class TextSpec {
        final String textId;
        final String value;
        final float sizeSp;
        final int color;
        final boolean bold;
        final int gravity;
        final float xPx;
        final float yPx;
        final float wPx;
        final float hPx;

        TextSpec(String textId, String value, float sizeSp, int color, boolean bold, int gravity, float xPx, float yPx, float wPx, float hPx) {
            this.textId = textId;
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
