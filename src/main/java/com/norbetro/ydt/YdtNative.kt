/*
 * Declares the JNI entry points of the native library, which is loaded the first time the object
 * is used. Int-returning calls give 0 on success or a status such as ERROR_INVALID_ARGUMENT or
 * ERROR_INVALID_STATE. create and the signal and diagnostics factories return 0 on failure, and
 * rule starters return a port or a negated status. lastError(0) reports errors not tied to an
 * instance.
 */
package com.norbetro.ydt

import android.content.Context
import apkmanager.stringen.v1.He4c3443d

internal object YdtNative {
    const val OK = 0
    const val ERROR_INVALID_ARGUMENT = 1
    const val ERROR_INVALID_STATE = 2

    init {
        // System.loadLibrary throws UnsatisfiedLinkError when the library cannot be loaded, which
        // fails the first access to this object.
        System.loadLibrary(He4c3443d._se_v1("").intern())
    }

    external fun version(): String
    external fun doctor(handle: Long): String
    external fun initialize(context: Context): Int
    external fun create(config: ByteArray): Long
    external fun destroy(handle: Long)
    external fun start(handle: Long): Int
    external fun refreshControlPlane(handle: Long): Int
    external fun recoverNetwork(handle: Long): Int
    external fun startAndOpenRule(handle: Long, ruleId: String): Int
    external fun startRule(handle: Long, ruleId: String, protocol: Int): Int
    external fun startRuleAuto(handle: Long, ruleId: String): Int
    external fun stopRuleAuto(handle: Long, ruleId: String): Int
    external fun stopRule(handle: Long, ruleId: String, protocol: Int): Int
    external fun lastError(handle: Long): String
    external fun createNetworkSignal(handle: Long): Long
    external fun createDiagnostics(handle: Long): Long
    external fun recordDiagnostic(diagnostics: Long, event: ByteArray): Int
    external fun diagnosticsReport(diagnostics: Long): String
    external fun localTcpCallId(diagnostics: Long, ruleId: String, localPort: Int, localPeerPort: Int): String
    external fun destroyDiagnostics(diagnostics: Long)
    external fun cancelNetworkSignal(signal: Long)
    external fun destroyNetworkSignal(signal: Long)
    external fun setNetworkContext(handle: Long, contextId: String): Int
}
