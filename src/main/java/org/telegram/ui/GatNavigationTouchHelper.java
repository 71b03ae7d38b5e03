/*
 * Enlarges the touch area of small clickable views near the top corners of a screen. install posts
 * rebuild twice on the root. rebuild first empties the delegate groups already registered for
 * parents inside that root, then walks the visible view tree. For each qualifying view it adds a
 * centered, enlarged TouchDelegate to that view's parent. A view holds only one TouchDelegate, so
 * each parent gets a TouchDelegateGroup that is reused across rebuilds through a static weak map.
 */
package org.telegram.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.telegram.messenger.AndroidUtilities;

public final class GatNavigationTouchHelper {
    /**
     * Views whose top is within this many dp of the root's top count as being in the toolbar area.
     */
    private static final int TOP_REGION_DP = 140;
    /**
     * The width in dp of the strip along each side edge of the root in which a view counts as near
     * a corner.
     */
    private static final int SIDE_REGION_DP = 120;
    /**
     * The minimum touch size in dp. A view already at least this wide and this tall is left
     * unchanged.
     */
    private static final int MIN_TARGET_WIDTH_DP = 72;
    private static final int MIN_TARGET_HEIGHT_DP = 64;

    /**
     * Both the keys and the values are weak, so this cache keeps neither the parents nor their
     * groups alive. Each group is held strongly by its parent through setTouchDelegate.
     */
    private static final WeakHashMap<ViewGroup, WeakReference<TouchDelegateGroup>> delegateGroups = new WeakHashMap<>();

    private GatNavigationTouchHelper() {
    }

    public static void install(View rootView) {
        if (!(rootView instanceof ViewGroup)) {
            return;
        }
        final ViewGroup root = (ViewGroup) rootView;
        // rebuild runs once after pending layout and again 250 ms later, so views laid out late
        // are also covered. Each rebuild empties its groups first, so running it twice does not
        // duplicate delegates.
        root.post(() -> rebuild(root));
        root.postDelayed(() -> rebuild(root), 250);
    }

    private static void rebuild(ViewGroup root) {
        // Screen positions mean nothing before attachment and layout, so rebuild does nothing
        // until then. There is no retry beyond the two posted calls.
        if (!root.isAttachedToWindow() || root.getWidth() <= 0) {
            return;
        }
        // Groups are emptied rather than removed, so the parent keeps its installed group instance
        // and the map entry can be reused by addTargetIfNeeded.
        for (Map.Entry<ViewGroup, WeakReference<TouchDelegateGroup>> entry : delegateGroups.entrySet()) {
            ViewGroup host = entry.getKey();
            TouchDelegateGroup group = entry.getValue().get();
            if (host != null && group != null && isDescendantOf(host, root)) {
                group.clear();
            }
        }
        int[] rootLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        // Target positions are compared with the root's on-screen origin, so the corner regions
        // are measured from the root, not from the screen.
        collectTargets(root, root, rootLocation);
    }

