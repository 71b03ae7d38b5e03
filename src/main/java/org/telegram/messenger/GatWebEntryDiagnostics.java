/*
 * Checks web-entry diagnostic events and appends each as one text line to a size-capped log file
 * in the app's logs directory. host reduces a URL to a lowercase host name or an empty string.
 * record drops any event with a field that fails its pattern or length check, builds the line on
 * the caller's thread, then writes it on the global background queue. When the log has reached its
 * cap it is renamed to a second file or, failing that, emptied; I/O errors are swallowed.
 */
package org.telegram.messenger;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.util.Locale;

public final class GatWebEntryDiagnostics {
    /**
     * 128 KiB, i.e. 131072 bytes; checked before each append, so the file can pass it by one line.
     */
    private static final long MAX_BYTES = 128L * 1024L;

    private GatWebEntryDiagnostics() {
    }

    public static String host(String rawUrl) {
        try {
            final URI uri = new URI(rawUrl);
            final String host = uri.getHost();
            // Accepts only the expected scheme, no user-info part, and a host of at most 253
            // characters, the DNS name limit, that matches the pattern.
            if (StringDecoder._se_v1("").intern().equalsIgnoreCase(uri.getScheme())
                    && uri.getRawUserInfo() == null
                    && host != null
                    && host.length() <= 253
                    && host.matches(
                    StringDecoder._se_v1("").intern())) {
                // Locale.US keeps lowercasing independent of the device locale, such as Turkish
                // dotted i.
                return host.toLowerCase(Locale.US);
            }
        } catch (Exception ignored) {
        }
        // URI parse errors and rejected URLs both give an empty string.
        return "";
    }

    public static void record(String accountId, String engagement, String event,
            String stage, String status, String host, int attempt, long elapsedMs,
            String appVersion, String osVersion, String extra) {
        // Any null or non-matching field drops the whole event silently; engagement must equal one
        // of two fixed values.
        if (accountId == null
                || !accountId.matches(StringDecoder._se_v1("").intern())
                || (!StringDecoder._se_v1("").intern().equals(engagement)
                && !StringDecoder._se_v1("").intern().equals(engagement))
                || event == null
                || !event.matches(StringDecoder._se_v1("").intern())
                || status == null
                || !status.matches(StringDecoder._se_v1("").intern())
                || stage == null
                || !stage.matches(StringDecoder._se_v1("").intern())
                || !version(appVersion)
                || !version(osVersion)
                || !version(extra)
                || host == null
                || host.length() > 253
                || !host.matches(StringDecoder._se_v1("").intern())) {
            return;
        }
        // Timestamp in milliseconds, then account id, then key=value pairs; a negative elapsedMs
        // is written as 0, so -5 becomes 0.
        final String line = new StringBuilder(
                StringDecoder._se_v1("").intern())
                .append(System.currentTimeMillis())
                .append(StringDecoder._se_v1("").intern())
                .append(accountId)
                .append(" tab=").append(engagement)
                .append(" event=").append(event)
                .append(" stage=").append(stage)
                .append(" code=").append(status)
                .append(" host=").append(host)
                .append(" attempt=").append(attempt)
                .append(" elapsed_ms=").append(Math.max(0, elapsedMs))
                .append(" app_version=").append(appVersion)
                .append(" os_version=").append(osVersion)
                .append("")
                .append(extra)
                .toString();
        // The line is built before posting, so its timestamp is the call time even if the write
        // runs later.
        Utilities.globalQueue.postRunnable(() -> {
            try {
                final File dir = AndroidUtilities.getLogsDir();
                // Without a logs directory the event is discarded.
                if (dir == null) {
                    return;
                }
                final File log = new File(dir,
                        StringDecoder._se_v1("").intern());
                if (log.length() >= MAX_BYTES) {
                    final File old = new File(dir,
                            StringDecoder._se_v1("").intern());
                    // Rotate the log; if the old copy can't be replaced, truncate instead.
                    if (old.exists() && !old.delete() || !log.renameTo(old)) {
                        try (FileWriter writer = new FileWriter(log, false)) {
                            writer.write("");
                        }
                    }
                }
                // Append mode, one newline-terminated line per event.
                try (FileWriter writer = new FileWriter(log, true)) {
                    writer.write(line);
                    writer.write('\n');
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Shared check for app version, OS version and extra: non-null, at most 40 characters,
     * matching one pattern.
     */
    private static boolean version(String value) {
        return value != null
                && value.length() <= 40
                && value.matches(
                        StringDecoder._se_v1("").intern());
    }
}
