// Stand-in for the framework's notice builder: makes a Bulletin with the given text for a fragment's screen.
package org.telegram.ui.Components;

import android.content.Context;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.BaseFragment;

public class BulletinFactory {
    private final Context context;

    private BulletinFactory(Context context) {
        this.context = context;
    }

    public static BulletinFactory of(BaseFragment fragment) {
        Context context = fragment != null ? fragment.getParentActivity() : null;
        return new BulletinFactory(context != null ? context : ApplicationLoader.applicationContext);
    }

    public Bulletin createErrorBulletin(CharSequence text) {
        return new Bulletin(context, text);
    }
}
