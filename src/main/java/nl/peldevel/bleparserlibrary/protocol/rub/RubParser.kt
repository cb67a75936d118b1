/*
 * Converts between raw payloads and RUB frames. unwrapMessage checks one received buffer (sync
 * byte 0x01, version 0x02, header checksum, declared length, trailing CRC16) and returns the
 * payload with its protocol. wrapMessage cuts an outgoing payload into slices and has
 * wrapSingleRubMessage build one frame per slice. Both directions use RubChecksum over the same
 * byte ranges, so frames built here pass unwrapMessage's checks. A buffer too short to check gives
 * an UNKNOWN message with an empty payload, while a malformed one throws. The private infix
 * helpers at the end supply the mixed Byte and Int bit operations.
 */
package nl.peldevel.bleparserlibrary.protocol.rub

import kotlin.experimental.and
import kotlin.math.ceil
import nl.peldevel.bleparserlibrary.toHexString
import nl.peldevel.bleparserlibrary.util.Logger

object RubParser {
    /**
     * Largest payload slice placed in one frame; wrapMessage splits longer input at this size, and
     * it fits the 11-bit length field (max 2047).
     */
    private const val MAX_MESSAGE_CONTENT_SIZE = 1600

    /**
     * Parse a message from a single packet. If the packet does not contain the complete message yet, a message with
     * protocol UNKNOWN and an empty payload is returned; an invalid message throws an exception.
     *
     * @param message is the packet that should be parsed.
     */
    fun unwrapMessage(message: ByteArray): RubMessage {
        // Six bytes hold the fixed header up to its checksum; anything shorter gets the same
        // UNKNOWN, empty-payload result as an incomplete body, not an exception.
        if (message.size < 6) {
            Logger.debug("Current buffer does not contain enough data for header.")
            return RubMessage(RubPayloadProtocol.UNKNOWN, byteArrayOf())
        }

        // header
        val headerSynchronization = message[0]

        if (headerSynchronization != 0x01.toByte()) {
            val details = "Synchronization byte should be 0x01."
            Logger.error("Failed to unwrap RUB message. Details: $details")
            throw Exception("Failed to unwrap RUB message. Details: $details")
        }
        val headerProtocol = message[1]
        if (headerProtocol != 0x02.toByte()) {
            val protocolVersion = "0x" + headerProtocol.toString(16)
            val details = "Protocol versions other than 2.0 are not supported: $protocolVersion."
            Logger.error("Failed to unwrap RUB message. Details: $details")
            throw Exception("Failed to unwrap RUB message. Details: Protocol versions other than 2.0 are not supported.")
        }

        val headerChecksum = message[5]
        // Covers bytes 1 to 4 but not the sync byte; it is a one's-complement sum with end-around
        // carry, inverted, the same value wrapSingleRubMessage writes to byte 5.
        val checkedHeader = RubChecksum.headerChecksum(message.copyOfRange(1, 5))
        if (headerChecksum != checkedHeader) {
            val details = "Header checksum does not match."
            Logger.error("Failed to unwrap RUB message. Details: $details")
            Logger.error("Expected ${checkedHeader.toHexString()}, actual: ${headerChecksum.toHexString()}")
            Logger.error("Header ${message.copyOfRange(0,6).toHexString()}")
            throw Exception("Failed to unwrap RUB message. Details: $details")
        }

        // Byte 3 packs the protocol in its upper nibble, the segmentation flag in bit 3 and the
        // length's top three bits in bits 0-2, with byte 4 as the low length byte; 0x11 0x2C means
        // protocol 1, no segment byte, length 0x12C = 300.
        val segmentationFlag: Boolean = (message[3] and 0x8) equals 0x8
        val protocolNumber = ((message[3] and 0xF0) shr 4)
        val messageSize = (((message[3].toInt() and 0x7).toByte() shl 8) + message[4].toUByte().toInt())
        // A set flag means one segment byte follows the header, so the payload starts at index 7
        // instead of 6.
        val payloadStartIndex = 6 + if (segmentationFlag) 1 else 0
        val payloadEndIndex = payloadStartIndex + messageSize

        // With 300 payload bytes and no segment byte the frame needs 6 + 300 + 2 = 308 bytes; a
        // shorter buffer is reported as incomplete, not as an error.
        val expectedMessageSize = payloadEndIndex + 2 // message size + crc16 size
        if (message.size < expectedMessageSize) {
            Logger.debug("RUB message is incomplete (" + message.size + "/" + expectedMessageSize + ").")
            return RubMessage(RubPayloadProtocol.UNKNOWN, byteArrayOf())
        }

        // The CRC16 spans every byte after the sync byte up to the last two bytes, and those two
        // must hold it high byte first.
        val payloadMessageChecksum = RubChecksum.frameChecksum(message.copyOfRange(1, message.size - 2))
        val checksumHigh = payloadMessageChecksum.first
        val checksumLow = payloadMessageChecksum.second
        val hashBytes = message.takeLast(2)
        if (hashBytes[0] != checksumHigh || hashBytes[1] != checksumLow) {
            val details = "message checksum does not match."
            Logger.error("Failed to unwrap RUB message. Details: $details")
            throw Exception("Failed to unwrap RUB message. Details: $details")
        }

        val payload = message.copyOfRange(payloadStartIndex, payloadEndIndex)

        // protocolNumber is a nibble from 0 to 15, and values with no enum entry map to UNKNOWN.
        val protocol = RubPayloadProtocol.getByPayloadId(protocolNumber.toInt())

        return when(protocol) {
            RubPayloadProtocol.LEGACY_PROTOCOL_MESSAGE -> {
                // Legacy payloads come back with a 0x02 byte put in front of the extracted bytes;
                // other protocols return the slice unchanged.
                RubMessage(protocol, byteArrayOf(0x02) + payload)
            }
            else -> RubMessage(protocol, payload)
        }
    }

