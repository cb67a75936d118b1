/*
 * Writes log messages to standard output, each prefixed with a one-letter bracketed level tag such
 * as [D].
 */
package nl.peldevel.bleparserlibrary.util

internal object Logger {

    // region Public methods
    fun verbose(message: String) {
        println("[V] $message")
    }

    fun debug(message: String) {
        println("[D] $message")
    }

    fun info(message: String) {
        println("[I] $message")
    }

    /**
     * Errors also go to standard output, not standard error, so they appear in order with the
     * other levels.
     */
    fun error(message: String) {
        println("[E] $message")
    }
    // endregion
}
