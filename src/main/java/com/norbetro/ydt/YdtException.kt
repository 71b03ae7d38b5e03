/*
 * An IllegalStateException that also carries the numeric status set by native code or by the
 * shield.
 */
package com.norbetro.ydt

class YdtException internal constructor(
    val status: Int,
    message: String,
) : IllegalStateException(message)
