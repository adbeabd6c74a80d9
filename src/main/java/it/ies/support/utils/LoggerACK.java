/*
 * Adds file logging on top of the debug tree. loadTimberLogFile plants at most one FileTree. Each
 * log call goes to MyDebugTree first and is then appended to the file with a timestamp, priority
 * and tag. Calling loadTimberLogFile again in the same process finds the planted tree and returns.
 */
package it.ies.support.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import it.ies.support.common.MyDebugTree;
import timber.log.Timber;

/**
 * Plants, once per process, a Timber tree that logs like MyDebugTree and also appends every line
 * to files/log/&lt;package&gt;.log.
 */
public class LoggerACK {

    public static void loadTimberLogFile(Context context) {
        for (Timber.Tree tree : Timber.forest())
            if (tree instanceof FileTree) return;
        File dir = new File(context.getFilesDir(), "log");
        // The mkdirs result is ignored. If the folder cannot be made, each write fails with an
        // IOException and the line is skipped.
        dir.mkdirs();
        Timber.plant(new FileTree(new File(dir, context.getPackageName() + ".log")));
    }

    static class FileTree extends MyDebugTree {
        private final File logFile;

        FileTree(File logFile) {
            this.logFile = logFile;
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            super.log(priority, tag, message, t);
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(new Date());
            // Locking on the tree stops lines from concurrent threads from interleaving in the
            // file.
            synchronized (this) {
                // The file is opened in append mode and closed after each line, so nothing stays
                // open between calls.
                try (FileWriter writer = new FileWriter(logFile, true)) {
                    writer.write(String.format("%s %d/%s: %s%n", time, priority, tag, message));
                    // Only the throwable's toString goes to the file, not its stack trace.
                    if (t != null) writer.write(String.valueOf(t) + System.lineSeparator());
                } catch (IOException ignored) {
                    // the log file is best effort: the line already went to logcat
                }
            }
        }
    }
}
