// Stand-in for the framework's fragment host: a view that keeps a stack of fragments and shows the last one.
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;

import java.util.ArrayList;
import java.util.List;

public class ActionBarLayout extends FrameLayout implements INavigationLayout {
    private List<BaseFragment> fragmentsStack = new ArrayList<>();
    private Runnable fragmentStackChangedListener;
    private final boolean main;

    public ActionBarLayout(Context context, boolean main) {
        super(context);
        this.main = main;
    }

    public void setFragmentStack(List<BaseFragment> stack) {
        fragmentsStack = stack;
    }

    public void setFragmentStackChangedListener(Runnable listener) {
        fragmentStackChangedListener = listener;
    }

    @Override
    public List<BaseFragment> getFragmentStack() {
        return fragmentsStack;
    }

    @Override
    public BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    @Override
    public Activity getParentActivity() {
        return (Activity) getContext();
    }

    @Override
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        if (fragment == null || !attach(fragment)) {
            return false;
        }
        BaseFragment previous = getLastFragment();
        if (previous != null) {
            previous.onPause();
            previous.onBecomeFullyHidden();
        }
        fragmentsStack.add(fragment);
        if (removeLast && previous != null) {
            fragmentsStack.remove(previous);
            previous.onFragmentDestroy();
            previous.setParentLayout(null);
        }
        showLastFragment();
        notifyStackChanged();
        return true;
    }

    @Override
    public boolean addFragmentToStack(BaseFragment fragment) {
        if (fragment == null || !attach(fragment)) {
            return false;
        }
        fragmentsStack.add(fragment);
        if (fragmentsStack.size() == 1) {
            showLastFragment();
        }
        notifyStackChanged();
        return true;
    }

    @Override
    public void removeFragmentFromStack(BaseFragment fragment) {
        boolean wasLast = fragment == getLastFragment();
        if (!fragmentsStack.remove(fragment)) {
            return;
        }
        fragment.onPause();
        fragment.onFragmentDestroy();
        fragment.setParentLayout(null);
        if (wasLast) {
            showLastFragment();
        }
        notifyStackChanged();
    }

    @Override
    public void closeLastFragment(boolean animated) {
        // The animated flag is ignored: the top fragment is removed and the one beneath it shown
        // at once. Telegram's layout slides the fragment out when asked to animate.
        BaseFragment last = getLastFragment();
        if (last != null) {
            removeFragmentFromStack(last);
        }
    }

    public void removeAllFragments() {
        while (!fragmentsStack.isEmpty()) {
            BaseFragment fragment = fragmentsStack.remove(fragmentsStack.size() - 1);
            fragment.onPause();
            fragment.onFragmentDestroy();
            fragment.setParentLayout(null);
        }
        removeAllViews();
    }

    @Override
    public void rebuildFragments(int flags) {
        showLastFragment();
    }

    public boolean onBackPressed() {
        BaseFragment last = getLastFragment();
        if (last == null || !last.onBackPressed(true)) {
            return last != null;
        }
        closeLastFragment(true);
        return true;
    }

    public void onResume() {
        BaseFragment last = getLastFragment();
        if (last != null) {
            last.onResume();
        }
    }

    public void onPause() {
        BaseFragment last = getLastFragment();
        if (last != null) {
            last.onPause();
        }
    }

    private boolean attach(BaseFragment fragment) {
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null);
            return false;
        }
        return true;
    }

    private void showLastFragment() {
        removeAllViews();
        BaseFragment last = getLastFragment();
        if (last == null) {
            return;
        }
        View view = last.fragmentView;
        if (view == null) {
            view = last.createView(getContext());
            last.fragmentView = view;
        }
        ActionBar actionBar = last.actionBar;
        boolean withActionBar = actionBar != null && actionBar.shouldAddToContainer();
        if (view != null) {
            BaseFragment.detach(view);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.topMargin = withActionBar ? AndroidUtilities.dp(56) : 0;
            addView(view, params);
        }
        if (withActionBar) {
            BaseFragment.detach(actionBar);
            addView(actionBar, new LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(56)));
        }
        last.onResume();
    }

    private void notifyStackChanged() {
        if (fragmentStackChangedListener != null) {
            fragmentStackChangedListener.run();
        }
    }
}
