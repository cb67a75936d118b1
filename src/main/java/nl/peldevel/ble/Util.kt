/*
 * Formats a byte array as bracketed, comma-separated, uppercase two-digit hex, for example [0x0A,
 * 0xFF].
 */
package nl.peldevel.ble

fun ByteArray.toHexString() = buildString {
    append("[")
    this@toHexString.forEachIndexed { i, byte ->
        append("0x")

        // Pads values below 16; negative bytes already give two digits through toUByte.
        if (byte >= 0 && byte < 0x10) append("0")

        append(byte.toUByte().toString(16).uppercase())
        if (i != this@toHexString.size - 1) {
            append(", ")
        }
    }
    append("]")
}
