package nl.peldevel.bleparserlibrary.ble

import nl.peldevel.bleparserlibrary.protocol.rub.RubChecksum

/**
 * CRC-16/MODBUS (reflected poly 0xA001, init 0xFFFF) of a BLE message, in the byte order Modbus
 * appends it to the message: low byte first.
 */
object CRC16Modbus {

    fun calculateChecksum(message: ByteArray): ByteArray {
        val (high, low) = RubChecksum.frameChecksum(message)
        return byteArrayOf(low, high)
    }
}
