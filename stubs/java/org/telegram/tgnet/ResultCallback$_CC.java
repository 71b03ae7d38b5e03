// Stand-in for the desugaring companion of ResultCallback: the interface's default error handlers, which log.
package org.telegram.tgnet;

import org.telegram.messenger.FileLog;

public class ResultCallback$_CC {
    public static void $default$onError(ResultCallback callback, TLRPC.TL_error error) {
        if (error != null) {
            FileLog.e(error.code + " " + error.text);
        }
    }

    public static void $default$onError(ResultCallback callback, Throwable throwable) {
        FileLog.e(throwable);
    }
}
