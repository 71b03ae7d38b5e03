/*
 * Remembers the current default network, so that changed is true only for a different network and
 * lost is true only for the one it holds.
 */
package com.norbetro.ydt

internal class DefaultNetworkRecoveryState<T>(initialNetwork: T?) {
    private var current = initialNetwork

    fun changed(network: T?): Boolean {
        if (network == current) return false
        current = network
        return true
    }

    fun lost(network: T): Boolean {
        if (network != current) return false
        current = null
        return true
    }
}
