/*
 * log cleans the tag and stamps the line on the caller's thread, then posts the file work to
 * Utilities.globalQueue. On that queue, a file that has reached MAX_BYTES is first moved aside, or
 * emptied if moving fails, and the entry is then appended as one line.
 */
package org.telegram.messenger;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.FileWriter;

// Appends channel diagnostics to a small rotating file per tag in the logs directory.
public final class GatChannelDiagLogger {
    /**
     * 256 KiB, that is 262,144 bytes; the check runs before appending, so a file can end slightly
     * above it.
     */
    private static final long MAX_BYTES = 256L * 1024L;

    private GatChannelDiagLogger() {
    }

    public static void log(String tag, String line) {
        if (tag == null || line == null) {
            return;
        }
        final StringBuilder safeTag = new StringBuilder();
        // Only ASCII letters, digits and underscores are kept, at most 32 of them: the tag
        // 'net-A/1' becomes 'netA1'.
        for (int i = 0; i < tag.length() && safeTag.length() < 32; i++) {
            char ch = tag.charAt(i);
            if (ch < 128 && Character.isLetterOrDigit(ch) || ch == '_') {
                safeTag.append(ch);
            }
        }
        if (safeTag.length() == 0) {
            return;
        }
        final String name = safeTag.toString();
        final String entry = String.valueOf(System.currentTimeMillis()) + ' ' + line.replace('\n', ' ');
        Utilities.globalQueue.postRunnable(() -> {
            try {
                final File dir = AndroidUtilities.getLogsDir();
                if (dir == null) {
                    return;
                }
                final File log = new File(dir, name + StringDecoder.decodeString("").intern());
                if (log.length() >= MAX_BYTES) {
                    final File old = new File(dir, name + StringDecoder.decodeString("").intern());
                    // The older file is deleted and the current one renamed to it; when either
                    // step fails the current file is truncated instead, so the size bound still
                    // holds.
                    if (old.exists() && !old.delete() || !log.renameTo(old)) {
                        try (FileWriter writer = new FileWriter(log, false)) {
                            writer.write("");
                        }
                    }
                }
                try (FileWriter writer = new FileWriter(log, true)) {
                    writer.write(entry);
                    writer.write('\n');
                }
            } catch (Exception ignored) {
            }
        });
    }
}
