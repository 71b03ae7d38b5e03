// Stand-in for the framework's asynchronous result callback: a result, or a server or local error.
package org.telegram.tgnet;

import org.telegram.messenger.FileLog;

public interface ResultCallback<T> {
    void onComplete(T result);

    /** The default error handlers log. */
    default void onError(TLRPC.TL_error error) {
        if (error != null) {
            FileLog.e(error.code + " " + error.text);
        }
    }

    default void onError(Throwable throwable) {
        FileLog.e(throwable);
    }
}
