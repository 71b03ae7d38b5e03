// Stand-in for the framework's navigation interface: a stack of fragments shown one at a time.
package org.telegram.ui.ActionBar;

import android.app.Activity;

import java.util.List;

public interface INavigationLayout {
    List<BaseFragment> getFragmentStack();

    BaseFragment getLastFragment();

    Activity getParentActivity();

    boolean presentFragment(BaseFragment fragment, boolean removeLast);

    boolean addFragmentToStack(BaseFragment fragment);

    void removeFragmentFromStack(BaseFragment fragment);

    void closeLastFragment(boolean animated);

    void rebuildFragments(int flags);

    default <T> T findFragment(Class<T> type) {
        List<BaseFragment> stack = getFragmentStack();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i))) {
                return type.cast(stack.get(i));
            }
        }
        return null;
    }
}
