/*
 * Pairs a characteristic UUID with the ordered segments to write to it.
 */
package nl.peldevel.bleparserlibrary

class SendMessage(
    val characteristicUuid: String,
    val messages : List<ByteArray>
)
