// Stand-in for the framework's fragment: a screen with its own view and action bar, shown by the INavigationLayout that holds it.
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;

public abstract class BaseFragment {
    private static int lastClassGuid;

    protected int currentAccount = UserConfig.selectedAccount;
    protected View fragmentView;
    // made with the application when there is one, so a fragment shown outside a layout has its bar too
    protected ActionBar actionBar = ApplicationLoader.applicationContext != null ? new ActionBar(ApplicationLoader.applicationContext) : null;
    protected INavigationLayout parentLayout;
    protected Bundle arguments;
    protected Dialog visibleDialog;
    protected int classGuid = ++lastClassGuid;
    public boolean isFinished;
    protected boolean isPaused = true;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    public View createView(Context context) {
        return null;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        isFinished = true;
        ConnectionsManager.getInstance(currentAccount).cancelRequestsForGuid(classGuid);
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = null;
    }

    public void clearViews() {
        detach(fragmentView);
        fragmentView = null;
        detach(actionBar);
    }

    static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void onResume() {
        isPaused = false;
    }

    public void onPause() {
        isPaused = true;
    }

    public void onBecomeFullyHidden() {
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isFinishing() {
        Activity activity = getParentActivity();
        return isFinished || activity != null && activity.isFinishing();
    }

    // invoked: the back press really happens (false only asks); returns false when the fragment handled it itself
    public boolean onBackPressed(boolean invoked) {
        return true;
    }

    public boolean canFinishFragment() {
        return true;
    }

    public boolean canBeginSlide() {
        return true;
    }

    public boolean isSwipeBackEnabled(MotionEvent event) {
        return true;
    }

    public boolean isSupportEdgeToEdge() {
        return false;
    }

    public boolean drawEdgeNavigationBar() {
        return true;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = getParentActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    public Bundle getArguments() {
        return arguments;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public int getClassGuid() {
        return classGuid;
    }

    public AccountInstance getAccountInstance() {
        return AccountInstance.getInstance(currentAccount);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public Theme.ResourcesProvider getResourceProvider() {
        return null;
    }

    public INavigationLayout getParentLayout() {
        return parentLayout;
    }

    public void setParentLayout(INavigationLayout layout) {
        parentLayout = layout;
        if (layout != null && actionBar == null && layout.getParentActivity() != null) {
            actionBar = new ActionBar(layout.getParentActivity());
        }
    }

    public Activity getParentActivity() {
        return parentLayout != null ? parentLayout.getParentActivity() : null;
    }

    public Context getContext() {
        return getParentActivity();
    }

    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return parentLayout != null && parentLayout.presentFragment(fragment, removeLast);
    }

    public void finishFragment() {
        finishFragment(true);
    }

    public void finishFragment(boolean animated) {
        if (isFinished || parentLayout == null || !canFinishFragment()) {
            return;
        }
        if (parentLayout.getLastFragment() == this) {
            parentLayout.closeLastFragment(animated);
        } else {
            removeSelfFromStack();
        }
    }

    public void removeSelfFromStack() {
        if (parentLayout != null) {
            parentLayout.removeFragmentFromStack(this);
        }
    }

    /**
     * The immediate flag is ignored in this stub and removal takes the same path as
     * removeSelfFromStack(); Telegram's fragment passes the flag on to its layout.
     */
    public void removeSelfFromStack(boolean immediate) {
        removeSelfFromStack();
    }

    public Dialog showDialog(Dialog dialog) {
        return showDialog(dialog, null);
    }

    public Dialog showDialog(Dialog dialog, DialogInterface.OnDismissListener onDismissListener) {
        if (dialog == null || getParentActivity() == null || isFinished) {
            return null;
        }
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (onDismissListener != null) {
                onDismissListener.onDismiss(d);
            }
            onDialogDismiss((Dialog) d);
            if (visibleDialog == d) {
                visibleDialog = null;
            }
        });
        dialog.show();
        return dialog;
    }

    protected void onDialogDismiss(Dialog dialog) {
    }

    public Dialog getVisibleDialog() {
        return visibleDialog;
    }

    public void dismissCurrentDialog() {
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
    }
}
