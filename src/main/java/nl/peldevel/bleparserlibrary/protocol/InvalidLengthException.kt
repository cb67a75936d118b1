package nl.peldevel.bleparserlibrary.protocol

/**
 * Exception raised when the message to be parsed is invalid (message size is to small etc.)
 */
open class InvalidLengthException(message: String) : Throwable(message)
