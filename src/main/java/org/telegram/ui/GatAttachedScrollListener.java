/*
 * add wraps the scroll listener in an attach-state listener that registers it on the view's
 * ViewTreeObserver at each attach and removes it at each detach. The observer in use at attach
 * time is therefore the one that holds the listener.
 */
package org.telegram.ui;

import android.view.View;
import android.view.ViewTreeObserver;

// Keeps a scroll listener on the window's tree observer only while its view is attached to the window.
final class GatAttachedScrollListener implements View.OnAttachStateChangeListener {
    private final ViewTreeObserver.OnScrollChangedListener listener;

    private GatAttachedScrollListener(ViewTreeObserver.OnScrollChangedListener listener) {
        this.listener = listener;
    }

    static void add(View view, ViewTreeObserver.OnScrollChangedListener listener) {
        GatAttachedScrollListener attached = new GatAttachedScrollListener(listener);
        view.addOnAttachStateChangeListener(attached);
        // A view that is already attached gets no attach event for this listener, so registration
        // runs at once.
        if (view.isAttachedToWindow()) {
            attached.onViewAttachedToWindow(view);
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        view.getViewTreeObserver().addOnScrollChangedListener(listener);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        view.getViewTreeObserver().removeOnScrollChangedListener(listener);
    }
}
