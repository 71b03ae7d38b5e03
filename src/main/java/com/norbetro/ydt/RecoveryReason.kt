/*
 * Declares the two recovery reasons, NETWORK and FOREGROUND, as a closed set of values.
 */
package com.norbetro.ydt

enum class RecoveryReason {
    NETWORK,
    FOREGROUND,
}
