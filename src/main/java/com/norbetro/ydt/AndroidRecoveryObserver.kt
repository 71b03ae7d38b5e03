/*
 * Keeps one shared Monitor for the whole process and calls every registered listener with a
 * RecoveryReason when the app comes back to the foreground after time in the background, or when
 * the default network changes or is lost. register builds and starts the Monitor for the first
 * caller under the shared lock, and later callers join it. Closing the returned handle detaches
 * it, and the last close stops the Monitor outside the lock. The Monitor passes lifecycle and
 * connectivity events into the two state classes, and emitIf decides under the lock whether to
 * notify. Events from a Monitor that is no longer current are ignored.
 */
package com.norbetro.ydt

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import apkmanager.stringen.v1.He4c3443d

object AndroidRecoveryObserver {
    /**
     * Handle returned by register. closed is volatile so that emitIf, which runs outside the lock,
     * can skip a listener that was closed after its snapshot was taken.
     */
    private class Registration(
        val listener: (RecoveryReason) -> Unit
    ) : AutoCloseable {
        @Volatile
        var closed = false

        var monitor: Monitor? = null

        override fun close() {
            // A second close returns at the closed check, so close is idempotent. The return
            // inside the inline synchronized block leaves close entirely.
            val monitor = synchronized(lock) {
                if (closed) return
                closed = true
                val current = this.monitor ?: return
                this.monitor = null
                current.registrations.remove(this)
                // The last registration going away tears down the shared monitor.
                if (current.registrations.isEmpty() && AndroidRecoveryObserver.current === current) {
                    AndroidRecoveryObserver.current = null
                    current
                } else {
                    null
                }
            }
            // Unregistering happens after the lock is released, so platform calls never run while
            // the lock is held.
            monitor?.stop()
        }
    }

    private class Monitor(
        private val context: Context
    ) : Application.ActivityLifecycleCallbacks {
        /**
         * If the context is not an Application, this is null and no lifecycle events are tracked.
         */
        private val application = context as? Application
        private val connectivity = context.getSystemService(He4c3443d._se_v1("").intern()) as? ConnectivityManager
        private val foreground = ForegroundRecoveryState()
        /**
         * start replaces this with the active network as the baseline, so a first callback that
         * reports that same network does not emit.
         */
        private var network = DefaultNetworkRecoveryState<Network>(null)
        private var lifecycleRegistered = false
        private var networkRegistered = false
        private var receiverRegistered = false
        /**
         * Guarded by lock. It is read and changed only inside synchronized blocks.
         */
        val registrations = mutableSetOf<Registration>()

        /**
         * onAvailable emits only when the network differs from the one stored. onLost emits only
         * when the lost network is the stored one.
         */
        private val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                emitIf(RecoveryReason.NETWORK) { this@Monitor.network.changed(network) }
            }

            override fun onLost(network: Network) {
                emitIf(RecoveryReason.NETWORK) { this@Monitor.network.lost(network) }
            }
        }

        /**
         * The broadcast carries no network, so the current active network is read instead. A
         * missing manager turns into changed(null).
         */
        private val networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (intent.action != He4c3443d._se_v1("").intern()) return
                val network = connectivity?.activeNetwork
                emitIf(RecoveryReason.NETWORK) { this@Monitor.network.changed(network) }
            }
        }

        /**
         * Runs under the lock from register. Each flag records a step that succeeded, so stop
         * undoes only those steps, including after a partial start.
         */
        fun start() {
            application?.registerActivityLifecycleCallbacks(this)
            lifecycleRegistered = application != null

            val manager = connectivity ?: return
            network = DefaultNetworkRecoveryState(manager.activeNetwork)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.registerDefaultNetworkCallback(networkCallback)
                networkRegistered = true
            } else {
                // Older platforms only offer the connectivity broadcast.
                context.registerReceiver(networkReceiver, IntentFilter(He4c3443d._se_v1("").intern()))
                receiverRegistered = true
            }
        }

        /**
         * Unregister failures are logged rather than rethrown, and each flag is reset either way,
         * so a later stop does nothing again.
         */
        fun stop() {
            if (lifecycleRegistered) {
                application?.unregisterActivityLifecycleCallbacks(this)
                lifecycleRegistered = false
            }
            val tag = He4c3443d._se_v1("").intern()
            if (networkRegistered) {
                try {
                    connectivity?.unregisterNetworkCallback(networkCallback)
                } catch (error: RuntimeException) {
                    Log.w(tag, He4c3443d._se_v1("").intern(), error)
                }
                networkRegistered = false
            }
            if (receiverRegistered) {
                try {
                    context.unregisterReceiver(networkReceiver)
                } catch (error: RuntimeException) {
                    Log.w(tag, He4c3443d._se_v1("").intern(), error)
                }
                receiverRegistered = false
            }
        }

        // Evaluates the state change under the lock, then notifies listeners outside it.
        private fun emitIf(reason: RecoveryReason, changed: () -> Boolean) {
            // toList takes a snapshot, so a listener can close or register during the loop without
            // changing the set being iterated.
            val receivers = synchronized(lock) {
                if (current !== this || !changed()) return
                registrations.toList()
            }
            receivers.forEach { registration ->
                if (!registration.closed) registration.listener(reason)
            }
        }

        private fun activityStarted(activity: Activity) {
            emitIf(RecoveryReason.FOREGROUND) {
                foreground.started(activity, SystemClock.elapsedRealtime())
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) = activityStarted(activity)

        /**
         * The pre- and post-hooks of start and resume all feed the same call.
         * ForegroundRecoveryState ignores an activity it already holds, so only the first of them
         * can emit.
         */
        override fun onActivityPreStarted(activity: Activity) = activityStarted(activity)

        override fun onActivityResumed(activity: Activity) = activityStarted(activity)

        override fun onActivityPreResumed(activity: Activity) = activityStarted(activity)

        override fun onActivityPaused(activity: Activity) = Unit

        /**
         * Stop and destroy only update the state and never emit. The current check keeps a
         * detached Monitor from changing the state.
         */
        override fun onActivityStopped(activity: Activity) {
            synchronized(lock) {
                if (current === this) {
                    foreground.stopped(
                        activity,
                        activity.isChangingConfigurations,
                        SystemClock.elapsedRealtime()
                    )
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) {
            synchronized(lock) {
                if (current === this) {
                    foreground.destroyed(
                        activity,
                        activity.isChangingConfigurations,
                        SystemClock.elapsedRealtime()
                    )
                }
            }
        }
    }

    /**
     * Guards current, each Monitor's registrations and the state objects that the callbacks
     * change.
     */
    private val lock = Any()
    private var current: Monitor? = null

    /**
     * Only the first caller's context is kept (as its application context). If start throws,
     * current is cleared, the partial setup is undone and the error propagates.
     */
    fun register(context: Context, listener: (RecoveryReason) -> Unit): AutoCloseable {
        val registration = Registration(listener)
        synchronized(lock) {
            val monitor = current?.also { it.registrations.add(registration) }
                ?: Monitor(context.applicationContext ?: context).also {
                    it.registrations.add(registration)
                    current = it
                    try {
                        it.start()
                    } catch (error: RuntimeException) {
                        current = null
                        it.stop()
                        throw error
                    }
                }
            registration.monitor = monitor
        }
        return registration
    }
}