    /**
     * The walk is depth-first and skips invisible or gone subtrees entirely. A clickable ViewGroup
     * is checked itself and is still descended into, so its clickable children can get their own
     * delegates.
     */
    private static void collectTargets(ViewGroup root, ViewGroup group, int[] rootLocation) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child.isClickable() && child.isEnabled()) {
                addTargetIfNeeded(root, group, child, rootLocation);
            }
            if (child instanceof ViewGroup) {
                collectTargets(root, (ViewGroup) child, rootLocation);
            }
        }
    }

    // Enlarges the touch area of small clickable views in the top-left and top-right corners of the root.
    private static void addTargetIfNeeded(ViewGroup root, ViewGroup group, View target, int[] rootLocation) {
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        final int targetLeft = location[0] - rootLocation[0];
        final int targetTop = location[1] - rootLocation[1];
        final int targetRight = targetLeft + target.getWidth();
        final int topRegion = AndroidUtilities.dp(TOP_REGION_DP);
        final int sideRegion = AndroidUtilities.dp(SIDE_REGION_DP);
        // A view partly above the root's top still qualifies as long as its bottom edge is below
        // the root's top. Example at density 3: topRegion is 420 px, so a view with top 60 px and
        // height 96 px qualifies.
        final boolean inToolbarRegion = targetTop < topRegion && targetTop + target.getHeight() > 0;
        // The view qualifies if its left edge is inside the left strip or its right edge reaches
        // into the right strip. At density 3 that strip is 360 px wide.
        final boolean nearTopSides = targetLeft < sideRegion || targetRight > root.getWidth() - sideRegion;
        if (!inToolbarRegion || !nearTopSides) {
            return;
        }
        final int minWidth = AndroidUtilities.dp(MIN_TARGET_WIDTH_DP);
        final int minHeight = AndroidUtilities.dp(MIN_TARGET_HEIGHT_DP);
        // The view is skipped only if both dimensions already meet the minimum. If just one falls
        // short, the max calls below keep the other dimension at its own size.
        if (target.getWidth() >= minWidth && target.getHeight() >= minHeight) {
            return;
        }

        final Rect delegateRect = new Rect();
        // The hit rect is in the parent's coordinates, which is the space where the parent's
        // TouchDelegate receives events.
        target.getHitRect(delegateRect);
        final int centerX = delegateRect.centerX();
        final int centerY = delegateRect.centerY();
        final int targetWidth = Math.max(delegateRect.width(), minWidth);
        final int targetHeight = Math.max(delegateRect.height(), minHeight);
        // The rect is rebuilt around the original center. Example at density 3: a 96x96 hit rect
        // at (30,60,126,156) has center (78,108). At the minimum 216x192 it becomes
        // (-30,12,186,204), and the clamp below turns that into (0,12,186,204). Rounding up the
        // right and bottom edges keeps odd sizes exact: a width of 215 gives -107 and +108.
        delegateRect.set(
            centerX - targetWidth / 2,
            centerY - targetHeight / 2,
            centerX + (targetWidth + 1) / 2,
            centerY + (targetHeight + 1) / 2
        );

        // Keep the enlarged area inside the parent's bounds.
        delegateRect.left = Math.max(0, delegateRect.left);
        delegateRect.top = Math.max(0, delegateRect.top);
        delegateRect.right = Math.min(group.getWidth(), delegateRect.right);
        delegateRect.bottom = Math.min(group.getHeight(), delegateRect.bottom);
        // Clamping can leave an empty rect when the target sits outside its parent's bounds. In
        // that case no delegate is added.
        if (delegateRect.isEmpty()) {
            return;
        }

        // The parent's group is reused if its weak reference still resolves. Otherwise a new group
        // is created, recorded and installed, which replaces any TouchDelegate the parent had
        // before.
        TouchDelegateGroup composite = null;
        WeakReference<TouchDelegateGroup> reference = delegateGroups.get(group);
        if (reference != null) {
            composite = reference.get();
        }
        if (composite == null) {
            composite = new TouchDelegateGroup(group);
            delegateGroups.put(group, new WeakReference<>(composite));
            group.setTouchDelegate(composite);
        }
        // Rects in one group may overlap. On a down event, the delegate added first that accepts
        // the touch wins.
        composite.add(new TouchDelegate(delegateRect, target));
    }

    /**
     * Walks the parent chain upward and also returns true when the view is the ancestor itself.
     * rebuild uses it to limit clearing to groups under its own root.
     */
    private static boolean isDescendantOf(View view, View ancestor) {
        View current = view;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    // Dispatches touches to several delegates, since a view supports only one TouchDelegate.
    private static final class TouchDelegateGroup extends TouchDelegate {
        private final ArrayList<TouchDelegate> delegates = new ArrayList<>();
        /**
         * This is the delegate that accepted the current gesture's down event. Later events of
         * that gesture go only to it.
         */
        private TouchDelegate activeDelegate;

        TouchDelegateGroup(View owner) {
            // The base class gets empty bounds because the override below does all the dispatching
            // and never calls the base onTouchEvent.
            super(new Rect(), owner);
        }

        void add(TouchDelegate delegate) {
            delegates.add(delegate);
        }

        void clear() {
            delegates.clear();
            activeDelegate = null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Each down tries the delegates in the order they were added. A TouchDelegate
                // accepts a down only inside its own bounds, so once one accepts, the rest are not
                // asked.
                activeDelegate = null;
                for (TouchDelegate delegate : delegates) {
                    if (delegate.onTouchEvent(event)) {
                        activeDelegate = delegate;
                        return true;
                    }
                }
                return false;
            }
            // Moves and ups of a gesture whose down no delegate took are not consumed here.
            if (activeDelegate == null) {
                return false;
            }
            final boolean handled = activeDelegate.onTouchEvent(event);
            // The delegate is dropped at gesture end so it never receives the next gesture. clear
            // also drops it, so a rebuild in mid-gesture stops delivery to that delegate.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                activeDelegate = null;
            }
            return handled;
        }
    }
}
