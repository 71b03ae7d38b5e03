// Stand-in for the framework's number wheel: shows the value with its neighbours; a drag scrolls through the range
// (wrapping around), a tap above or below the middle steps by one.
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.telegram.messenger.AndroidUtilities;

public class NumberPicker extends View {
    public interface Formatter {
        String format(int value);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private int minValue;
    private int maxValue;
    private int value;
    private Formatter formatter;
    private float downY;
    private float lastY;
    private long downTime;
    private float scrollOffset;

    public NumberPicker(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(AndroidUtilities.dp(20));
    }

    public void setMinValue(int min) {
        minValue = min;
        maxValue = Math.max(maxValue, min);
        setValue(value);
    }

    public void setMaxValue(int max) {
        maxValue = max;
        minValue = Math.min(minValue, max);
        setValue(value);
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setValue(int newValue) {
        value = wrap(newValue);
        invalidate();
    }

    public int getValue() {
        return value;
    }

    /** Ends a drag in progress: with {@code toNearest} the wheel settles on the row closest to the middle. */
    public void finishScroll(boolean toNearest) {
        if (toNearest && Math.abs(scrollOffset) > rowHeight() / 2f) {
            setValue(value + (scrollOffset < 0 ? 1 : -1));
        }
        scrollOffset = 0;
        invalidate();
    }

    protected int getTapTimeout() {
        return ViewConfiguration.getTapTimeout();
    }

    protected void changeValueByOne(boolean increment) {
        setValue(value + (increment ? 1 : -1));
    }

    private int wrap(int raw) {
        int count = maxValue - minValue + 1;
        return minValue + ((raw - minValue) % count + count) % count;
    }

    private float rowHeight() {
        return Math.max(1, getHeight() / 3f);
    }

    private String text(int forValue) {
        return formatter != null ? formatter.format(forValue) : String.valueOf(forValue);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                downTime = event.getEventTime();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                float row = rowHeight();
                while (scrollOffset > row) {
                    scrollOffset -= row;
                    setValue(value - 1);
                }
                while (scrollOffset < -row) {
                    scrollOffset += row;
                    setValue(value + 1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getY() - downY) < touchSlop && event.getEventTime() - downTime < getTapTimeout()) {
                    scrollOffset = 0;
                    if (event.getY() < rowHeight()) {
                        changeValueByOne(false);
                    } else if (event.getY() > getHeight() - rowHeight()) {
                        changeValueByOne(true);
                    }
                    invalidate();
                } else {
                    // There is no fling: on release the wheel only settles on the nearest row,
                    // while Telegram's picker keeps scrolling at the drag's speed.
                    finishScroll(true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishScroll(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        float centerX = getWidth() / 2f;
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2f;
        for (int i = -2; i <= 2; i++) {
            float centerY = getHeight() / 2f + i * row + scrollOffset;
            float distance = Math.min(1f, Math.abs(centerY - getHeight() / 2f) / (row * 1.5f));
            // These colours are fixed, while Telegram's picker takes its text colour from the
            // theme.
            textPaint.setColor(i == 0 && Math.abs(scrollOffset) < row / 2f ? 0xff222222 : 0xff999999);
            textPaint.setAlpha((int) (255 * (1f - distance * 0.7f)));
            canvas.drawText(text(wrap(value + i)), centerX, centerY + textOffset, textPaint);
        }
    }
}
