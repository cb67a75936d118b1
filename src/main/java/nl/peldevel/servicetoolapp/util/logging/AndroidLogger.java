package nl.peldevel.servicetoolapp.util.logging;

import android.util.Log;

/**
 * Class that is used to send log messages to the Android logger.
 *
 */
public class AndroidLogger implements AppLogger {

    /**
     * Logs the given error message to Logcat with the tag/class that throws the error.
     * @param logTag The tag of the log entry
     * @param message The message
     */
    public void logError(String logTag, String message) {
        Log.e(logTag, message);
    }

    /**
     * Logs the given error message to Logcat with the tag/class that throws the error, together
     * with the Throwable (an Exception or an Error) that caused it.
     * @param logTag The tag of the log entry
     * @param message The message
     * @param throwable The throwable that was cause of the logged event
     */
    public void logErrorWithCause(String logTag, String message, Throwable throwable) {
        Log.e(logTag, message, throwable);
    }

    /**
     * Determines the log level from the first characters of the message and logs it to Logcat.
     *
     * @param logTag The tag of the log entry
     * @param message The message, with the log level defined in the first characters of it
     */
    public void logWithLevel(String logTag, String message) {
        // Messages without a recognised prefix are logged as INFO.
        int logPriority = Log.INFO;

        // The prefix match is exact and case-sensitive. The prefix stays in the logged text, which
        // is passed through unchanged.
        if (message.startsWith("? [V]")) {
            logPriority = Log.VERBOSE;
        } else if (message.startsWith("? [D]")) {
            logPriority = Log.DEBUG;
        } else if (message.startsWith("? [I]")) {
            logPriority = Log.INFO;
        } else if (message.startsWith("? [W]")) {
            logPriority = Log.WARN;
        } else if (message.startsWith("? [E]")) {
            logPriority = Log.ERROR;
        } else if (message.startsWith("? [A]")) {
            logPriority = Log.ASSERT;
        }

        Log.println(logPriority, logTag, message);
    }
}
