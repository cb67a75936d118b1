/*
 * Splits outgoing messages into numbered BLE segments of at most 20 bytes and rebuilds incoming
 * messages from such segments. Sending appends a checksum and gives each segment a one-byte
 * header: a counter starting at 0, or -1 on the last segment. Receiving strips the headers, checks
 * the counter and returns the message once the -1 segment arrives. State sits in file-level
 * variables, so there is one buffer per process, and newRequest discards an unfinished message.
 */
package nl.peldevel.bleparserlibrary.ble

private const val BLE_MAX_PACKET_SIZE = 20

private var toggle: Byte = 0

private const val LAST_MESSAGE_BYTE: Byte = -1
/**
 * Header of the last accepted in-progress segment; -1 means none yet, so the first expected header
 * is 0.
 */
private var storedCount: Byte = -1
private var storedMessage: ByteArray? = null

object SegmentedData {

    /**
     * Example: a 40-byte message with checksum gives segments of 19, 19 and 2 payload bytes with
     * headers 0, 1 and -1; anything of 19 bytes or fewer becomes one segment headed -1.
     */
    fun splitMessageInSegments(message: ByteArray): List<ByteArray> {
        val checkSum = CRC16Modbus.calculateChecksum(message)
        val fullMessage = message + checkSum

        toggle = 0
        val loopsInMessage = mutableListOf<ByteArray>()
        val count = fullMessage.size

        var i = 0
        while(i < count) {
            val loopInMessage = mutableListOf<Byte>()
            loopInMessage.add(toggle)

            var j = 0
            while (j < BLE_MAX_PACKET_SIZE-1 && i < count){
                loopInMessage.add(fullMessage[i++])
                j++
            }
            if (i == count) {
                // Last message
                loopInMessage[0] = LAST_MESSAGE_BYTE
            }
            loopsInMessage.add(loopInMessage.toByteArray())
            toggle++
            if (toggle.toUByte() >= 128.toUByte()) {
                // Counter stays below 0x80, switch to 0x00 in this case
                toggle = 0
            }
        }

        return loopsInMessage
    }

    fun formSegmentsIntoMessage(segment: ByteArray): ByteArray? {
        var resultMessage: ByteArray? = null

        if (segment.isEmpty()) {
            // Nothing to add
            return resultMessage
        }

        storedMessage = if (storedMessage == null) {
            segment
        } else {
            storedMessage!! + segment.copyOfRange((1), segment.size)
        }

        when (segment[0]) {
            LAST_MESSAGE_BYTE -> {
                // Final segment received
                val fullMessage = storedMessage!!
                // Needs at least four bytes because the first two (the first segment's header and
                // the byte after it) and the last two are dropped. Exactly four yields an empty
                // message, and fewer would make copyOfRange throw.
                if (fullMessage.size >= 4) {
                    resultMessage =
                        fullMessage.copyOfRange(2, fullMessage.size - 2)
                } else {
                    println("Warning: received BLE message too short (${fullMessage.size} bytes)")
                }
                newRequest()
            }
            else -> {
                // In progress
                if (segment[0] != ((storedCount + 1).toByte())) {
                    println("Warning: received BLE messages out of order. Expected ${storedCount + 1} but got ${segment[0].toInt()}")
                }
                storedCount = segment[0]
            }
        }

        return resultMessage
    }

    fun newRequest() {
        storedMessage = null
        storedCount = -1
    }
}
