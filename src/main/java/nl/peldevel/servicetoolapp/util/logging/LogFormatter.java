package nl.peldevel.servicetoolapp.util.logging;

/**
 * Simple contract for all log formatters.
 *
 */
public interface LogFormatter {
    /**
     * The returned string is written to the file exactly as returned, so implementations supply
     * their own line ending.
     */
    String format(int priority, String tag, String message);
}
