// Stand-in for the desugaring companion of DialogsActivity.DialogsActivityDelegate: the default story answers (a picker
// delegate takes no stories unless it says so).
package org.telegram.ui;

public class DialogsActivity$DialogsActivityDelegate$_CC {
    public static boolean $default$canSelectStories(DialogsActivity.DialogsActivityDelegate delegate) {
        return false;
    }

    public static boolean $default$didSelectStories(DialogsActivity.DialogsActivityDelegate delegate, DialogsActivity fragment) {
        return false;
    }
}
