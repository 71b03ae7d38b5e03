/*
 * Draws a slider puzzle: a background image from a payload, a 52-pixel-wide piece drawn over it at
 * pieceX, and a track below with a draggable knob. The constructor accepts only a payload whose
 * declared sizes match the fixed 320x180 image and 52-pixel piece, then decodes both base64
 * images. Touch moves pieceX in image units and records timestamped samples. On release, the final
 * position, elapsed time and trace become a JSON string in answer, and onDragComplete runs. A
 * cancel, a second finger, a timeout or an exception resets the drag.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

final class GatCaptchaView extends View {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 180;
    private static final int PIECE_WIDTH = 52;
    /**
     * The largest pieceX is 320 - 52 = 268, which keeps the piece inside the background.
     */
    private static final int MAX_X = WIDTH - PIECE_WIDTH;

    private final Bitmap background;
    private final Bitmap piece;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    /**
     * Each sample holds pieceX and the milliseconds since the drag started.
     */
    private final ArrayList<JSONObject> trace = new ArrayList<>();

    private int pieceX;
    private boolean dragging;
    private float touchStart;
    private long startedAt;
    private long lastTime;
    private Runnable onDragComplete;
    /**
     * Stays null until a drag completes, and is cleared by every reset.
     */
    private String answer;

    GatCaptchaView(Context context, JSONObject payload) throws Exception {
        super(context);
        if (payload.getInt(StringDecoder.decodeString("").intern()) != WIDTH ||
                payload.getInt(StringDecoder.decodeString("").intern()) != HEIGHT ||
                payload.getInt(StringDecoder.decodeString("").intern()) != PIECE_WIDTH) {
            throw new IllegalArgumentException();
        }
        background = decode(payload.getString(StringDecoder.decodeString("").intern()), WIDTH, HEIGHT);
        piece = decode(payload.getString(StringDecoder.decodeString("").intern()), PIECE_WIDTH, HEIGHT);
        setContentDescription(StringDecoder.decodeString("").intern());
    }

    private static Bitmap decode(String encoded, int width, int height) {
        // Caps the encoded length before decoding to bound memory use.
        if (encoded.length() > 2_000_000) {
            throw new IllegalArgumentException();
        }
        byte[] data = Base64.decode(encoded, Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the header, so an image of the wrong size is rejected before
        // its pixels are allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth != width || bounds.outHeight != height) {
            throw new IllegalArgumentException();
        }
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (result == null) {
            throw new IllegalArgumentException();
        }
        return result;
    }

    private float imageHeight() {
        // Keeps the 320:180 ratio at the current width; for example, a 640-pixel view gives 360.
        return getWidth() * (float) HEIGHT / WIDTH;
    }

    private float knobWidth() {
        return Math.min(getWidth(), AndroidUtilities.dp(48));
    }

    private void record(long clientT, boolean force) throws Exception {
        // An unforced sample less than 16 ms after the previous one is dropped. Forced samples, at
        // the start and on release, are always kept.
        if (!force && !trace.isEmpty() && clientT - lastTime < 16) {
            return;
        }
        // Removal runs from high to low indices so the lower ones stay valid. At 60 samples, 29
        // are removed and 31 remain, still including the first and the last.
        if (trace.size() == 60) {
            // Thin the trace by dropping every second sample from index 2 up to the next-to-last one
            for (int i = trace.size() - 2; i > 0; i -= 2) {
                trace.remove(i);
            }
        }
        JSONObject item = new JSONObject();
        item.put(StringDecoder.decodeString("").intern(), pieceX);
        item.put(StringDecoder.decodeString("").intern(), clientT);
        trace.add(item);
        lastTime = clientT;
    }

    private void resetDrag() {
        // Puts the piece back at 0, clears the trace and answer, and lets the parent intercept
        // touches again.
        dragging = false;
        answer = null;
        pieceX = 0;
        trace.clear();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }

    String answer() {
        return answer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = imageHeight();
        float scale = width / WIDTH;
        rect.set(0, 0, width, height);
        canvas.drawBitmap(background, null, rect, paint);
        // The piece is scaled by width/320; for example, pieceX 100 in a 640-wide view starts at x
        // = 200.
        rect.set(pieceX * scale, 0, (pieceX + PIECE_WIDTH) * scale, height);
        canvas.drawBitmap(piece, null, rect, paint);

        // The 12dp gap and 44dp track height must match the hit test in onTouchEvent.
        float top = height + AndroidUtilities.dp(12);
        float trackHeight = AndroidUtilities.dp(44);
        paint.setColor(0xffedf0f4);
        rect.set(0, top, width, top + trackHeight);
        canvas.drawRoundRect(rect, AndroidUtilities.dp(8), AndroidUtilities.dp(8), paint);
        paint.setColor(0xff667085);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(AndroidUtilities.dp(14));
        float textY = top + trackHeight / 2f - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(StringDecoder.decodeString("").intern(), width / 2f, textY, paint);

        float knob = knobWidth();
        // Maps pieceX 0..268 linearly onto 0..(width - knob), so the knob reaches the right end
        // exactly when the piece does.
        float left = pieceX * (width - knob) / MAX_X;
        paint.setColor(0xff2388ed);
        rect.set(left, top, left + knob, top + trackHeight);
        canvas.drawRoundRect(rect, AndroidUtilities.dp(8), AndroidUtilities.dp(8), paint);
        paint.setColor(0xffffffff);
        paint.setTextSize(AndroidUtilities.dp(24));
        float arrowY = top + trackHeight / 2f - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(StringDecoder.decodeString("").intern(), left + knob / 2f, arrowY, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(AndroidUtilities.dp(WIDTH), widthMeasureSpec);
        // The extra 60dp covers the 12dp gap and the 44dp track, leaving 4dp below.
        setMeasuredDimension(width, Math.round(width * (float) HEIGHT / WIDTH) + AndroidUtilities.dp(60));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getPointerCount() != 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            resetDrag();
            return true;
        }
        try {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                float top = imageHeight() + AndroidUtilities.dp(12);
                // A drag starts only when the press lands on the knob's starting area at the left
                // end of the track. Other presses return false so the event passes on.
                if (event.getX() < 0 || event.getX() > knobWidth() || event.getY() < top || event.getY() > top + AndroidUtilities.dp(44)) {
                    return false;
                }
                resetDrag();
                dragging = true;
                touchStart = event.getX();
                startedAt = SystemClock.elapsedRealtime();
                lastTime = 0;
                // The forced sample at t = 0 starts the trace with the starting position.
                record(0, true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            } else if (!dragging) {
                return false;
            }
            long clientT = SystemClock.elapsedRealtime() - startedAt;
            if (clientT > 300_000) {
                resetDrag();
                return true;
            }
            // Converts finger travel to image units with the ratio MAX_X/(width - knob) and clamps
            // the result to 0..268. For example, width 640 and knob 144 with a move of 248 gives
            // 248*268/496 = 134. Math.max(1, ...) avoids dividing by zero when the knob fills the
            // view.
            pieceX = Math.max(0, Math.min(MAX_X, Math.round((event.getX() - touchStart) * MAX_X / Math.max(1, getWidth() - knobWidth()))));
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                record(clientT, false);
                invalidate();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // A release within the first millisecond is treated as a tap and reset.
                if (clientT < 1) {
                    resetDrag();
                    return true;
                }
                // Forced, so the final position is recorded even within 16 ms of the previous
                // sample.
                record(clientT, true);
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                JSONObject result = new JSONObject();
                result.put(StringDecoder.decodeString("").intern(), pieceX);
                result.put(StringDecoder.decodeString("").intern(), clientT);
                JSONArray jsonTrace = new JSONArray();
                for (JSONObject item : trace) {
                    jsonTrace.put(item);
                }
                result.put(StringDecoder.decodeString("").intern(), jsonTrace);
                answer = result.toString();
                invalidate();
                // Runs after answer is set, so the callback can read answer().
                if (onDragComplete != null) {
                    onDragComplete.run();
                }
            }
        } catch (Exception e) {
            // A JSON failure during recording or serializing resets the drag rather than leaving a
            // partial answer.
            resetDrag();
        }
        return true;
    }

    void setOnDragComplete(Runnable onDragComplete) {
        this.onDragComplete = onDragComplete;
    }
}
