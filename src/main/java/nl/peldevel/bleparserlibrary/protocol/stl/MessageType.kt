/*
 * Lists the frame kinds; getCode gives a message's leading byte (none for LEGACY) and getVersion
 * gives the header's type byte.
 */
package nl.peldevel.bleparserlibrary.protocol.stl

enum class MessageType {

    CANIP18,
    CANIP20,
    LEGACY;

    fun getCode(): Byte? = when (this) {
        CANIP18 -> 0x01
        CANIP20 -> 0x02
        LEGACY -> null
    }

    fun getVersion(): Byte = when (this) {
        CANIP18 -> 0x01
        CANIP20 -> 0x00
        LEGACY -> 0x00
    }
}
