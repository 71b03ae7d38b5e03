// Stand-in for the framework's link span in service messages: a URL span drawn bold and without an underline.
package org.telegram.ui.Components;

import android.text.TextPaint;
import android.text.style.URLSpan;

import org.telegram.messenger.AndroidUtilities;

public class URLSpanNoUnderlineBold extends URLSpan {
    public URLSpanNoUnderlineBold(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        paint.setUnderlineText(false);
        paint.setTypeface(AndroidUtilities.bold());
    }
}
