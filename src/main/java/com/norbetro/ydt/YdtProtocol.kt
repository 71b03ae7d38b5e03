/*
 * Pairs each transport, TCP and UDP, with its internal integer code, 1 and 2.
 */
package com.norbetro.ydt

enum class YdtProtocol(internal val nativeValue: Int) {
    TCP(1),
    UDP(2),
}
