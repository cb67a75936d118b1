/*
 * Maps each protocol to two byte values: a code that Message carries as its sub-code and an id
 * that is stored in the frame header. The companion looks up a protocol by either value. It throws
 * STLParser.Error.InvalidProtocolName when no protocol matches.
 */
package nl.peldevel.bleparserlibrary.protocol.stl

enum class Protocol {

    PELDEVEL,
    AVANTA,
    MCBA,
    SIEMENSBSB,
    BERTELLI,
    BDRPLATFORM,
    LMU;

    fun getCode(): Byte? = when (this) {
        PELDEVEL -> 0x01
        AVANTA -> 0x02
        MCBA -> 0x03
        SIEMENSBSB -> 0x04
        BERTELLI -> 0x05
        BDRPLATFORM -> 0x06
        LMU -> null
    }

    fun getId() : Byte = when (this) {
        PELDEVEL -> 0x01
        AVANTA -> 0x02
        MCBA -> 0x03
        SIEMENSBSB -> 0x04
        BERTELLI -> 0x05
        BDRPLATFORM -> 0x06
        LMU -> 0x07
    }

    companion object ProtocolLookup {

        @Throws(STLParser.Error.InvalidProtocolName::class)
        fun fromCode(value: Byte): Protocol {
            // LMU has no code, so no byte ever resolves to it here; fromId is the only lookup that
            // can return it.
            return Protocol.values().find { it.getCode() == value } ?: throw STLParser.Error.InvalidProtocolName
        }

        @Throws(STLParser.Error.InvalidProtocolName::class)
        fun fromId(value: Byte): Protocol {
            return Protocol.values().find { it.getId() == value } ?: throw STLParser.Error.InvalidProtocolName
        }
    }
}
