package nl.peldevel.servicetoolapp.util.logging;

/**
 * Simple logging contract for apps.
 *
 */
public interface AppLogger {

    /**
     * Logs the given message as error log entry to Logcat.
     * @param logTag The tag of the log entry
     * @param message  The message
     */
    void logError(String logTag, String message);

    /**
     * Logs the given message as error log entry to Logcat.
     * @param logTag The tag of the log entry
     * @param message The message
     * @param throwable The throwable that was cause of the logged event
     */
    void logErrorWithCause(String logTag, String message, Throwable throwable);

    /**
     * Logs the given message with a tag.
     * The log levels are defined in the first characters of the message.
     * @param logTag The tag of the log entry
     * @param message The message, with the log level defined in the first characters of it
     */
    void logWithLevel(String logTag, String message);
}
