// Stand-in for the framework's animated-sticker drawable: the animation is rendered natively there, so this one only
// takes the size it is made for and draws nothing.
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.File;

public class RLottieDrawable extends Drawable {
    private final int width;
    private final int height;

    public RLottieDrawable(File file, String json, int width, int height, Object cacheOptions, boolean limitFps, int[] colorReplacement, int fitzModifier) {
        this.width = width;
        this.height = height;
    }

    /** No renderer: there are no frames to repeat. */
    public void setAutoRepeat(int value) {
    }

    /** No renderer: there is no animation to start. */
    public void start() {
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
