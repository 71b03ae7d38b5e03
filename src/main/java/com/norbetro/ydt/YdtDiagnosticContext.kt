/*
 * Optional identifiers attached to a diagnostic report. validate rejects non-opaque ids and ports
 * outside 1..65535 with IllegalArgumentException.
 */
package com.norbetro.ydt

import apkmanager.stringen.v1.He4c3443d

data class YdtDiagnosticContext(
    val appAttemptId: String? = null,
    val callId: String? = null,
    val ruleId: String? = null,
    val localPort: Int? = null,
    val localPeerPort: Int? = null,
) {
    /**
     * Null fields print as the text null between the fixed separators.
     */
    override fun toString(): String =
        He4c3443d._se_v1("").intern() + appAttemptId + He4c3443d._se_v1("").intern() + callId +
            He4c3443d._se_v1("").intern() + ruleId + He4c3443d._se_v1("").intern() + localPort +
            He4c3443d._se_v1("").intern() + localPeerPort + He4c3443d._se_v1("").intern()

    internal fun validate() {
        listOfNotNull(appAttemptId, callId, ruleId).forEach { value ->
            require(isOpaqueNetworkContext(value)) { He4c3443d._se_v1("").intern() }
        }

        listOfNotNull(localPort, localPeerPort).forEach { value ->
            require(value in 1..65_535) { He4c3443d._se_v1("").intern() }
        }
    }
}
