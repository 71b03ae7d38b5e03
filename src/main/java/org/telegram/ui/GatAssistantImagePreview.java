/*
 * An ImageView that loads the image at path once, on the constructing thread, with the display's
 * width and height as bounds, and shows it fitted and centred on black. A long press runs onMenu
 * when one is given and is always reported as handled, so no click follows it.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLoader;

final class GatAssistantImagePreview extends ImageView {
    GatAssistantImagePreview(Context context, String path, Runnable onMenu) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setScaleType(ScaleType.FIT_CENTER);
        setImageBitmap(ImageLoader.loadBitmap(path, null, AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y, true));
        setOnLongClickListener(view -> {
            if (onMenu != null) {
                onMenu.run();
            }
            return true;
        });
    }
}
