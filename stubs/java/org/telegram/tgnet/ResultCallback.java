// Stand-in for the framework's asynchronous result callback: a result, or a server or local error.
package org.telegram.tgnet;

public interface ResultCallback<T> {
    void onComplete(T result);

    void onError(TLRPC.TL_error error);

    void onError(Throwable throwable);
}
