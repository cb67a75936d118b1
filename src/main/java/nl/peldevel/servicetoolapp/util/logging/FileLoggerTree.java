package nl.peldevel.servicetoolapp.util.logging;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import timber.log.Timber;

/**
 * A log Timber Tree implementation that writes directly to file. It uses the default {@link FileHandler}
 * from the java.util.logging package under the hood.
 *
 * To use, just create a new FileLogger via the builder of your choice and add it to Timber.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class FileLoggerTree extends Timber.DebugTree {
    private final Logger logger;
    private final FileHandler fileHandler;
    private final LogFormatter formatter;
    private final String filePath;
    private final int maxFiles;

    /**
     * Converts a Log priority constant to a {@link Level} object.
     */
    private Level toLevel(int priority) {
        // ASSERT and ERROR both map to SEVERE, so the two are indistinguishable in the file.
        // Unknown priorities fall back to FINEST.
        switch(priority) {
            case Log.ASSERT: return Level.SEVERE;
            case Log.DEBUG: return Level.FINE;
            case Log.ERROR: return Level.SEVERE;
            case Log.INFO: return Level.INFO;
            case Log.VERBOSE: return Level.FINER;
            case Log.WARN: return Level.WARNING;
            default: return Level.FINEST;
        }
    }

    /**
     * Writes the provided message using the {@link FileHandler} from the java.util.logging package.
     * Note that the formatting is customizable.
     */
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // The tree's LogFormatter builds the whole line. The handler's formatter only writes the
        // message back out, so any timestamp or newline must come from here.
        logger.log(toLevel(priority), formatter.format(priority, tag, message));
        if (t != null) {
            // The throwable goes in a separate record with an empty message, after the formatted
            // line.
            logger.log(toLevel(priority), "", t);
        }
    }

    public void flush() {
        if (fileHandler != null) {
            fileHandler.flush();
        }
    }

    /**
     * Private constructor, returns a tree that writes to file.
     * It receives what basically amounts to the required dependencies for the file logging.
     * It's way easier however to create them via the builder provided for this class.
     */
    private FileLoggerTree(Logger logger, FileHandler fileHandler, LogFormatter formatter, String filePath, int maxFiles) {
        this.logger = logger;
        this.fileHandler = fileHandler;
        this.formatter = formatter;
        this.filePath = filePath;
        this.maxFiles = maxFiles;
    }

    /**
     * Builder class for the {@link FileLoggerTree} class.
     *
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static class FileLoggerBuilder {
        private String fileName = "log";
        private String directory = "";
        // 1024 * 1024 = 1,048,576 bytes per file before FileHandler rotates.
        private int limit = 1024 * 1024;
        private int maxFiles = 3;
        private LogFormatter formatter = PassThroughFormatter.instance;
        // No setter changes this, so every build truncates an existing file at the same path
        // instead of appending.
        private boolean append = false;

        // Returns null if the FileHandler can't be opened, so callers must check the result.
        // Negative limits or a maxFiles below 1 make FileHandler throw IllegalArgumentException,
        // which isn't caught here.
        FileLoggerTree build() {
            // Build the file path
            String path = new File(directory, fileName).getAbsolutePath();
            FileLoggerTree tree = null;
            FileHandler fileHandlerToUse = null;
            Logger logger = null;

            try {
                // Create a new logger instance
                logger = NamedLogger.getLogger("FileLoggerTree");
                // A new logger passes INFO and above only; the file takes every priority.
                logger.setLevel(Level.ALL);

                if (logger.getHandlers().length == 0) {
                    // Create a new handler for the file
                    fileHandlerToUse = new FileHandler(path, limit, maxFiles, append);

                    // Create a very simple formatter for the file
                    fileHandlerToUse.setFormatter(new Formatter() {
                        @Override
                        public String format(LogRecord record) {
                            return record.getMessage();
                        }
                    });

                    // Add the handler to the logger
                    logger.addHandler(fileHandlerToUse);
                } else { // The handler was already attached to the logger in a previous call
                    // Reuses the existing handler so that a second FileHandler doesn't open the
                    // same path.
                    fileHandlerToUse = (FileHandler) logger.getHandlers()[0];
                }

                // Create the tree
                tree = new FileLoggerTree(logger, fileHandlerToUse, formatter, path, maxFiles);

            } catch (IOException e) {
                Timber.e(e);
            }

            return tree;
        }

        public FileLoggerBuilder setDirectory(String dir) {
            this.directory = dir;
            return this;
        }

        public FileLoggerBuilder setMaxFiles(int max) {
            this.maxFiles = max;
            return this;
        }

        public FileLoggerBuilder setFileName(String name) {
            this.fileName = name;
            return this;
        }

        public FileLoggerBuilder setFormatter(LogFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public FileLoggerBuilder setLimit(int limit) {
            this.limit = limit;
            return this;
        }
    }

    /**
     * Logger subclass whose {@link #getLogger(String)} creates a new logger instance on every call,
     * instead of returning the shared instance that {@link Logger#getLogger(String)} keeps per name.
     */
    private static class NamedLogger extends Logger {
        NamedLogger(String name) {
            // The null argument means no resource bundle is used for message localization.
            super(name, null);
        }

        public static Logger getLogger(String name) {
            return new NamedLogger(name);
        }
    }
}
