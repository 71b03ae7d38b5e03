/*
 * Starts one YdtGameShield on a background thread and passes the local port it opens to the native
 * ConnectionsManager. The worker reads a text asset, creates the shield from it and asks it to
 * open a rule that returns a port. The static fields are shared under the class lock. start() does
 * nothing while a shield exists, a start is running or a retry is pending. A failure with status 3
 * or 4, once the failed instance is closed, schedules a retry. The retry delay doubles up to 30
 * seconds and resets after a success.
 */
package org.telegram.messenger;

import android.util.Log;

import apkmanager.stringen.v1.StringDecoder;

import com.norbetro.ydt.YdtException;
import com.norbetro.ydt.YdtGameShield;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.telegram.tgnet.ConnectionsManager;

public final class GatGameShield {
    /**
     * Set only after a valid port is published; once it is non-null, start() returns immediately.
     */
    private static YdtGameShield shield;
    private static boolean starting;
    /**
     * Identifies the one pending retry; a posted runnable that no longer matches it does nothing.
     */
    private static Runnable retryTask;
    /**
     * Milliseconds before the next retry: 1000, 2000, 4000, 8000, 16000, then capped at 30000.
     */
    private static long retryDelay = 1000;

    private GatGameShield() {
    }

    private static void scheduleRetry() {
        long delay = retryDelay;
        // The following delay is computed before this one is used, so from 16000 the next becomes
        // min(32000, 30000) = 30000.
        retryDelay = Math.min(delay * 2, 30000);
        Runnable task = retryTask = new Runnable() {
            @Override
            public void run() {
                synchronized (GatGameShield.class) {
                    if (retryTask != this) {
                        return;
                    }
                    // Must be cleared before start(), which returns early while a retry is
                    // pending.
                    retryTask = null;
                    start();
                }
            }
        };
        try {
            // If there is no handler or posting fails, the task will never run, so the token is
            // dropped; otherwise every later start() would be blocked.
            if (ApplicationLoader.applicationHandler == null || !ApplicationLoader.applicationHandler.postDelayed(task, delay)) {
                retryTask = null;
            }
        } catch (RuntimeException checkedError) {
            retryTask = null;
            String error = new StringBuilder(StringDecoder._se_v1("")
                    .intern()).append(checkedError.getClass().getSimpleName()).toString();
            Log.e(StringDecoder._se_v1("")
                    .intern(), error);
        }
    }

    public static synchronized void start() {
        if (shield != null || starting || retryTask != null) {
            return;
        }
        // The native layer gets port 0 until this attempt succeeds and sets the real one.
        ConnectionsManager.native_setShieldPort(0);
        Thread thread = new Thread(() -> {
            YdtGameShield candidate = null;
            int exitStatus = -1;
            boolean canRetry = false;
            try {
                Throwable failure;
                try {
                    // The asset is read fully through a 4 KB buffer and decoded as UTF-8 before
                    // being handed to create().
                    try (InputStream input = ApplicationLoader.applicationContext.getAssets().open(StringDecoder._se_v1("")
                            .intern())) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }
                        candidate = YdtGameShield.create(
                                ApplicationLoader.applicationContext,
                                new String(output.toByteArray(), StandardCharsets.UTF_8)
                        );
                        int port = candidate.startAndOpenRule(StringDecoder._se_v1("")
                                .intern());
                        // Anything outside 1 to 65535 is thrown as a failure, so the candidate is
                        // closed and not kept.
                        if (port <= 0 || port > 65535) {
                            throw new IllegalStateException(StringDecoder._se_v1("")
                                    .intern());
                        }
                        // Port, shield and delay reset change together under the lock, so start()
                        // and the worker's finally never see them half updated.
                        synchronized (GatGameShield.class) {
                            ConnectionsManager.native_setShieldPort(port);
                            shield = candidate;
                            retryDelay = 1000;
                        }
                    }
                    return;
                } catch (Exception | LinkageError checkedError) {
                    failure = checkedError;
                }
                if (failure instanceof YdtException) {
                    exitStatus = ((YdtException) failure).getStatus();
                }
                // With no candidate there is nothing to release; otherwise release counts only if
                // close() succeeds.
                boolean released = candidate == null;
                if (candidate != null) {
                    try {
                        candidate.close();
                        released = true;
                    } catch (Exception | LinkageError checkedError) {
                        Log.e(StringDecoder._se_v1("")
                                .intern(), StringDecoder._se_v1("")
                                .intern() + checkedError.getClass().getSimpleName());
                    }
                }
                // Retry only for statuses 3 and 4, and only once the failed instance is released
                canRetry = released && (exitStatus == 3 || exitStatus == 4);
                Log.e(StringDecoder._se_v1("")
                        .intern(), StringDecoder._se_v1("")
                        .intern() + failure.getClass().getSimpleName());
            } finally {
                // Runs after success as well; canRetry is false then, so only starting is cleared.
                synchronized (GatGameShield.class) {
                    starting = false;
                    if (canRetry && shield == null) {
                        scheduleRetry();
                    }
                }
            }
        }, StringDecoder._se_v1("")
                .intern());
        // start() holds the class lock, so the worker's finally cannot clear this flag before it
        // is set.
        starting = true;
        try {
            thread.start();
        } catch (RuntimeException | Error checkedError) {
            // Undoing the flag lets a later call try again instead of being blocked forever.
            starting = false;
            throw checkedError;
        }
    }
}
