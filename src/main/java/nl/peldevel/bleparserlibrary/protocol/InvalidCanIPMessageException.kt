package nl.peldevel.bleparserlibrary.protocol

/**
 * Exception raised when the message header is not valid.
 */
open class InvalidCanIPMessageException(message: String) : Throwable(message) {}
