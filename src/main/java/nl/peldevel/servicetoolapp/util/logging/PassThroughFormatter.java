package nl.peldevel.servicetoolapp.util.logging;

/**
 * Simple log formatter that just returns the message as is.
 *
 */
public final class PassThroughFormatter implements LogFormatter {

    /**
     * Stateless, so one shared instance serves every caller and the constructor stays private.
     */
    public static final PassThroughFormatter instance = new PassThroughFormatter();

    private PassThroughFormatter() {
    }

    /**
     * Priority and tag are ignored. The message is returned unchanged, with no line ending added.
     */
    public final String format(int priority, String tag, String message) {
        return message;
    }
}
