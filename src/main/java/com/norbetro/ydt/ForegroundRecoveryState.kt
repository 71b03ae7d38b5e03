/*
 * Decides whether an activity start means a return to the foreground: it is true only for the
 * first start after every activity had stopped for at least 700 ms.
 */
package com.norbetro.ydt

internal class ForegroundRecoveryState {
    private val started = mutableSetOf<Any>()
    private var stoppedAtMs: Long? = null

    fun started(activity: Any, nowMs: Long): Boolean {
        if (!started.add(activity)) return false
        val hadStopped = stoppedAtMs
        stoppedAtMs = null
        // Example: the last stop at 1000 and a start at 1500 give 500, which is false. A start at
        // 1800 gives 800, which is true.
        return started.size == 1 &&
            hadStopped != null &&
            nowMs - hadStopped >= MIN_BACKGROUND_MS
    }

    fun stopped(activity: Any, changingConfigurations: Boolean, nowMs: Long) {
        started.remove(activity)
        if (started.isEmpty()) {
            // A configuration change clears the time, so a rotation never counts as background.
            stoppedAtMs = if (changingConfigurations) null else nowMs
        }
    }

    fun destroyed(activity: Any, changingConfigurations: Boolean, nowMs: Long) {
        if (activity in started) stopped(activity, changingConfigurations, nowMs)
    }

    private companion object {
        const val MIN_BACKGROUND_MS = 700L
    }
}
