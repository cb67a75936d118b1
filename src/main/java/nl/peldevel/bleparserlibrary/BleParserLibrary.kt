/*
 * Forwards each call to one private ParserLibrary instance and returns its results unchanged,
 * except parseSendBleMessage, whose result is destructured and rebuilt as a SendMessage. The
 * top-level extensions render bytes as bracketed, comma-separated uppercase hex.
 */
package nl.peldevel.bleparserlibrary

class BleParserLibrary {

    private val library = ParserLibrary()

    fun getCharacteristicList() =
        library.getCharacteristicList()

    fun parseSendBleMessage(message: ByteArray): SendMessage {
        // Destructuring relies on component1 being the characteristic UUID and component2 the
        // message list, in that order.
        val (characteristicUuid, messages) = library.parseSendBleMessage(message)
        return SendMessage(characteristicUuid, messages)
    }

    fun parseReceivedBleMessage(message: ByteArray) =
        library.parseReceivedBleMessage(message)

    fun encrypt(receivedData: ByteArray) =
        library.encrypt(receivedData)
}

fun ByteArray.toHexString() =
    StringBuilder().apply {
        append("[")
        for (i in this@toHexString.indices) {
            append("0x")
            // Only 0..15 need a leading zero, because negative bytes map to 128..255 through
            // toUByte. For example, 5 prints 0x05 and -1 prints 0xFF.
            if (this@toHexString[i] in 0..15) append("0")
            append(this@toHexString[i].toUByte().toString(16).uppercase())
            if (i != this@toHexString.size - 1) {
                append(", ")
            }
        }
        append("]")
    }.toString()

/**
 * Flattens all arrays into one bracketed list, so [[1],[2,3]] gives [0x01, 0x02, 0x03].
 */
fun List<ByteArray>.toHexString() =
    StringBuilder().apply {
        append("[")
        for (i in this@toHexString.indices) {
            for (j in this@toHexString[i].indices) {
                append("0x")
                if (this@toHexString[i][j] in 0..15) append("0")
                append(this@toHexString[i][j].toUByte().toString(16).uppercase())
                if (j != this@toHexString[i].size - 1) {
                    append(", ")
                }
            }
            if (i != this@toHexString.size - 1) {
                append(", ")
            }
        }
        append("]")
    }.toString()

fun Int.toHexString() =
    StringBuilder().apply {
        append("0x")
        // toByte keeps only the low eight bits, so 0x1FF prints 0xFF. Unlike the array forms, 5
        // prints 0x5 without padding.
        append(this@toHexString.toByte().toUByte().toString(16).uppercase())
    }.toString()

fun Byte.toHexString() =
    StringBuilder().apply {
        append("0x")
        append(this@toHexString.toUByte().toString(16).uppercase())
    }.toString()
