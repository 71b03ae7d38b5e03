/*
 * Merges recovery requests into numbered generations and runs them one at a time, either from the
 * caller's own operations or on a background worker. A new NetworkSignal replaces the current one
 * after each success. When requested is ahead of completed, work is pending, and each new request
 * cancels the current signal. Callers hold operationLock, taken before stateLock, around recover.
 * request takes only stateLock, so any thread can call it. Failures back off through reserveRetry
 * and scheduleRetry, and retryVersion discards any retry made stale by a success, a newer request
 * or close.
 */
package com.norbetro.ydt

import apkmanager.stringen.v1.He4c3443d
import java.util.concurrent.RejectedExecutionException

/**
 * recover gets the latest automatic reason, or null for an explicit request, and must return a
 * fresh signal. enqueue runs a task after the given delay in milliseconds.
 */
internal class NetworkRecovery(
    private val operationLock: Any,
    private val recover: (RecoveryReason?) -> NetworkSignal,
    private val enqueue: (Runnable, Long) -> Unit,
    private val nowMs: () -> Long,
    private val onFailure: (Exception) -> Unit,
) : AutoCloseable {
    private val stateLock = Any()
    private var signal: NetworkSignal? = null
    private var started = false
    private var closed = false
    private var requested = 0L
    private var completed = 0L
    /**
     * Holds the requested value taken by the most recent recover attempt, so requested > attempted
     * means a request arrived after that attempt began.
     */
    private var attempted = 0L
    private var pendingReason: RecoveryReason? = null
    private var workerScheduled = false
    private var retryDelayMs = RETRY_INITIAL_MS
    private var retryVersion = 0L
    /**
     * Set only by recoveries with a non-null reason, so explicit recoveries never suppress later
     * requests.
     */
    private var lastAutomaticSuccessMs: Long? = null
    private var lastAutomaticReason: RecoveryReason? = null

    fun isStarted(): Boolean = synchronized(stateLock) { started }

    fun onStarted(createSignal: () -> NetworkSignal) {
        synchronized(operationLock) {
            // A closed instance ignores start. The signal is created outside stateLock but inside
            // operationLock.
            if (synchronized(stateLock) { closed }) return
            if (!isStarted()) {
                val created = createSignal()
                synchronized(stateLock) {
                    signal = created
                    started = true
                    // Requests that arrived before start left work pending, so the fresh signal is
                    // cancelled at once and recovered below.
                    if (requested != completed) created.cancel()
                }
            }
            // Runs even when already started and flushes any pending generation on this thread. A
            // failure is rethrown to the caller after a retry is scheduled.
            recoverPendingWithRetry()
        }
    }

    fun recoverExplicitly(force: Boolean = false) {
        synchronized(operationLock) {
            val shouldRecover = synchronized(stateLock) {
                // Throws IllegalStateException when closed or not yet started.
                if (closed || !started) error(He4c3443d._se_v1("").intern())
                if (requested == completed) {
                    // Unless forced, skips when an automatic recovery succeeded in the last 2000
                    // ms. If work is already pending, that generation, with its automatic reason,
                    // runs instead of a new one.
                    if (!force && recentlyRecovered()) return@synchronized false
                    requested += 1
                    pendingReason = null
                    signal?.cancel()
                }
                true
            }
            if (shouldRecover) recoverPendingWithRetry()
        }
    }

    fun request(reason: RecoveryReason) {
        val launch = synchronized(stateLock) {
            if (closed) return
            // FOREGROUND is dropped when pending work will run anyway: recovery hasn't started, or
            // a queued worker hasn't taken the newest request yet. It is also dropped when nothing
            // is pending and a NETWORK recovery finished within 2000 ms.
            if (reason == RecoveryReason.FOREGROUND &&
                ((requested != completed && (!started || (workerScheduled && attempted < requested))) ||
                    (requested == completed && lastAutomaticReason == RecoveryReason.NETWORK && recentlyRecovered()))
            ) {
                return
            }
            // Each accepted request starts a new generation, disarms scheduled retries, resets
            // backoff and overwrites pendingReason, so the newest reason wins when several
            // requests merge.
            requested += 1
            retryVersion += 1
            retryDelayMs = RETRY_INITIAL_MS
            pendingReason = reason
            signal?.cancel()
            // 只有成功启动基线后才排后台工作。
            if (started && !workerScheduled) {
                workerScheduled = true
                true
            } else {
                false
            }
        }
        if (launch) launchWorker()
    }

    fun beforeOperation() {
        synchronized(operationLock) { recoverPendingWithRetry() }
    }

    override fun close() {
        synchronized(operationLock) {
            synchronized(stateLock) {
                // Holding operationLock waits out an in-flight recover. started stays true, but
                // closed blocks all later work.
                closed = true
                retryVersion += 1
                signal?.cancel()
                signal?.close()
                signal = null
            }
        }
    }

    private fun launchWorker() {
        try {
            // The worker takes operationLock, so it waits for any caller operation in progress.
            enqueue(Runnable {
                var failed = false
                try {
                    synchronized(operationLock) { recoverPending() }
                } catch (exception: Exception) {
                    failed = true
                    onFailure(exception)
                } finally {
                    // After a run, relaunch at once if a request arrived after the last attempt.
                    // Otherwise, if the run failed and work is still pending, back off.
                    var retry: Pair<Long, Long>? = null
                    val launch = synchronized(stateLock) {
                        workerScheduled = false
                        if (!closed && started && requested != completed && requested > attempted) {
                            workerScheduled = true
                            true
                        } else {
                            if (failed && !closed && started && requested != completed) retry = reserveRetry()
                            false
                        }
                    }
                    if (launch) launchWorker()
                    retry?.let(::scheduleRetry)
                }
            }, 0L)
        } catch (exception: RejectedExecutionException) {
            // A rejected enqueue clears workerScheduled and is reported only while not closed.
            val wasClosed = synchronized(stateLock) {
                workerScheduled = false
                closed
            }
            if (!wasClosed) onFailure(exception)
        }
    }

    /**
     * Example: success at 10000 and now 11500 gives 1500, inside 0..2000, so true. now 12001, or a
     * negative difference, gives false.
     */
    private fun recentlyRecovered(): Boolean =
        lastAutomaticSuccessMs?.let { nowMs() - it in 0 until (AUTOMATIC_RECOVERY_MS + 1) } == true

    /**
     * Loops until nothing is pending, so requests that arrive during recover are handled in the
     * same call. recover runs without stateLock, so request never blocks on it.
     */
    private fun recoverPending() {
        while (true) {
            val job = synchronized(stateLock) {
                if (closed || !started || requested == completed) return
                attempted = requested
                requested to pendingReason
            }
            // If this throws, completed stays unchanged and the generation stays pending.
            val replacement = recover(job.second)
            synchronized(stateLock) {
                signal?.close()
                signal = replacement
                // Takes the snapshot, not the live counter. If requested went from 3 to 4 during
                // recover, completed becomes 3 and the loop runs again.
                completed = job.first
                retryVersion += 1
                retryDelayMs = RETRY_INITIAL_MS
                job.second?.let { reason ->
                    lastAutomaticSuccessMs = nowMs()
                    lastAutomaticReason = reason
                }
                // 提交后如果又有新事件，立即取消它拥有的系统信号。
                if (requested != completed) replacement.cancel()
            }
        }
    }

    private fun recoverPendingWithRetry() {
        try {
            recoverPending()
        } catch (exception: Exception) {
            val retry = synchronized(stateLock) {
                // No retry when a worker is queued, since that worker will try the pending
                // generation itself and back off on failure.
                if (closed || !started || requested == completed || workerScheduled) null else reserveRetry()
            }
            retry?.let(::scheduleRetry)
            throw exception
        }
    }

    /**
     * Must be called under stateLock. Bumping retryVersion turns any earlier scheduled retry into
     * a no-op.
     */
    private fun reserveRetry(): Pair<Long, Long> {
        retryVersion += 1
        val retry = retryVersion to retryDelayMs
        // Delays run 250, 500, 1000, 2000, 4000, then 5000 from there on.
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(RETRY_MAX_MS)
        return retry
    }

    private fun scheduleRetry(retry: Pair<Long, Long>) {
        try {
            enqueue(Runnable {
                val launch = synchronized(stateLock) {
                    // Launches only if nothing has changed retryVersion since reservation: no
                    // success, request, other retry or close.
                    if (closed || !started || retryVersion != retry.first || requested == completed || workerScheduled) {
                        false
                    } else {
                        workerScheduled = true
                        true
                    }
                }
                if (launch) launchWorker()
            }, retry.second)
        } catch (exception: RejectedExecutionException) {
            val wasClosed = synchronized(stateLock) { closed }
            if (!wasClosed) onFailure(exception)
        }
    }

    private companion object {
        const val AUTOMATIC_RECOVERY_MS = 2_000L
        const val RETRY_INITIAL_MS = 250L
        const val RETRY_MAX_MS = 5_000L
    }
}
