/*
 * Front end that turns outgoing messages into BLE write segments and rebuilds incoming
 * notification segments into replies. parseSendBleMessage unwraps the message with RubParser,
 * frames it through SegmentedData and remembers the payload protocol. parseReceivedBleMessage
 * feeds each received segment into SegmentedData and, once the last one arrives, wraps the result
 * with that remembered protocol, so a send must come before its replies. Reassembly state lives in
 * SegmentedData's file-level variables and is shared by every instance of this class.
 */
package nl.peldevel.bleparserlibrary

import nl.peldevel.bleparserlibrary.ble.BleProtocol
import nl.peldevel.bleparserlibrary.ble.SegmentedData
import nl.peldevel.bleparserlibrary.protocol.rub.RubParser
import nl.peldevel.bleparserlibrary.protocol.rub.RubPayloadProtocol

class ParserLibrary {
    /**
     * Protocol of the most recent send; replies are wrapped with it, and it stays UNKNOWN until
     * the first send.
     */
    private var lastPayloadProtocol = RubPayloadProtocol.UNKNOWN
    init {
        println("BleParserLibrary version: 0.1.4")
    }

    /**
     * Builds a fresh list on each call describing every characteristic the library uses, grouped
     * by service. The writable request characteristics have maxSize 20, which matches the 20-byte
     * segments SegmentedData produces; only the three Versions entries pass true as the third
     * argument.
     */
    fun getCharacteristicList() : List<Characteristic> {
        val updatedList = mutableListOf<Characteristic>()
        updatedList.add(Characteristic(BleProtocol.Transparent, BleProtocol.Transparent.REQUEST,               false, isWriteable = true, isNotifying = false, maxSize = 20))
        updatedList.add(Characteristic(BleProtocol.Transparent, BleProtocol.Transparent.RESPONSE,              false, isWriteable = false, isNotifying = true, maxSize = 12))
        updatedList.add(Characteristic(BleProtocol.Transparent, BleProtocol.Transparent.ERROR_MANAGEMENT,      false, isWriteable = true, isNotifying = true, maxSize = 4))
        updatedList.add(Characteristic(BleProtocol.Event,       BleProtocol.Event.EVENT,                       false, isWriteable = false, isNotifying = true, maxSize = 12))
        updatedList.add(Characteristic(BleProtocol.Unlock,      BleProtocol.Unlock.IDENTIFICATION_INFO_REQUEST, false, isWriteable = true, isNotifying = false, maxSize = 20))
        updatedList.add(Characteristic(BleProtocol.Unlock,      BleProtocol.Unlock.IDENTIFICATION_INFO_RESPONSE, false, isWriteable = false, isNotifying = true, maxSize = 12))
        updatedList.add(Characteristic(BleProtocol.Unlock,      BleProtocol.Unlock.UNLOCK_REQUEST,              false, isWriteable = true, isNotifying = false, maxSize = 20))
        updatedList.add(Characteristic(BleProtocol.Unlock,      BleProtocol.Unlock.UNLOCK_RESPONSE,             false, isWriteable = false, isNotifying = true, maxSize = 12))
        updatedList.add(Characteristic(BleProtocol.Versions,    BleProtocol.Versions.BLE_PROTOCOL,              true , isWriteable = false, isNotifying = false, maxSize = 24))
        updatedList.add(Characteristic(BleProtocol.Versions,    BleProtocol.Versions.RUB_PROTOCOL,              true , isWriteable = false, isNotifying = false, maxSize = 24))
        updatedList.add(Characteristic(BleProtocol.Versions,    BleProtocol.Versions.BLE_SOFTWARE_VERSION,      true , isWriteable = false, isNotifying = false, maxSize = 24))
        return updatedList
    }

