/*
 * Maps one-byte legacy protocol ids to named entries; getByProtocolId searches the entries in
 * order and returns UNKNOWN for any unlisted id.
 */
package nl.peldevel.bleparserlibrary.protocol.rub

enum class RubPayloadLegacyProtocolNumber(val protocolId: Byte) {
    UNKNOWN(0x00),
    PELDEVEL(0x01),
    AVANTA(0x02),
    MCBA(0x03),
    BSB(0x04),
    BERTELLI(0x05),
    LMU(0x06);

    companion object {
        fun getByProtocolId(protocolId: Byte): RubPayloadLegacyProtocolNumber {
            return values().firstOrNull { it.protocolId == protocolId } ?: UNKNOWN
        }
    }
}
