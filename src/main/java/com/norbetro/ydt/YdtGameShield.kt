/*
 * Wraps a native handle and exposes start, rule, control-plane and recovery operations. Each
 * forwards to YdtNative and turns a non-zero status or a non-positive port into YdtException.
 * Instances come from create, which needs initialize to have stored a context and cache directory.
 * create fills default storage paths into the JSON config and registers an observer that feeds
 * NetworkRecovery.request. The shield is the recovery's operationLock, so @Synchronized methods,
 * the recovery worker and close all share one monitor. Diagnostics use a separate handle and lock,
 * still work after close and are freed only in finalize.
 */
package com.norbetro.ydt

import apkmanager.stringen.v1.He4c3443d
import android.content.Context
import android.os.SystemClock
import android.util.Log
import apkmanager.stringen.v1.StringDecoder
import java.io.Closeable
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Accepts 1 to 128 characters, each an ASCII letter, a digit or a member of a fixed extra set.
 */
internal fun isOpaqueNetworkContext(value: String): Boolean =
    value.length in 1..128 && value.all { char ->
        char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char in He4c3443d._se_v1("").intern()
    }

class YdtGameShield private constructor(
    private var handle: Long,
) : Closeable {
    /**
     * A single daemon thread runs both immediate worker launches and delayed retries, so they
     * never overlap and never keep the process alive.
     */
    private val recoveryExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, StringDecoder.decodeString("")).apply { isDaemon = true }
    }
    private val diagnosticLock = Any()
    /**
     * Created from the native handle before recovery is built. A zero result aborts construction
     * in init.
     */
    private var diagnosticHandle = YdtNative.createDiagnostics(handle)
    /**
     * recover runs on whichever thread holds the shield monitor. It logs the trigger, asks native
     * code to recover and returns a new signal. A throw from any step leaves the generation
     * pending.
     */
    private val recovery = NetworkRecovery(
        this,
        { context ->
            checkOpen()
            recordRecoveryTrigger(context)
            checkStatus(YdtNative.recoverNetwork(handle))
            createNetworkSignal()
        },
        { task, delayMs ->
            recoveryExecutor.schedule(task, delayMs, TimeUnit.MILLISECONDS)
            Unit
        },
        SystemClock::elapsedRealtime,
        { cause ->
            Log.w(StringDecoder.decodeString(""), StringDecoder.decodeString(""), cause)
        },
    )
    private var createMs = 0L
    private var identityMs: Long? = null
    private var nativeCreateMs = 0L
    private var recoveryObservation: AutoCloseable? = null

    /**
     * Kotlin runs the property initializers before this block. So when diagnostics could not be
     * created, the native handle is destroyed here and status 2 is thrown.
     */
    init {
        if (diagnosticHandle == 0L) {
            YdtNative.destroy(handle)
            handle = 0L
            throw YdtException(2, StringDecoder.decodeString(""))
        }
    }

    private fun checkOpen() {
        check(handle != 0L) { StringDecoder.decodeString("") }
    }

    private fun checkStatus(status: Int) {
        if (status != 0) {
            throw YdtException(status, YdtNative.lastError(handle))
        }
    }

    /**
     * Each successful recovery creates a new native signal. NetworkRecovery cancels the wrapper on
     * new requests and closes it when it is replaced or on close.
     */
    private fun createNetworkSignal(): NetworkSignal {
        val signal = YdtNative.createNetworkSignal(handle)
        if (signal == 0L) {
            throw YdtException(2, YdtNative.lastError(handle))
        }
        return object : NetworkSignal {
            override fun cancel() {
                YdtNative.cancelNetworkSignal(signal)
            }

            override fun close() {
                YdtNative.destroyNetworkSignal(signal)
            }
        }
    }

    private fun recordRecoveryTrigger(context: RecoveryReason?) {
        // The label names a NETWORK, a FOREGROUND or an explicit (null) trigger.
        val contextName = StringDecoder.decodeString("") + when (context) {
            RecoveryReason.NETWORK -> StringDecoder.decodeString("")
            RecoveryReason.FOREGROUND -> StringDecoder.decodeString("")
            null -> StringDecoder.decodeString("")
        } + StringDecoder.decodeString("")
        // Recording failures, including a non-zero status, are only logged, so they never stop the
        // recovery.
        try {
            val event = JSONObject()
                .put(StringDecoder.decodeString(""), StringDecoder.decodeString(""))
                .put(StringDecoder.decodeString(""), StringDecoder.decodeString(""))
                .put(StringDecoder.decodeString(""), StringDecoder.decodeString(""))
                .put(StringDecoder.decodeString(""), contextName)
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
            val status = YdtNative.recordDiagnostic(diagnosticHandle, event)
            if (status != 0) {
                throw YdtException(status, StringDecoder.decodeString(""))
            }
        } catch (error: Exception) {
            Log.w(StringDecoder.decodeString(""), StringDecoder.decodeString(""), error)
        }
    }

    @Synchronized
    override fun close() {
        // The handle check makes this idempotent. Recovery stops first (reentrant on this
        // monitor), then the observer is removed so no new requests arrive. The executor is then
        // shut down, and later enqueues are rejected and ignored as closed. The native handle is
        // destroyed last.
        if (handle != 0L) {
            recovery.close()
            recoveryObservation?.close()
            recoveryObservation = null
            recoveryExecutor.shutdownNow()
            YdtNative.destroy(handle)
            handle = 0L
        }
    }

    /**
     * Adds a timing object to the native report: total create time, identity time (JSON null when
     * none was computed) and native create time, all in milliseconds.
     */
    fun doctor(): String = synchronized(diagnosticLock) {
        JSONObject(YdtNative.diagnosticsReport(diagnosticHandle))
            .put(
                StringDecoder.decodeString(""),
                JSONObject().put(StringDecoder.decodeString(""), createMs)
                    .put(StringDecoder.decodeString(""), identityMs ?: JSONObject.NULL)
                    .put(StringDecoder.decodeString(""), nativeCreateMs),
            )
            .toString()
    }

    /**
     * Runs from garbage collection and is the only place the diagnostics handle is freed.
     */
    protected fun finalize() {
        synchronized(diagnosticLock) {
            YdtNative.destroyDiagnostics(diagnosticHandle)
            diagnosticHandle = 0L
        }
    }

    fun localTcpCallId(ruleId: String, localPort: Int, localPeerPort: Int): String {
        // Rejects ports outside 1..65535 with IllegalArgumentException before any native call.
        require(localPort in 1..65_535 && localPeerPort in 1..65_535) { "" }
        return synchronized(diagnosticLock) {
            YdtNative.localTcpCallId(diagnosticHandle, ruleId, localPort, localPeerPort)
        }
    }

    @Synchronized
    fun recoverNetwork() {
        checkOpen()
        // Only start and startAndOpenRule enable recovery. Before that, an explicit request fails
        // with status 2.
        if (!recovery.isStarted()) {
            throw YdtException(2, StringDecoder.decodeString(""))
        }
        // Not forced, so nothing happens if an automatic recovery finished within 2000 ms and
        // nothing is pending.
        recovery.recoverExplicitly()
    }

    @Synchronized
    fun recoverNetwork(contextId: String) {
        checkOpen()
        if (!recovery.isStarted()) {
            throw YdtException(2, StringDecoder.decodeString(""))
        }
        setNetworkContext(contextId)
        // Forced, so the new context always triggers a recovery, even right after an automatic
        // one.
        recovery.recoverExplicitly(true)
    }

    @Synchronized
    fun refreshControlPlane() {
        checkOpen()
        // Pending recovery runs before the native refresh and again after it, catching requests
        // recorded during the native call. A refresh failure skips the second pass.
        recovery.beforeOperation()
        checkStatus(YdtNative.refreshControlPlane(handle))
        recovery.beforeOperation()
    }

    @JvmOverloads
    fun reportDiagnostic(
        stage: String,
        outcome: String,
        reasonCode: String,
        context: YdtDiagnosticContext = YdtDiagnosticContext(),
    ) {
        context.validate()
        val event = JSONObject()
            .put(StringDecoder.decodeString(""), stage)
            .put(StringDecoder.decodeString(""), outcome)
            .put("", reasonCode)
        // Only non-null context fields are written, so missing values are left out of the event
        // rather than stored as null.
        context.appAttemptId?.let { event.put("", it) }
        context.callId?.let { event.put("", it) }
        context.ruleId?.let { event.put("", it) }
        context.localPort?.let { event.put("", it) }
        context.localPeerPort?.let { event.put("", it) }
        val encoded = event.toString().toByteArray(StandardCharsets.UTF_8)
        // Takes only the diagnostics lock, not the shield monitor, so reports never wait on
        // network operations.
        synchronized(diagnosticLock) {
            val status = YdtNative.recordDiagnostic(diagnosticHandle, encoded)
            if (status != 0) {
                throw YdtException(status, "")
            }
        }
    }

    @Synchronized
    fun setNetworkContext(contextId: String) {
        checkOpen()
        require(isOpaqueNetworkContext(contextId)) { "" }
        checkStatus(YdtNative.setNetworkContext(handle, contextId))
    }

    @Synchronized
    fun start() {
        checkOpen()
        recovery.beforeOperation()
        // beforeOperation does nothing until recovery has started. After native start succeeds,
        // onStarted creates the first signal and runs any requests that arrived earlier.
        checkStatus(YdtNative.start(handle))
        recovery.onStarted(::createNetworkSignal)
    }

    @Synchronized
    fun startAndOpenRule(ruleId: String): Int {
        checkOpen()
        recovery.beforeOperation()
        val port = YdtNative.startAndOpenRule(handle, ruleId)
        // A non-positive result carries a negated status: -1 becomes status 1, and 0 becomes
        // status 0.
        if (port <= 0) {
            throw YdtException(-port, YdtNative.lastError(handle))
        }
        recovery.onStarted(::createNetworkSignal)
        return port
    }

    @Synchronized
    fun startRule(ruleId: String): Int {
        checkOpen()
        // Unlike start, the rule starters never call onStarted, so they don't enable recovery on
        // their own.
        recovery.beforeOperation()
        val port = YdtNative.startRuleAuto(handle, ruleId)
        if (port <= 0) {
            throw YdtException(-port, YdtNative.lastError(handle))
        }
        recovery.beforeOperation()
        return port
    }

    @Synchronized
    fun startRule(ruleId: String, protocol: YdtProtocol): Int {
        checkOpen()
        recovery.beforeOperation()
        val port = YdtNative.startRule(handle, ruleId, protocol.nativeValue)
        if (port <= 0) {
            throw YdtException(-port, YdtNative.lastError(handle))
        }
        recovery.beforeOperation()
        return port
    }

    @Synchronized
    fun stopRule(ruleId: String) {
        checkOpen()
        checkStatus(YdtNative.stopRuleAuto(handle, ruleId))
    }

    @Synchronized
    fun stopRule(ruleId: String, protocol: YdtProtocol) {
        checkOpen()
        checkStatus(YdtNative.stopRule(handle, ruleId, protocol.nativeValue))
    }

    companion object {
        @JvmStatic
        fun version(): String = YdtNative.version()

        @JvmStatic
        fun initialize(context: Context) {
            if (initialized) {
                return
            }
            // The volatile flag is read once without the lock and once with it. It is written
            // last, so a thread that sees true also sees the cache directory and context.
            synchronized(this) {
                if (initialized) {
                    return
                }
                // Falls back to the given context when it has no application context.
                val applicationContext = context.applicationContext ?: context
                val status = YdtNative.initialize(applicationContext)
                if (status != 0) {
                    // Handle 0 asks for the error not tied to any instance. A blank message is
                    // replaced.
                    val message = YdtNative.lastError(0)
                    throw YdtException(status, message.ifBlank { "" })
                }
                discoveryCacheDirectory = File(
                    applicationContext.noBackupFilesDir,
                    StringDecoder.decodeString(""),
                )
                runtimeContext = applicationContext
                initialized = true
            }
        }

        @JvmStatic
        fun create(context: Context, configJson: String): YdtGameShield {
            // The timer starts before initialize, so createMs includes any first-time
            // initialization.
            val started = SystemClock.elapsedRealtimeNanos()
            initialize(context)
            return createTimed(configJson, started)
        }

        /**
         * Needs a prior initialize; otherwise it fails with status 2.
         */
        @JvmStatic
        fun create(configJson: String): YdtGameShield =
            createTimed(configJson, SystemClock.elapsedRealtimeNanos())

        @Volatile
        private var initialized = false

        @Volatile
        private var discoveryCacheDirectory: File? = null

        private var runtimeContext: Context? = null

        private fun createTimed(configJson: String, started: Long): YdtGameShield {
            if (!initialized) {
                throw YdtException(2, "")
            }
            var identityMs: Long? = null
            val resolvedConfiguration = withDefaultDiscoveryCache(
                configJson,
            ) { identityMs = it }
            val bytes = resolvedConfiguration.toByteArray(StandardCharsets.UTF_8)
            val nativeStarted = SystemClock.elapsedRealtimeNanos()
            val handle = try {
                YdtNative.create(bytes)
            } finally {
                // Wipe the serialized configuration once native code has consumed it.
                bytes.fill(0)
            }
            // Zero means native create rejected the config, reported as status 1.
            if (handle == 0L) {
                throw YdtException(1, YdtNative.lastError(0))
            }
            // The constructor may itself throw status 2 after destroying the handle, before the
            // try below.
            val shield = YdtGameShield(handle)
            // Any failure here closes the shield, which frees the native handle and executor.
            try {
                shield.nativeCreateMs = elapsedMs(nativeStarted)
                shield.recoveryObservation = AndroidRecoveryObserver.register(
                    checkNotNull(runtimeContext) { "" },
                    shield.recovery::request,
                )
                // Taken last, so it covers config rewriting, native create, diagnostics setup and
                // observer registration.
                shield.createMs = elapsedMs(started)
                shield.identityMs = identityMs
                return shield
            } catch (error: Exception) {
                shield.close()
                throw error
            }
        }

        /**
         * Integer division truncates: 3_400_000 ns gives 3 ms.
         */
        private fun elapsedMs(started: Long): Long =
            (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000

        private fun withDefaultDiscoveryCache(
            configJson: String,
            identityMeasured: (Long) -> Unit,
        ): String {
            val root = JSONObject(configJson)
            val discoveryMode = root.optString("")
            // For modes other than the two named ones, only a default path is filled in and no
            // identity is computed.
            if (
                discoveryMode != StringDecoder.decodeString(
                    "",
                ) && discoveryMode != StringDecoder.decodeString(
                    "",
                )
            ) {
                // A missing or null path entry defaults to a file in the discovery cache whose
                // name embeds the preferred peer port, or 0 when that port is absent.
                if (!root.has("") || root.isNull("")) {
                    val preferredPeerPort = root.optLong(
                        StringDecoder.decodeString(""),
                        0,
                    )
                    // error throws IllegalStateException when initialize has not set the
                    // directory.
                    val discoveryCache = discoveryCacheDirectory
                        ?: error(StringDecoder.decodeString(""))
                    root.put(
                        "",
                        File(
                            discoveryCache,
                            StringDecoder.decodeString(
                                "",
                            ) + preferredPeerPort + StringDecoder.decodeString(
                                "",
                            ),
                        ).absolutePath,
                    )
                }
                return root.toString()
            }
            // These modes put a missing path beside the cache directory, in its parent, then
            // derive an installation identity from the path and an option.
            if (!root.has("") || root.isNull("")) {
                val durableRoot = discoveryCacheDirectory
                    ?: error(StringDecoder.decodeString(""))
                root.put("", File(durableRoot.parentFile, StringDecoder.decodeString("")).absolutePath)
            }
            val identityStarted = SystemClock.elapsedRealtimeNanos()
            val identity = InstallationStorage.identity(
                File(root.getString("")),
                root.optLong(StringDecoder.decodeString(""), 0),
            )
            root.put(StringDecoder.decodeString(""), identity)
            // Only this branch reports identity time, so identityMs stays null otherwise.
            identityMeasured(elapsedMs(identityStarted))
            return root.toString()
        }
    }
}
