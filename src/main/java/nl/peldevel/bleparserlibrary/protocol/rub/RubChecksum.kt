package nl.peldevel.bleparserlibrary.protocol.rub

import kotlin.experimental.inv

object RubChecksum {

    /**
     * One's-complement sum with end-around carry, then inverted. For example, 0xFF + 0x02 = 0x101
     * folds to 0x02 and is returned as 0xFD.
     */
    fun headerChecksum(header: ByteArray): Byte {
        var checksum = 0
        for (b in header) {
            checksum += b.toInt() and 0xFF
            if (checksum > 0xFF) checksum = (checksum and 0xFF) + 1
        }
        return checksum.toByte().inv()
    }

    /**
     * Returns the two frame CRC16 bytes, exactly as the RUB protocol appends them to the frame.
     *
     * Uses the reflected CRC-16 algorithm (poly 0xA001, init 0xFFFF).
     */
    fun frameChecksum(frame: ByteArray): Pair<Byte, Byte> {
        var crc = 0xFFFF
        for (b in frame) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                val lsb = crc and 1
                crc = crc shr 1
                if (lsb == 1) crc = crc xor 0xA001
            }
        }
        // The high byte is returned first, which is the order the frame carries them.
        val high = ((crc and 0xFF00) shr 8).toByte()
        val low = (crc and 0xFF).toByte()
        return Pair(high, low)
    }
}
