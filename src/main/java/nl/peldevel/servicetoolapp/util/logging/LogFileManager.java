/*
 * Keeps rolling log output in a cache subdirectory, one timestamped subdirectory per session. init
 * must run first to set the static logDirectory, and every public method throws
 * NullPointerException without it. startRollingLog prunes old sessions, creates a new session
 * directory and returns a FileLoggerTree that writes formatted lines into it. exportLogs flushes
 * the FileLoggerTree planted in Timber and copies the whole directory tree to a target.
 */
package nl.peldevel.servicetoolapp.util.logging;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import timber.log.Timber;
import nl.peldevel.servicetoolapp.util.files.FileUtils;

public class LogFileManager {
    /**
     * 50 MiB, the FileHandler byte limit for the single log file in each session directory.
     */
    private static final int MAX_ROLLING_LOG_SIZE = 50 * 1024 * 1024; // Maximum file size in bytes
    /**
     * Counts session directories, not lines or bytes; pruning acts once this many exist.
     */
    private static final int MAX_LOG_ROLLING_COUNT = 5; // Maximum number of files to be hold in the rolling log

    private static File logDirectory;

    public static void exportLogs(File targetDirectory) throws IOException {
        Objects.requireNonNull(logDirectory);

        // Flushing first writes buffered handler output to disk, so the copy includes the latest
        // lines.
        FileLoggerTree fileLoggerTree = findFileTree();
        if(fileLoggerTree != null) {
            fileLoggerTree.flush();
        } else {
            Timber.e("FileLoggerTree was not running!");
        }

        FileUtils.copyDirectory(logDirectory, targetDirectory);
    }

    private static class LogLineFormatter implements LogFormatter {
        private final static HashMap<Integer, String> prefixes = new HashMap<>();
        static {
            prefixes.put(Log.ASSERT, "WTF/");
            prefixes.put(Log.DEBUG, "D/");
            prefixes.put(Log.ERROR, "E/");
            prefixes.put(Log.INFO, "I/");
            prefixes.put(Log.VERBOSE, "V/");
            prefixes.put(Log.WARN, "W/");
        }

        @Override
        public String format(int priority, String tag, String message) {
            // Priorities outside the six mapped ones give a null prefix, which String.format
            // prints as "null".
            String prefix = prefixes.get(priority);
            // For priority DEBUG, tag Net and thread 12 the line is a millisecond timestamp, then
            // "D/Net(12): " and the trimmed message.
            return String.format("%s %s%s(%d): %s\n",
                    (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date())),
                    prefix, tag, Thread.currentThread().getId(), message.trim());
        }
    }

    public static FileLoggerTree startRollingLog(String logName) throws IOException {
        Objects.requireNonNull(logDirectory);

        // Pruning runs before the new directory is made: with five present the oldest goes, so
        // five remain after creation.
        pruneOldFiles();

        if(!logDirectory.exists()) {
            if(!logDirectory.mkdir()) {
                Timber.e("ERROR");
            }
        }

        // Directory names are unique only to the millisecond; a second start in the same
        // millisecond fails mkdir and throws.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.ENGLISH);
        String filename = dateFormatter.format(new Date());

        File newDirectory = new File(logDirectory, filename);

        if(!newDirectory.mkdir()) {
            throw new IOException("Unable to create directory to write log file to");
        }

        // build returns null when the FileHandler cannot be created, so callers must handle a null
        // tree.
        return new FileLoggerTree.FileLoggerBuilder()
                .setFileName(logName)
                .setDirectory(newDirectory.getAbsolutePath())
                .setLimit(MAX_ROLLING_LOG_SIZE)
                .setMaxFiles(1) // Only allow a single file per directory
                .setFormatter(new LogLineFormatter())
                .build();
    }

    private static FileLoggerTree findFileTree() {
        // Returns the first FileLoggerTree planted in Timber, or null if none is planted.
        for(Timber.Tree tree : Timber.forest()) {
            if(tree instanceof FileLoggerTree) {
                return (FileLoggerTree)tree;
            }
        }

        return null;
    }

    public static void init(Context context) {
        ContextWrapper cw = new ContextWrapper(context);
        // Only sets the path; startRollingLog creates the directory on demand.
        logDirectory = new File(cw.getCacheDir(), "rollingLog");
    }

    private static void pruneOldFiles() {
        Objects.requireNonNull(logDirectory);
        File[] logFiles = logDirectory.listFiles();

        // listFiles returns null when the directory does not exist yet, as on a first start.
        if(logFiles == null) {
            Timber.i("There are no files");
            // Directory does not exist
            return;
        }

        // With exactly five entries the one with the smallest lastModified is deleted, freeing a
        // slot for the new session.
        if(logFiles.length == MAX_LOG_ROLLING_COUNT) {
            // Delete the oldest file
            File oldestFile = null;
            long oldestFileTime = Long.MAX_VALUE;

            for(File logFile : logFiles) {
                if(oldestFileTime > logFile.lastModified()) {
                    oldestFileTime = logFile.lastModified();
                    oldestFile = logFile;
                }
            }

            if(oldestFile != null) {
                FileUtils.deleteRecursively(oldestFile);
            }
        } else if(logFiles.length > MAX_LOG_ROLLING_COUNT) {
            Timber.e("There are more than 5 rolling log files which is not expected. All files will be deleted to clear the log file rolling");
            // This removes the directory itself as well; startRollingLog recreates it right after
            // pruning.
            FileUtils.deleteRecursively(logDirectory);
        }
    }
}