    /**
     * Wrap a message into RUB frames, split into segments of at most MAX_MESSAGE_CONTENT_SIZE payload bytes.
     */
    fun wrapMessage(payloadProtocol: RubPayloadProtocol, receivedMessage: ByteArray): List<ByteArray> {
        var rubMessages = listOf<ByteArray>()
        // Any input longer than one slice marks every frame as segmented, the first one included.
        val isSegmentedPayload = receivedMessage.size > MAX_MESSAGE_CONTENT_SIZE
        var segmentCounter = 2
        var readIndex = 0

        // Runs once per slice: 3500 bytes gives ceil(2.1875) = 3, so counters 2, 3 and 4 cover
        // slices of 1600, 1600 and 300 bytes; empty input yields no frames. Segment numbering
        // starts at 2.
        while (segmentCounter <= ceil(receivedMessage.size.toDouble() / MAX_MESSAGE_CONTENT_SIZE) + 1) {
            val readSegment = minOf(receivedMessage.size, readIndex + MAX_MESSAGE_CONTENT_SIZE)
            val payloadSlice = receivedMessage.sliceArray(readIndex..<readSegment)

            val payload = wrapSingleRubMessage(payloadProtocol, payloadSlice, isSegmentedPayload, segmentCounter)
            rubMessages = rubMessages.plus(payload)
            readIndex += MAX_MESSAGE_CONTENT_SIZE
            segmentCounter += 1
        }
        return rubMessages
    }

    /**
     * Builds one frame. The optional segment byte is appended before bytes 3-5 are filled, and
     * both checksums are computed last so they cover the final header and payload.
     */
    fun wrapSingleRubMessage(payloadProtocol: RubPayloadProtocol, payload: ByteArray, segmentationFlag: Boolean, segmentIndex: Int): ByteArray {
        // header
        var header = byteArrayOf(
            0x01, // Synchronization byte
            0x02, // Protocol version
            0x00,
            0x00, // Payload protocol + flags + payload length (high 3 bits)
            0x00, // Payload length (low 8 bits)
            0x00, // Header checksum
        )
        val segmentationFlagValue = if (segmentationFlag) 0x1 shl 3 else 0x0
        if (segmentationFlagValue != 0) header += 0 // Segment

        if (segmentationFlag) {
            // The segment byte holds segmentIndex, with bit 7 set when the slice is shorter than
            // MAX_MESSAGE_CONTENT_SIZE.
            header[6] = segmentIndex.toByte()
            if (payload.size < MAX_MESSAGE_CONTENT_SIZE) header[6] = (header[6].toInt() or (1 shl 7)).toByte()
        }

        // Set protocol
        header[3] = (payloadProtocol.value shl 4 or segmentationFlagValue.toByte()).toByte()

        // Set payload length to header
        header[3] = (header[3].toInt() or (payload.size shr 8 and 0x7)).toByte()
        // Example: CAN_IP_2_0 with 300 unsegmented bytes gives byte 3 = 0x10 or 0x01 = 0x11 and
        // byte 4 = 0x2C.
        header[4] = (payload.size and 0xFF).toByte()

        header[5] = RubChecksum.headerChecksum(header.copyOfRange(1, 5))

        // drop(1) skips the sync byte, so the CRC covers the same range unwrapMessage checks,
        // segment byte included.
        val payloadMessageChecksum = RubChecksum.frameChecksum((header + payload).drop(1).toByteArray())

        return header + payload + payloadMessageChecksum.first + payloadMessageChecksum.second
    }
}

/**
 * Widens to UInt before shifting, so bits moved above bit 7 are kept.
 */
private infix fun UByte.shl(i: Int): UInt = this.toUInt() shl i

private infix fun UByte.or(i: Byte): UInt = this or i

/**
 * Assembles the bytes big-endian: the last byte lands in bits 0-7, the one before it in bits 8-15,
 * and so on.
 */
private fun List<Byte>.toInt(): Int {
    var result = 0u
    reversed()
        .map { it.toUByte() }
        .forEachIndexed { index, by ->
            result = result or (by shl index * 8)
            println("> ${result.toString(2)}")
            println(">> ${by.toString(16)}")
        }
    return result.toInt()
}

private infix fun Byte.and(i: Byte): Byte = (this.toInt() and i.toInt()).toByte()

/**
 * The Int mask is applied after sign extension, so a mask such as 0xF0, which exceeds Byte range,
 * still selects the intended bits.
 */
private infix fun Byte.and(i: Int): Int = this.toInt() and i

/**
 * The Int is truncated to a Byte before comparing, so only its low eight bits matter.
 */
internal infix fun Byte.equals(i: Int): Boolean = this == i.toByte()

internal infix fun Int.or(i: Byte): Int = this or i.toInt()

private infix fun Int.shl(i: Int): Byte = (this shl i).toByte()

/**
 * Sign-extends the Byte to Int before shifting.
 */
private infix fun Byte.shl(i: Int): Int = this.toInt() shl i

private infix fun Byte.shr(i: Int): Int = this.toInt() shr i
