/*
 * Pairs a characteristic UUID with the byte messages meant for it.
 */
package nl.peldevel.bleparserlibrary

data class InternalSendMessage(val characteristicUuid: String, val messages: List<ByteArray>)
