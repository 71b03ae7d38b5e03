/*
 * Builds a root with three layers (page views, a header overlay and the bottom bar) and shows one
 * lazily built child fragment at a time, setting the others to GONE. Tab changes come from the
 * bar's delegate, from horizontal flings the current page allows, from back presses and from
 * callers. All of them go through openTab and showCurrentTab, which pause the old page and resume
 * the new one only while this screen is not paused. Lifecycle calls go to the current page, and
 * destroy goes to every built page. On the Mine tab the overlay carries a header menu laid out on
 * a design canvas scaled to screen width, with its open state kept in step with GatMineActivity.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

// The main screen: six tab pages (0 chats, 1 web entry, 2 placeholder, 3 exchange hall, 4 friends, 5 mine) above a
// GatBottomTabBar. Pages are child fragments that share this screen's navigation layout; they are made on first use.
public class MainTabsActivity extends BaseFragment {
    /**
     * Taken from the bar so the page arrays and the bar's tabs always agree in size.
     */
    private static final int TAB_COUNT = GatBottomTabBar.TAB_COUNT;
    private static final int TAB_MINE = 5;
    private static final float DESIGN_WIDTH_DP = 375f;
    /**
     * Vertical step between menu rows in design px, giving row tops of 187, 269 and 351.
     */
    private static final float MENU_ROW_STEP_PX = 82f;

    /**
     * Optional for pages. A page without it never allows swipes or dimming, and the bar stays
     * opaque white under it.
     */
    public interface TabFragmentDelegate {
        /**
         * forward is true for a fling toward the next tab index (finger moving left). Returning
         * false keeps the page in place.
         */
        boolean canParentTabsSlide(MotionEvent ev, boolean forward);

        default void onParentScrollToTop() {
        }

        default boolean shouldDimParentTabs() {
            return true;
        }

        default int parentTabsDimColor() {
            // Black at alpha 0x66, about 40% opacity.
            return 0x66000000;
        }

        /**
         * A non-null source makes showCurrentTab give the bar the translucent white 0xe6ffffff.
         */
        default BlurredBackgroundSourceRenderNode getGlassSource() {
            return null;
        }
    }

    /**
     * Indexed by tab. A slot stays null until its tab is first shown, and both arrays are cleared
     * together on destroy.
     */
    private final BaseFragment[] pages = new BaseFragment[TAB_COUNT];
    private final View[] pageViews = new View[TAB_COUNT];
    private int currentTab;
    private FrameLayout pagesContainer;
    private FrameLayout headerLayer;
    private GatBottomTabBar tabBar;
    private View tabsDim;
    private boolean headerMenuVisible;
    /**
     * Screen width in dp divided by 375. For example, a 411 dp wide screen gives about 1.096.
     */
    private float scaleFactor = 1f;

    /**
     * Out-of-range values are ignored. This only takes effect before createView, which shows
     * currentTab.
     */
    public MainTabsActivity setInitialTab(int tab) {
        if (tab >= 0 && tab < TAB_COUNT) {
            currentTab = tab;
        }
        return this;
    }

    public void openTab(int tab, boolean animated) {
        if (tab < 0 || tab >= TAB_COUNT) {
            return;
        }
        // Before the view exists this only records the tab, and createView shows it later.
        if (fragmentView == null) {
            currentTab = tab;
            return;
        }
        // Re-selecting a tab whose page is already built is a no-op.
        if (tab == currentTab && pages[tab] != null) {
            return;
        }
        // Any open Mine menu is closed first so its state is reset before leaving the tab.
        closeHeaderMenu();
        BaseFragment previous = pages[currentTab];
        // The old page is paused only while this screen is active, matching the conditional resume
        // in showCurrentTab.
        if (previous != null && !isPaused()) {
            previous.onPause();
        }
        currentTab = tab;
        showCurrentTab(animated);
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A width of zero or less falls back to 375, giving a factor of 1.
        scaleFactor = (widthDp <= 0 ? DESIGN_WIDTH_DP : widthDp) / DESIGN_WIDTH_DP;
        GestureDetector slideDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when horizontal speed is more than twice the vertical speed.
                // Example: vx -1200 and vy 400 gives 1200 > 800, with vx < 0 meaning forward.
                return Math.abs(velocityX) > Math.abs(velocityY) * 2 && slideTabs(e2, velocityX < 0);
            }
        });
        FrameLayout root = new FrameLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // The detector sees every event first, and its result is ignored, so children
                // still receive all touches.
                slideDetector.onTouchEvent(ev);
                return super.dispatchTouchEvent(ev);
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                // Losing window focus, as when a dialog opens, is what can turn the bar dim on.
                updateTabsDim(hasWindowFocus);
            }
        };
        root.setBackgroundColor(Color.WHITE);
        pagesContainer = new FrameLayout(context);
        root.addView(pagesContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        headerLayer = new FrameLayout(context);
        root.addView(headerLayer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        tabBar = new GatBottomTabBar(context, currentAccount);
        tabBar.setBackgroundColor(Color.WHITE);
        tabBar.setDelegate(new GatBottomTabBar.Delegate() {
            @Override
            public void onTabSelected(int tab) {
                openTab(tab, true);
            }

            @Override
            public void onTabReselected(int tab) {
                if (pages[tab] instanceof TabFragmentDelegate) {
                    ((TabFragmentDelegate) pages[tab]).onParentScrollToTop();
                }
            }

            @Override
            public boolean shouldIgnoreTabClick() {
                // Clicks are dropped once this screen is finished or detached from its layout.
                return isFinished || getParentLayout() == null;
            }
        });
        tabsDim = new View(context);
        // The dim view is clickable and sits inside the bar, so it blocks taps on the bar only.
        tabsDim.setClickable(true);
        tabsDim.setVisibility(View.GONE);
        tabBar.addView(tabsDim, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        root.addView(tabBar, LayoutHelper.createFrame(-1f,
                GatBottomTabBar.getHeightWithNavigationInsetDp(AndroidUtilities.navigationBarHeight), Gravity.BOTTOM));
        GatMainTabsNavigator.syncBottomTabBarInset(tabBar, AndroidUtilities.navigationBarHeight);
        // The bottom inset is synced from navigation bars plus display cutout. The insets are
        // returned unconsumed so children still get them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            GatMainTabsNavigator.syncBottomTabBarInset(tabBar, insets.getInsets(WindowInsetsCompat.Type.navigationBars()
                    | WindowInsetsCompat.Type.displayCutout()).bottom);
            return insets;
        });

        fragmentView = root;
        // Shows the initial tab: 0, or the value from setInitialTab.
        showCurrentTab(false);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pages[currentTab] != null) {
            pages[currentTab].onResume();
        }
        updateHeader();
    }

    @Override
    public void onPause() {
        // The menu is closed and the page paused before this fragment's own pause.
        closeHeaderMenu();
        if (pages[currentTab] != null) {
            pages[currentTab].onPause();
        }
        super.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        for (int i = 0; i < TAB_COUNT; i++) {
            if (pages[i] != null) {
                pages[i].onFragmentDestroy();
                pages[i] = null;
                pageViews[i] = null;
            }
        }
        super.onFragmentDestroy();
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        // Returning false means the press was handled here: first an open menu is closed, then the
        // page may keep the press, then any tab other than 0 goes back to tab 0. Only tab 0 with a
        // willing page reaches super.
        if (headerMenuVisible) {
            closeHeaderMenu();
            return false;
        }
        BaseFragment page = pages[currentTab];
        if (page != null && !page.onBackPressed(invoked)) {
            return false;
        }
        if (currentTab != 0) {
            openTab(0, true);
            return false;
        }
        return super.onBackPressed(invoked);
    }

    private BaseFragment createPage(int tab) {
        switch (tab) {
            case 0:
                return new GatChatListActivity();
            case 1:
                return new GatMainWebViewFragment();
            case 2:
                return new GatMainPlaceholderFragment(StringDecoder.decodeString("").intern());
            case 3:
                return new GatExchangeHallActivity();
            case 4:
                return new GatFriendsActivity();
            // Covers tab 5, and any other index.
            default:
                return new GatMineActivity();
        }
    }

    private void showCurrentTab(boolean animated) {
        Context context = fragmentView.getContext();
        BaseFragment page = pages[currentTab];
        // First show of a tab: the page gets the account and parent layout, then onFragmentCreate,
        // then createView, in that order. A null view becomes an empty frame so the slot is never
        // null for the visibility loop or the fade. A view that still has a parent is detached
        // first, since Android allows a view only one parent.
        if (page == null) {
            page = createPage(currentTab);
            page.setCurrentAccount(currentAccount);
            page.setParentLayout(getParentLayout());
            page.onFragmentCreate();
            View view = page.createView(context);
            if (view == null) {
                view = new FrameLayout(context);
            } else if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            pagesContainer.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            pages[currentTab] = page;
            pageViews[currentTab] = view;
        }
        for (int i = 0; i < TAB_COUNT; i++) {
            if (pageViews[i] != null) {
                pageViews[i].setVisibility(i == currentTab ? View.VISIBLE : View.GONE);
            }
        }
        // Only the shown page fades in, over 150 ms.
        if (animated) {
            pageViews[currentTab].setAlpha(0f);
            pageViews[currentTab].animate().alpha(1f).setDuration(150).start();
        }
        if (!isPaused()) {
            page.onResume();
        }
        boolean glass = page instanceof TabFragmentDelegate && ((TabFragmentDelegate) page).getGlassSource() != null;
        tabBar.setBackgroundColor(glass ? 0xe6ffffff : Color.WHITE);
        tabBar.selectTab(currentTab, animated);
        updateHeader();
        // Called with focus assumed, which clears any dim left from the previous page.
        updateTabsDim(true);
    }

    private boolean slideTabs(MotionEvent ev, boolean forward) {
        // Tab 0 going back or tab 5 going forward falls out of range and is refused, as is any
        // swipe while the menu is open.
        int target = currentTab + (forward ? 1 : -1);
        BaseFragment page = pages[currentTab];
        if (headerMenuVisible || target < 0 || target >= TAB_COUNT || !(page instanceof TabFragmentDelegate)
                || !((TabFragmentDelegate) page).canParentTabsSlide(ev, forward)) {
            return false;
        }
        openTab(target, true);
        return true;
    }

    // While a page shows a dialog the bar is covered with the page's dim colour, if the page asks for it.
    private void updateTabsDim(boolean windowFocused) {
        // Null until createView has built the bar.
        if (tabsDim == null) {
            return;
        }
        BaseFragment page = pages[currentTab];
        // Dims only when all three hold: the window has lost focus, the page shows a dialog, and
        // the page wants the dim.
        boolean dim = !windowFocused && page instanceof TabFragmentDelegate && page.getVisibleDialog() != null
                && ((TabFragmentDelegate) page).shouldDimParentTabs();
        if (dim) {
            tabsDim.setBackgroundColor(((TabFragmentDelegate) page).parentTabsDimColor());
        }
        tabsDim.setVisibility(dim ? View.VISIBLE : View.GONE);
    }

    // Mine draws its header menu itself only under the QA host; inside the tabs this screen owns it.
    private void updateHeader() {
        if (headerLayer == null) {
            return;
        }
        // The overlay is rebuilt from scratch on every call and is left empty on other tabs.
        headerLayer.removeAllViews();
        if (currentTab != TAB_MINE || !(pages[TAB_MINE] instanceof GatMineActivity)) {
            return;
        }
        GatMineActivity mine = (GatMineActivity) pages[TAB_MINE];
        Context context = headerLayer.getContext();
        if (headerMenuVisible) {
            // The scrim is added first, so it lies under the trigger and the menu and closes the
            // menu on any tap outside them.
            View scrim = new View(context);
            scrim.setOnClickListener(v -> closeHeaderMenu());
            headerLayer.addView(scrim, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        ImageView trigger = image(context, R.drawable.im_mine_s1_003, ImageView.ScaleType.FIT_CENTER);
        trigger.setOnClickListener(v -> toggleHeaderMenu());
        // With factor 1 this lands at 330 dp by 32 dp, sized about 30.7 by 27.3 dp.
        place(trigger, 990f, 96f, 92f, 82f);
        if (!headerMenuVisible) {
            return;
        }
        // Share and logout get the activity when one is attached, otherwise the overlay's context.
        Context actionContext = getParentActivity() != null ? getParentActivity() : context;
        place(image(context, R.drawable.im_chat_list_s4_021, ImageView.ScaleType.FIT_CENTER), 1010f, 144f, 41f, 35f);
        // The background spans 20 + 3 * 82 = 266 design px from top 174, ending at 440. That
        // encloses the three 78 px rows, the last of which ends at 429.
        place(image(context, R.drawable.im_chat_list_s4_019, ImageView.ScaleType.FIT_XY), 780f, 174f, 310f, 20f + 3 * MENU_ROW_STEP_PX);
        addMenuRow(context, mine.getHeaderMenuInviteText(), R.drawable.im_chat_list_s4_016, 187f,
                mine::performHeaderInviteAction);
        addMenuRow(context, StringDecoder.decodeString("").intern(), R.drawable.im_chat_list_s4_013, 187f + MENU_ROW_STEP_PX,
                () -> mine.performHeaderShareAction(actionContext));
        addMenuRow(context, StringDecoder.decodeString("").intern(), R.drawable.im_chat_list_s4_013, 187f + 2 * MENU_ROW_STEP_PX,
                () -> mine.performHeaderLogoutAction(actionContext));
    }

    private void addMenuRow(Context context, String title, int backgroundRes, float top, Runnable action) {
        FrameLayout row = new FrameLayout(context);
        // The menu closes before the action runs, so the header is already rebuilt when, for
        // example, logout starts.
        row.setOnClickListener(v -> {
            closeHeaderMenu();
            action.run();
        });
        row.addView(image(context, backgroundRes, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView label = new TextView(context);
        label.setText(title);
        // Text size scales with the screen, just as positions do.
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f * scaleFactor);
        label.setTextColor(Color.BLACK);
        label.setTypeface(AndroidUtilities.bold());
        label.setGravity(Gravity.CENTER);
        label.setSingleLine();
        row.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        place(row, 790f, top, 290f, 78f);
    }

    private void toggleHeaderMenu() {
        if (!(pages[TAB_MINE] instanceof GatMineActivity)) {
            return;
        }
        // The local flag and Mine's own menu state flip together so both agree, and then the
        // overlay is redrawn.
        headerMenuVisible = !headerMenuVisible;
        ((GatMineActivity) pages[TAB_MINE]).toggleHeaderMenuFromParent();
        updateHeader();
    }

    private void closeHeaderMenu() {
        // Acts only when the menu is open, so repeated calls never reopen it.
        if (headerMenuVisible) {
            toggleHeaderMenu();
        }
    }

    private ImageView image(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(scaleType);
        return view;
    }

    // Places a view on Mine's 1125 px wide design canvas.
    private void place(View view, float left, float top, float width, float height) {
        // Dividing by 3 maps the 1125 px canvas onto 375 dp, and scaleFactor then fits the real
        // width. Example: left 790 becomes about 263.3 dp at factor 1.
        headerLayer.addView(view, LayoutHelper.createFrame(width / 3f * scaleFactor, height / 3f * scaleFactor,
                Gravity.LEFT | Gravity.TOP, left / 3f * scaleFactor, top / 3f * scaleFactor, 0, 0));
    }
}
