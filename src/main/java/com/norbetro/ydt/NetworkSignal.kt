/*
 * A cancellable, closeable signal owned by NetworkRecovery: cancelled on new requests, closed when
 * replaced.
 */
package com.norbetro.ydt

internal interface NetworkSignal : AutoCloseable {
    fun cancel()
}
