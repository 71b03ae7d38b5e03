/*
 * Static helpers that tie the bottom tab bar to MainTabsActivity navigation. attachBottomTabBar
 * creates a GatBottomTabBar for the fragment's account, pre-selects a tab and anchors the bar to
 * the bottom of a container; selecting or reselecting a tab both call openMainTab. openMainTab
 * finds or creates the MainTabsActivity in the fragment's stack, switches it to the tab and then
 * removes the calling fragment. The bar starts with a zero navigation inset, so a real inset needs
 * a later syncBottomTabBarInset call.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.Components.LayoutHelper;

public final class GatMainTabsNavigator {
    private GatMainTabsNavigator() {
    }

    @NonNull
    public static GatBottomTabBar attachBottomTabBar(
        @NonNull Context context,
        @NonNull FrameLayout container,
        @Nullable BaseFragment fragment,
        int selectedTab
    ) {
        // Without a fragment, the globally selected account is used.
        int account =
            fragment != null
                ? fragment.getCurrentAccount()
                : UserConfig.selectedAccount;
        GatBottomTabBar tabBar =
            new GatBottomTabBar(
                context,
                account
            );
        tabBar.setBackgroundColor(0xffffffff);
        // The starting tab is marked before the delegate is set, so this initial selection cannot
        // reach openMainTab.
        tabBar.selectTab(
            selectedTab,
            false
        );
        tabBar.setDelegate(
            new GatBottomTabBar.Delegate() {
                @Override
                public boolean shouldIgnoreTabClick() {
                    return false;
                }

                @Override
                public void onTabSelected(int tab) {
                    openMainTab(
                        fragment,
                        tab
                    );
                }

                @Override
                public void onTabReselected(int tab) {
                    openMainTab(
                        fragment,
                        tab
                    );
                }
            }
        );
        // The bar has no LayoutParams yet, so this call only passes inset 0 to the bar; the height
        // comes from the params built below.
        syncBottomTabBarInset(
            tabBar,
            0
        );
        // A width of -1 means match parent; the height is the bar's dp height for a zero inset.
        FrameLayout.LayoutParams params =
            LayoutHelper.createFrame(
                -1f,
                GatBottomTabBar
                    .getHeightWithNavigationInsetDp(
                        0
                    ),
                Gravity.BOTTOM
            );
        container.addView(
            tabBar,
            params
        );
        return tabBar;
    }

    /**
     * Returns false when the fragment is null, has no parent layout, or the new tabs screen cannot
     * be added to the stack; otherwise it returns true after navigating.
     */
    public static boolean openMainTab(
        @Nullable BaseFragment fragment,
        int tab
    ) {
        if (fragment == null) {
            return false;
        }

        INavigationLayout navigation = fragment.getParentLayout();
        if (navigation == null) {
            return false;
        }

        MainTabsActivity tabs = navigation.findFragment(MainTabsActivity.class);
        boolean created;
        if (tabs == null) {
            // A new tabs screen also receives the tab as its initial tab, before the delayed
            // switch below.
            tabs = new MainTabsActivity().setInitialTab(tab);
            if (!navigation.addFragmentToStack(tabs)) {
                return false;
            }
            created = true;
        } else {
            created = false;
        }
        if (!created) {
            // An existing tabs screen is switched immediately.
            tabs.openTab(tab, false);
        } else {
            // A freshly stacked tabs screen needs a moment before it can switch tabs
            MainTabsActivity addedTabs = tabs;
            AndroidUtilities.runOnUIThread(() -> addedTabs.openTab(tab, false), 250L);
        }
        // A caller on top of the stack closes itself. A caller buried under other screens is
        // removed from the stack directly, and the stack is then rebuilt.
        if (navigation.getLastFragment() == fragment) {
            fragment.finishFragment(false);
        } else {
            navigation.removeFragmentFromStack(fragment);
            navigation.rebuildFragments(1);
        }
        return true;
    }

    public static void syncBottomTabBarInset(
        @Nullable GatBottomTabBar tabBar,
        int insetBottom
    ) {
        if (tabBar == null) {
            return;
        }

        // The inset is forwarded to the bar on every call, even when the height does not change.
        tabBar.setNavigationBottomInset(insetBottom);
        ViewGroup.LayoutParams params =
            tabBar.getLayoutParams();
        int targetHeight =
            GatBottomTabBar.getHeightWithNavigationInsetPx(
                insetBottom
            );
        // The relayout is skipped when the bar is not yet attached or its height already matches,
        // avoiding a redundant setLayoutParams call and layout pass.
        if (
            params == null || params.height == targetHeight
        ) {
            return;
        }
        params.height = targetHeight;
        tabBar.setLayoutParams(params);
    }
}
