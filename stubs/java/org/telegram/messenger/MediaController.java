// Stand-in for the framework's media controller: saving a file into the device's downloads.
package org.telegram.messenger;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaController {
    public static void saveFile(String path, Context context, int type, String name, String mime, Utilities.Callback<Uri> onSaved) {
        Utilities.globalQueue.postRunnable(() -> {
            Uri result = null;
            try {
                File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) {
                    dir = new File(context.getFilesDir(), "Download");
                }
                dir.mkdirs();
                File target = new File(dir, name != null && !name.isEmpty() ? name : new File(path).getName());
                try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                result = Uri.fromFile(target);
            } catch (Exception e) {
                FileLog.e(e);
            }
            if (onSaved != null) {
                onSaved.run(result);
            }
        });
    }
}
