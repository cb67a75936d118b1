/*
 * Converts between the two wire forms. convertToLegacy parses a message (a code byte plus payload)
 * and re-encodes it as a frame with a nine-byte header. convertToCanip does the reverse. Both pass
 * the Error subtypes thrown by Message, Frame and Protocol on to the caller.
 */
package nl.peldevel.bleparserlibrary.protocol.stl

import nl.peldevel.bleparserlibrary.protocol.stl.mapping.Frame
import timber.log.Timber
import nl.peldevel.bleparserlibrary.protocol.stl.mapping.Message

object STLParser {

    @Throws(
        Error.InvalidMessageType::class,
        Error.InvalidMessageVersion::class,
        Error.InvalidPayloadLength::class,
        Error.InvalidProtocolName::class,
        Error.InvalidRequestResponseType::class
    )
    fun convertToLegacy(message: ByteArray): ByteArray {
        return Message(message).toFrame().encoded
    }

    @Throws(
        Error.InvalidMessageType::class,
        Error.InvalidMessageVersion::class,
        Error.InvalidPayloadLength::class,
        Error.InvalidProtocolName::class,
        Error.InvalidRequestResponseType::class
    )
    fun convertToCanip(message: ByteArray): ByteArray {
        return Frame(message).toMessage().encoded
    }

    sealed class Error(message: String) : Exception(message) {

        /**
         * Each error is a singleton object, so this log line runs once, when that object is first
         * used, and not on every throw. The stack trace it carries is also fixed at that first
         * use.
         */
        init {
            Timber.e(localizedMessage)
        }

        object InvalidProtocolName : Error("Invalid STLMessage.Protocol")
        object InvalidMessageVersion : Error("Invalid message version")
        object InvalidPayloadLength : Error("Invalid payload length")
        object InvalidRequestResponseType : Error("Invalid request response type")
        object InvalidMessageType : Error("Invalid STLMessage.Type")
    }
}
