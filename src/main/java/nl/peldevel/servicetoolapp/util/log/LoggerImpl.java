/*
 * Logger backed by android.util.Log: error calls go straight to Log.e, while the plain info call
 * picks its priority from a prefix on the message.
 */
package nl.peldevel.servicetoolapp.util.log;

import android.util.Log;

public class LoggerImpl  implements Logger {
    @Override
    public void errorLog(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void errorLog(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }

    @Override
    public void infoLog(String tag, String message) {
        final int priority;
        // A prefix "? [X]" with X one of V, D, I, W, E or A selects the level, so "? [W] low
        // battery" prints at WARN with the prefix kept in the text; a null message throws
        // NullPointerException here.
        if (message.startsWith("? [V]")) {
            priority = Log.VERBOSE;
        }
        else if (message.startsWith("? [D]")) {
            priority = Log.DEBUG;
        }
        else if (message.startsWith("? [I]")) {
            priority = Log.INFO;
        }
        else if (message.startsWith("? [W]")) {
            priority = Log.WARN;
        }
        else if (message.startsWith("? [E]")) {
            priority = Log.ERROR;
        }
        else if (message.startsWith("? [A]")) {
            priority = Log.ASSERT;
        }
        else {
            priority = Log.INFO; // If we don't know what level it is, we assume info
        }
        Log.println(priority, tag, message);
    }

    @Override
    public void infoLog(String tag, String message, Throwable tr) {
        // With a throwable, the prefix is not inspected and the message is always logged at INFO.
        Log.i(tag, message, tr);
    }
}
