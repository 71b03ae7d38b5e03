// Stand-in for the framework's root layout that watches the keyboard: after each layout it tells its delegate how
// much of the window the keyboard covers and whether the view is wider than tall.
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class SizeNotifierFrameLayout extends FrameLayout {
    public interface SizeNotifierFrameLayoutDelegate {
        void onSizeChanged(int keyboardHeight, boolean isWidthGreater);
    }

    private final Rect visibleRect = new Rect();
    private SizeNotifierFrameLayoutDelegate delegate;

    public SizeNotifierFrameLayout(Context context) {
        super(context);
    }

    /** The stand-in draws no background of its own under the status bar, so this changes nothing it draws. */
    public void setOccupyStatusBar(boolean value) {
    }

    public void setDelegate(SizeNotifierFrameLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    private int measureKeyboardHeight() {
        View rootView = getRootView();
        rootView.getWindowVisibleDisplayFrame(visibleRect);
        if (visibleRect.isEmpty()) {
            return 0;
        }
        WindowInsets insets = Build.VERSION.SDK_INT >= 23 ? rootView.getRootWindowInsets() : null;
        int navigationBar = insets != null ? insets.getStableInsetBottom() : 0;
        return Math.max(0, rootView.getHeight() - visibleRect.bottom - navigationBar);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (delegate != null) {
            delegate.onSizeChanged(measureKeyboardHeight(), getWidth() > getHeight());
        }
    }
}