    fun parseSendBleMessage(message: ByteArray): InternalSendMessage {
        // Drops any half-received reply, so segments from an earlier exchange cannot be joined
        // onto the answer to this request.
        SegmentedData.newRequest()
        val (payloadProtocol, payload) = RubParser.unwrapMessage(message)
        val internalSendMessage: InternalSendMessage
        when (payloadProtocol) {
            // Legacy payloads are segmented as they are; every other protocol gets a byte of value
            // 1 put in front, e.g. payload [0x10, 0x20] is framed as [0x01, 0x10, 0x20] before the
            // checksum is appended.
            RubPayloadProtocol.LEGACY_PROTOCOL_MESSAGE -> {
                internalSendMessage = InternalSendMessage(
                        BleProtocol.Transparent.REQUEST,
                        SegmentedData.splitMessageInSegments(payload))
            }
            else -> {
                internalSendMessage = InternalSendMessage(
                        BleProtocol.Transparent.REQUEST,
                        SegmentedData.splitMessageInSegments(byteArrayOf(1.toByte()) + payload))
            }
        }
        // Set after framing, so the next parseReceivedBleMessage wraps its reply with this
        // protocol.
        lastPayloadProtocol = payloadProtocol

        return internalSendMessage
    }

    /**
     * Call once per received notification. Returns the wrapped reply when this segment completes
     * it; otherwise returns a list holding one empty array, so callers must check for that rather
     * than for an empty list.
     */
    fun parseReceivedBleMessage(message: ByteArray): List<ByteArray> {
        val payloadFullMessage: ByteArray? = SegmentedData.formSegmentsIntoMessage(message)
        return if (payloadFullMessage != null) {
            RubParser.wrapMessage(lastPayloadProtocol, payloadFullMessage)
        } else {
            // No full message received
            listOf(ByteArray(0))
        }
    }

    /**
     * Reads two key words from the first eight bytes of receivedData and runs 32 TEA-style rounds
     * over the fixed block y = 4, z = 4. Fewer than eight bytes throw
     * ArrayIndexOutOfBoundsException, and any extra bytes are ignored. The result is 9 bytes: a
     * leading 0x04, then y and z, each low byte first.
     */
    fun encrypt(receivedData: ByteArray): ByteArray {
        // Two little-endian key words taken from the received data
        val key0 = receivedData[0].toUInt().and(0xFFu).or((receivedData[1].toUInt().and(0xFFu) shl 8))
                .or((receivedData[2].toUInt().and(0xFFu) shl 16))
                .or((receivedData[3].toUInt().and(0xFFu) shl 24))
        // Bytes 4..7 form the second key word the same way, e.g. bytes 01 02 03 04 give
        // 0x04030201.
        val key1 = receivedData[4].toUInt().and(0xFFu).or((receivedData[5].toUInt().and(0xFFu) shl 8))
                .or((receivedData[6].toUInt().and(0xFFu) shl 16))
                .or((receivedData[7].toUInt().and(0xFFu) shl 24))

        // TEA-style rounds over the fixed block (4, 4)
        var y = 0x4u
        var z = 0x4u
        // UInt arithmetic wraps modulo 2^32, so the running sum and the additions below overflow
        // silently instead of throwing.
        var sum = 0x0u
        for (i in 0..31) { // 32 rounds
            sum = sum.minus(0x61C88647u)
            // Each round updates y from z using a fixed constant and key0, then updates z from the
            // new y using key1 and the constant 4, so these two lines must stay in this order.
            y = y.plus((z.shl(0x4).plus(0x15EFA43Fu)).xor(z.plus(sum)).xor(z.shr(0x5).plus(key0)))
            z = z.plus((y.shl(0x4).plus(key1)).xor(y.plus(sum)).xor(y.shr(0x5).plus(0x4u)))
        }
        // Writes y and z back low byte first, mirroring how the key words were read.
        return byteArrayOf(
                0x4.toByte(),
                (y.and(0xFFu)).toByte(),
                (y.shr(0x8).and(0xFFu)).toByte(),
                (y.shr(0x10).and(0xFFu)).toByte(),
                (y.shr(0x18).and(0xFFu)).toByte(),
                (z.and(0xFFu)).toByte(),
                (z.shr(0x8).and(0xFFu)).toByte(),
                (z.shr(0x10).and(0xFFu)).toByte(),
                (z.shr(0x18).and(0xFFu)).toByte()
        )
    }

}
