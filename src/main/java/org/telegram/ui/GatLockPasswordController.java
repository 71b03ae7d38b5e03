/*
 * Manages a local app passcode lock and a draggable floating lock button. The passcode part keeps
 * a salted SHA-256 hash, the passcode type, an auto-lock interval and a saved digit count in
 * SharedConfig and app preferences; isEnabled() depends only on the hash being non-empty. The
 * button part finds or creates one tagged ImageView per activity and tracks each button through a
 * shared list of weak references. It restores the button's position from saved ratios after layout
 * and lets the user move it with a long-press drag. Saving or disabling the passcode refreshes
 * every tracked button, so the buttons hide whenever no passcode is set or the passcode screen is
 * waiting for input.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public final class GatLockPasswordController {
    private static final String LOCK_PASSWORD_PREFS = "";
    private static final String PASSCODE_LENGTH = "";
    private static final String FLOATING_LOCK_TAG = "";
    private static final String FLOATING_LOCK_POSITION_PREFS = "";
    private static final String FLOATING_LOCK_X_RATIO = "";
    private static final String FLOATING_LOCK_Y_RATIO = "";
    /**
     * Weak references let buttons of finished activities be garbage-collected; every pass over the
     * list drops the cleared entries. All access synchronizes on the list itself.
     */
    private static final ArrayList<WeakReference<ImageView>> floatingLockButtons = new ArrayList<>();

    private GatLockPasswordController() {
    }

    static boolean isEnabled() {
        return SharedConfig.passcodeHash != null && SharedConfig.passcodeHash.length() > 0;
    }

    /**
     * Returns the digit count for the passcode UI, always 4 or 6.
     */
    public static int passcodeLength() {
        Context context = ApplicationLoader.applicationContext;
        if (context != null) {
            int length = context.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE).getInt(StringDecoder._se_v1("").intern(), 0);
            // Any other stored value, including the default 0 when nothing is stored, is ignored.
            // In that case the count is taken from the current passcode type.
            if (length == 4 || length == 6) {
                return length;
            }
        }
        // With a passcode set, type 1 means 6 digits and any other type means 4. With no passcode,
        // 6 is the default.
        if (isEnabled()) {
            return SharedConfig.passcodeType == 1 ? 6 : 4;
        }
        return 6;
    }

    /**
     * Clearing the hash to "" makes isEnabled() false. Removing the stored length means
     * passcodeLength() falls back to 6 afterwards.
     */
    static void disableLocalPasscode() {
        SharedConfig.passcodeHash = "";
        SharedConfig.passcodeSalt = new byte[0];
        SharedConfig.passcodeRetryInMs = 0;
        SharedConfig.badPasscodeTries = 0;
        SharedConfig.appLocked = false;
        SharedConfig.lastPauseTime = 0;
        SharedConfig.autoLockIn = 60 * 30;
        SharedConfig.isWaitingForPasscodeEnter = false;
        if (ApplicationLoader.applicationContext != null) {
            ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE)
                    .edit().remove(StringDecoder._se_v1("").intern()).apply();
        }
        SharedConfig.saveConfig();
        // The refresh hides every tracked floating button, because isEnabled() is now false.
        refreshFloatingLockButtons();
    }

    /**
     * Returns false only if an exception is thrown and logged. In that case the salt may already
     * have been replaced while the hash still holds its old value.
     */
    static boolean saveLocalPasscode(String password, String type, String lockIn) {
        try {
            SharedConfig.passcodeSalt = new byte[16];
            Utilities.random.nextBytes(SharedConfig.passcodeSalt);
            byte[] passcodeBytes = password.getBytes(StandardCharsets.UTF_8);
            // Builds the hash input as salt(16) + password bytes + salt(16). A 6-byte password
            // therefore gives a 38-byte array, with the second copy of the salt starting at offset
            // 22.
            byte[] bytes = new byte[32 + passcodeBytes.length];
            System.arraycopy(SharedConfig.passcodeSalt, 0, bytes, 0, 16);
            System.arraycopy(passcodeBytes, 0, bytes, 16, passcodeBytes.length);
            System.arraycopy(SharedConfig.passcodeSalt, 0, bytes, passcodeBytes.length + 16, 16);
            SharedConfig.passcodeHash = Utilities.bytesToHex(Utilities.computeSHA256(bytes, 0, bytes.length));
            SharedConfig.passcodeType = StringDecoder._se_v1("").intern().equals(type) ? 1 : 0;
            if (ApplicationLoader.applicationContext != null) {
                ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE)
                        .edit().putInt(StringDecoder._se_v1("").intern(), password.length() == 4 ? 4 : 6).apply();
            }
            SharedConfig.passcodeRetryInMs = 0;
            SharedConfig.badPasscodeTries = 0;
            SharedConfig.appLocked = false;
            SharedConfig.lastPauseTime = 0;
            // Also resets retry, lock and pause state, so a new passcode starts unlocked with no
            // failed tries.
            SharedConfig.allowScreenCapture = true;
            // updateAutoLock is the step that calls SharedConfig.saveConfig(), so it also persists
            // the hash and the other fields set above.
            updateAutoLock(lockIn);
            refreshFloatingLockButtons();
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Maps a selection key to SharedConfig.autoLockIn in seconds: 0, 300, 1800, 3600, 10800 or
     * 21600. Any unknown or null key falls back to 1800, the same as the default.
     */
    static void updateAutoLock(String lockIn) {
        if (StringDecoder._se_v1("").intern().equals(lockIn)) {
            SharedConfig.autoLockIn = 0;
        } else if (StringDecoder._se_v1("").intern().equals(lockIn)) {
            SharedConfig.autoLockIn = 5 * 60;
        } else if (StringDecoder._se_v1("").intern().equals(lockIn)) {
            SharedConfig.autoLockIn = 30 * 60;
        } else if (StringDecoder._se_v1("").intern().equals(lockIn)) {
            SharedConfig.autoLockIn = 60 * 60;
        } else if (StringDecoder._se_v1("").intern().equals(lockIn)) {
            SharedConfig.autoLockIn = 3 * 60 * 60;
        } else if (StringDecoder._se_v1("").intern().equals(lockIn)) {
            SharedConfig.autoLockIn = 6 * 60 * 60;
        } else {
            SharedConfig.autoLockIn = 60 * 30;
        }
        SharedConfig.saveConfig();
    }

    /**
     * Type 1 returns its own key. Otherwise the key depends on whether passcodeLength() is 6.
     */
    static String passwordTypeKey() {
        if (SharedConfig.passcodeType == 1) {
            return StringDecoder._se_v1("").intern();
        }
        return passcodeLength() == 6 ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
    }

    /**
     * Reverses updateAutoLock. Any autoLockIn value outside the six known intervals is reported
     * with the same key as 1800 seconds.
     */
    static String autoLockKey() {
        if (SharedConfig.autoLockIn == 0) {
            return StringDecoder._se_v1("").intern();
        } else if (SharedConfig.autoLockIn == 5 * 60) {
            return StringDecoder._se_v1("").intern();
        }
        // the 30 minute key doubles as the fallback
        String defaultKey = StringDecoder._se_v1("").intern();
        if (SharedConfig.autoLockIn == 30 * 60) {
            return defaultKey;
        } else if (SharedConfig.autoLockIn == 60 * 60) {
            return StringDecoder._se_v1("").intern();
        } else if (SharedConfig.autoLockIn == 3 * 60 * 60) {
            return StringDecoder._se_v1("").intern();
        } else if (SharedConfig.autoLockIn == 6 * 60 * 60) {
            return StringDecoder._se_v1("").intern();
        }
        return defaultKey;
    }

    private static float clampRatio(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Visibility depends only on the global passcode state, so one call shows or hides the button
     * the same way in every activity. Bringing it to the front keeps it above sibling views that
     * were added later.
     */
    public static void updateFloatingLockButton(ImageView button) {
        if (button == null) {
            return;
        }
        button.setVisibility(isEnabled() && !SharedConfig.isWaitingForPasscodeEnter ? View.VISIBLE : View.GONE);
        if (button.getVisibility() == View.VISIBLE) {
            button.bringToFront();
        }
    }

    /**
     * Searches the whole window first, then the fragment's own view. Does nothing if no tagged
     * ImageView is found.
     */
    public static void setFloatingLockButtonVisible(BaseFragment fragment, boolean visible) {
        if (fragment == null) {
            return;
        }

        View targetView = fragment.getFragmentView();
        View lockView = null;
        String tag = StringDecoder._se_v1("").intern();
        if (targetView != null) {
            View rootView = targetView.getRootView();
            lockView = rootView != null ? rootView.findViewWithTag(tag) : null;
            if (!(lockView instanceof ImageView)) {
                lockView = targetView.findViewWithTag(tag);
            }
        }

        if (!(lockView instanceof ImageView)) {
            return;
        }

        ImageView button = (ImageView) lockView;
        if (visible) {
            // Even when asked to show the button, the passcode state can still keep it hidden.
            updateFloatingLockButton(button);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Uses a fixed default position, passing top 38 and left 64 to addFloatingLockButton. A saved
     * position overrides this once layout is done.
     */
    public static ImageView ensureFloatingLockButton(BaseFragment fragment, FrameLayout container) {
        return addFloatingLockButton(fragment, container, 64 - 26, 64);
    }

    public static ImageView addFloatingLockButton(BaseFragment fragment, FrameLayout container, int top, int left) {
        Activity activity = fragment == null ? null : fragment.getParentActivity();
        if (activity == null) {
            activity = AndroidUtilities.findActivity(container.getContext());
        }

        View lockView = null;
        View windowRoot = container.getRootView();
        // The activity's decor view is searched so that a button already attached anywhere in the
        // window is reused instead of a second one being added.
        if (activity != null && activity.getWindow() != null) {
            windowRoot = activity.getWindow().getDecorView();
        }
        if (windowRoot != null) {
            lockView = windowRoot.findViewWithTag(StringDecoder._se_v1("").intern());
        }
        if (!(lockView instanceof ImageView)) {
            lockView = container.findViewWithTag(StringDecoder._se_v1("").intern());
        }

        // Among the registered buttons of this activity, one survives and the rest are detached
        // and unregistered. If no tagged view was found, the first live button met while scanning
        // from the end is adopted, and later matches are removed against it.
        if (activity != null) {
            synchronized (floatingLockButtons) {
                for (int i = floatingLockButtons.size() - 1; i >= 0; i--) {
                    ImageView existingButton = floatingLockButtons.get(i).get();
                    if (existingButton == null) {
                        floatingLockButtons.remove(i);
                        continue;
                    }
                    // Buttons that belong to other activities are left alone.
                    if (AndroidUtilities.findActivity(existingButton.getContext()) != activity) {
                        continue;
                    }
                    if (lockView instanceof ImageView) {
                        if (existingButton != lockView) {
                            if (existingButton.getParent() instanceof ViewGroup) {
                                ((ViewGroup) existingButton.getParent()).removeView(existingButton);
                            }
                            floatingLockButtons.remove(i);
                        }
                    } else {
                        lockView = existingButton;
                    }
                }
            }
        }

        if (lockView instanceof ImageView) {
            ImageView button = (ImageView) lockView;
            registerFloatingLockButton(button);
            // The click listener is set again so that taps lock through the fragment passed in
            // now, not the one the button was first created for.
            button.setOnClickListener(v -> GatLockPasswordController.lockNow(fragment, button));
            attachFloatingLockButton(container, button, top, left);
            bindFloatingLockDrag(container, button);
            updateFloatingLockButton(button);
            return button;
        }

        Context context = container.getContext();
        ImageView imageView = new ImageView(context);
        // The tag is what later lookups through findViewWithTag rely on to find this button.
        imageView.setTag(StringDecoder._se_v1("").intern());
        imageView.setImageResource(R.drawable.outline_header_lock_24);
        imageView.setColorFilter(0xFF2F83D7);
        imageView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(18), 0xEFFFFFFF));
        imageView.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setContentDescription(StringDecoder._se_v1("").intern());
        imageView.setClickable(true);
        registerFloatingLockButton(imageView);

        imageView.setOnClickListener(v -> GatLockPasswordController.lockNow(fragment, imageView));
        attachFloatingLockButton(container, imageView, top, left);
        bindFloatingLockDrag(container, imageView);
        updateFloatingLockButton(imageView);
        return imageView;
    }

    /**
     * A view can have only one parent, and adding a view that already has one throws, so it is
     * detached from any other parent first. The default margins are applied before any saved
     * position is restored.
     */
    private static void attachFloatingLockButton(FrameLayout container, ImageView imageView, int top, int left) {
        if (imageView.getParent() instanceof ViewGroup && imageView.getParent() != container) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        }

        FrameLayout.LayoutParams layoutParams = LayoutHelper.createFrame(36, 36, Gravity.LEFT | Gravity.TOP, left, top, 0, 0);
        if (imageView.getParent() == container) {
            imageView.setLayoutParams(layoutParams);
        } else {
            container.addView(imageView, layoutParams);
        }
        restoreFloatingLockPosition(container, imageView);
    }

    /**
     * Adds the button only once, compared by identity, and drops cleared references while
     * scanning.
     */
    private static void registerFloatingLockButton(ImageView button) {
        synchronized (floatingLockButtons) {
            for (int i = floatingLockButtons.size() - 1; i >= 0; i--) {
                ImageView existingButton = floatingLockButtons.get(i).get();
                if (existingButton == null) {
                    floatingLockButtons.remove(i);
                } else if (existingButton == button) {
                    return;
                }
            }
            floatingLockButtons.add(new WeakReference<>(button));
        }
    }

    /**
     * Posted to the UI thread because view visibility has to be changed there, while the passcode
     * methods only touch config state.
     */
    private static void refreshFloatingLockButtons() {
        AndroidUtilities.runOnUIThread(() -> {
            synchronized (floatingLockButtons) {
                for (int i = floatingLockButtons.size() - 1; i >= 0; i--) {
                    ImageView button = floatingLockButtons.get(i).get();
                    if (button == null) {
                        floatingLockButtons.remove(i);
                        continue;
                    }
                    updateFloatingLockButton(button);
                }
            }
        });
    }

    private static void bindFloatingLockDrag(FrameLayout container, ImageView imageView) {
        imageView.setOnTouchListener(new FloatingLockDragTouchListener(container, imageView));
    }

    /**
     * Clamps the requested margins into floatingLockBounds. The right and bottom margins are reset
     * and gravity is forced to LEFT|TOP so only the left and top margins decide the position.
     */
    private static void moveFloatingLockButton(FrameLayout container, ImageView imageView, int left, int top) {
        if (!(imageView.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        int[] bounds = floatingLockBounds(container, imageView);
        layoutParams.leftMargin = Math.max(bounds[0], Math.min(bounds[2], left));
        layoutParams.topMargin = Math.max(bounds[1], Math.min(bounds[3], top));
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        imageView.setLayoutParams(layoutParams);
        imageView.bringToFront();
    }

    /**
     * Stores the position as fractions of the allowed range so it still fits after a size or
     * rotation change. For example, with bounds [0, 60, 972, 1800] and margins 486 and 930, it
     * saves x = 0.5 and y = 0.5.
     */
    private static void saveFloatingLockPosition(FrameLayout container, ImageView imageView) {
        int[] bounds = floatingLockBounds(container, imageView);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        int xRange = bounds[2] - bounds[0];
        int yRange = bounds[3] - bounds[1];
        // A range of zero, where the button fills the available space, is saved as 0 to avoid
        // dividing by zero.
        float xRatio = xRange == 0 ? 0f : (layoutParams.leftMargin - bounds[0]) / (float) xRange;
        float yRatio = yRange == 0 ? 0f : (layoutParams.topMargin - bounds[1]) / (float) yRange;
        floatingLockPositionPreferences(container.getContext())
                .edit()
                .putFloat(StringDecoder._se_v1("").intern(), clampRatio(xRatio))
                .putFloat(StringDecoder._se_v1("").intern(), clampRatio(yRatio))
                .apply();
    }

    private static void restoreFloatingLockPosition(FrameLayout container, ImageView imageView) {
        SharedPreferences preferences = floatingLockPositionPreferences(container.getContext());
        String xRatioKey = StringDecoder._se_v1("").intern();
        String yRatioKey = null;
        // Thanks to short-circuiting, yRatioKey stays null only when the x key is missing, and
        // that path returns before yRatioKey is read.
        if (!preferences.contains(xRatioKey) || !preferences.contains(yRatioKey = StringDecoder._se_v1("").intern())) {
            // With nothing saved, the default margins are still clamped, but only after layout,
            // when the container and button have real sizes.
            container.post(() -> {
                // Skips the move if the button was moved to another container before the posted
                // task ran.
                if (imageView.getParent() != container) {
                    return;
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                moveFloatingLockButton(container, imageView, layoutParams.leftMargin, layoutParams.topMargin);
            });
            return;
        }

        float xRatio = preferences.getFloat(xRatioKey, 0f);
        float yRatio = preferences.getFloat(yRatioKey, 0f);
        container.post(() -> {
            if (imageView.getParent() != container) {
                return;
            }
            int[] bounds = floatingLockBounds(container, imageView);
            // Reverses the save. With bounds [0, 60, 972, 1800] and a ratio of 0.5, left = 0 +
            // round(972 × 0.5) = 486.
            int left = bounds[0] + Math.round((bounds[2] - bounds[0]) * clampRatio(xRatio));
            int top = bounds[1] + Math.round((bounds[3] - bounds[1]) * clampRatio(yRatio));
            moveFloatingLockButton(container, imageView, left, top);
        });
    }

    /**
     * Returns {minLeft, minTop, maxLeft, maxTop} for the button's margins inside the container. It
     * starts from the container size, then narrows to the visible display frame and the system
     * window insets, both converted to container coordinates.
     */
    private static int[] floatingLockBounds(FrameLayout container, ImageView imageView) {
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        // Before the button is measured, its size is assumed to be 36dp. This matches the 36 by 36
        // frame used in attachFloatingLockButton.
        int width = imageView.getWidth() > 0 ? imageView.getWidth() : AndroidUtilities.dp(36);
        int height = imageView.getHeight() > 0 ? imageView.getHeight() : AndroidUtilities.dp(36);
        // For example, a container 1080 wide with a 108-pixel button gives a maxLeft of 972. The
        // value never goes below 0.
        int maxLeft = Math.max(0, containerWidth - width);
        int maxTop = Math.max(0, containerHeight - height);
        int left = 0;
        int top = 0;
        int right = maxLeft;
        int bottom = maxTop;

        int[] containerLocation = new int[2];
        container.getLocationOnScreen(containerLocation);
        Rect visibleFrame = new Rect();
        container.getWindowVisibleDisplayFrame(visibleFrame);
        left = Math.max(left, visibleFrame.left - containerLocation[0]);
        top = Math.max(top, visibleFrame.top - containerLocation[1]);
        right = Math.min(right, visibleFrame.right - containerLocation[0] - width);
        bottom = Math.min(bottom, visibleFrame.bottom - containerLocation[1] - height);

        WindowInsets insets = container.getRootWindowInsets();
        if (insets != null) {
            View rootView = container.getRootView();
            int[] rootLocation = new int[2];
            rootView.getLocationOnScreen(rootLocation);
            left = Math.max(left, rootLocation[0] + insets.getSystemWindowInsetLeft() - containerLocation[0]);
            top = Math.max(top, rootLocation[1] + insets.getSystemWindowInsetTop() - containerLocation[1]);
            right = Math.min(right, rootLocation[0] + rootView.getWidth() - insets.getSystemWindowInsetRight() - containerLocation[0] - width);
            bottom = Math.min(bottom, rootLocation[1] + rootView.getHeight() - insets.getSystemWindowInsetBottom() - containerLocation[1] - height);
        }
        // The maximums are raised to at least the minimums, so clamping never produces an inverted
        // range, even when the insets leave less room than the button needs.
        return new int[]{left, top, Math.max(left, right), Math.max(top, bottom)};
    }

    private static SharedPreferences floatingLockPositionPreferences(Context context) {
        return context.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
    }

    /**
     * Does nothing unless a passcode is set and the fragment is attached to an activity. Otherwise
     * it marks the app locked and saves the config before showing the passcode screen.
     */
    static void lockNow(BaseFragment fragment, View lockView) {
        if (!isEnabled()) {
            return;
        }
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }

        SharedConfig.appLocked = true;
        SharedConfig.saveConfig();
        if (fragment.getParentActivity() instanceof LaunchActivity) {
            // -1,-1 is passed when there is no button to start the passcode screen's animation
            // from. Otherwise the centre of the button in window coordinates is used.
            int x = -1;
            int y = -1;
            if (lockView != null) {
                int[] location = new int[2];
                lockView.getLocationInWindow(location);
                x = location[0] + lockView.getMeasuredWidth() / 2;
                y = location[1] + lockView.getMeasuredHeight() / 2;
            }
            ((LaunchActivity) fragment.getParentActivity()).showPasscodeActivity(false, true, x, y, () -> {
                if (lockView != null) {
                    lockView.setAlpha(1f);
                }
            }, () -> {
                if (lockView != null) {
                    lockView.setAlpha(0f);
                }
            });
        } else {
            // Outside LaunchActivity, appLocked is still set and saved, but only a toast is shown.
            Toast.makeText(fragment.getParentActivity(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tells a tap from a drag. A drag starts only after the long-press timeout, and a tap is
     * reported by calling performClick itself. This is needed because returning true from onTouch
     * stops the view's own click handling.
     */
    private static final class FloatingLockDragTouchListener implements View.OnTouchListener {
        private final FrameLayout parent;
        private final ImageView lockButton;
        /**
         * Stored once so the same Runnable instance can be removed again with removeCallbacks on
         * ACTION_UP and ACTION_CANCEL.
         */
        private final Runnable startDragging;
        private final int touchSlop;
        private float downRawX;
        private float downRawY;
        private int downLeft;
        private int downTop;
        private boolean touching;
        private boolean dragging;
        private boolean movedPastTouchSlop;

        private FloatingLockDragTouchListener(FrameLayout parent, ImageView lockButton) {
            this.parent = parent;
            this.lockButton = lockButton;
            this.touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
            this.startDragging = this::startDragging;
        }

        /**
         * Can run from either the delayed post or ACTION_MOVE, so it returns early if the finger
         * is already up, a drag is already running, or the button has left this parent.
         */
        private void startDragging() {
            if (!touching || dragging || lockButton.getParent() != parent) {
                return;
            }
            dragging = true;
            lockButton.setPressed(true);
            lockButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            parent.requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    dragging = false;
                    movedPastTouchSlop = false;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lockButton.getLayoutParams();
                    downLeft = layoutParams.leftMargin;
                    downTop = layoutParams.topMargin;
                    // Stops the parent from intercepting, for example a scrolling list, so this
                    // view keeps receiving the gesture during the wait for the long press.
                    parent.requestDisallowInterceptTouchEvent(true);
                    lockButton.postDelayed(startDragging, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    // Moving past the touch slop only prevents the tap on release. It does not
                    // cancel the pending drag start.
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        movedPastTouchSlop = true;
                    }
                    // Also checks the elapsed gesture time here, in case the delayed post has not
                    // run yet when move events arrive.
                    if (!dragging && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                        startDragging();
                    }
                    if (dragging) {
                        // The new position is the margin at touch-down plus the raw pointer
                        // offset. Raw coordinates are used because the button itself moves under
                        // the finger.
                        moveFloatingLockButton(parent, lockButton, Math.round(downLeft + dx), Math.round(downTop + dy));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    lockButton.removeCallbacks(startDragging);
                    touching = false;
                    lockButton.setPressed(false);
                    parent.requestDisallowInterceptTouchEvent(false);
                    if (dragging) {
                        // The position is saved only after a completed drag. A tap without
                        // movement instead fires the click listener, which locks the app.
                        saveFloatingLockPosition(parent, lockButton);
                        dragging = false;
                    } else if (!movedPastTouchSlop) {
                        lockButton.performClick();
                    }
                    return true;
                // Cancelling restores the idle state without saving, so a partly dragged position
                // stays on screen but is not stored.
                case MotionEvent.ACTION_CANCEL:
                    lockButton.removeCallbacks(startDragging);
                    touching = false;
                    dragging = false;
                    lockButton.setPressed(false);
                    parent.requestDisallowInterceptTouchEvent(false);
                    return true;
                default:
                    return true;
            }
        }
    }
}
