/*
 * Logging contract with info and error levels, each taking a tag, a message and optionally a
 * throwable.
 */
package nl.peldevel.servicetoolapp.util.log;

public interface Logger {
    void infoLog(String tag, String message);
    void infoLog(String tag, String message, Throwable tr);

    void errorLog(String tag, String message);
    void errorLog(String tag, String message, Throwable tr);
}
