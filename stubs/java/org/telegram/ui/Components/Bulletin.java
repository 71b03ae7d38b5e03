// Stand-in for the framework's bottom notice: shows its text as a short toast.
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.Toast;

public class Bulletin {
    private final Context context;
    private final CharSequence text;

    Bulletin(Context context, CharSequence text) {
        this.context = context;
        this.text = text;
    }

    public void show() {
        if (context != null && text != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
