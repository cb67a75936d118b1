/*
 * Lists the payload protocol numbers carried in a frame header's upper nibble; getByPayloadId
 * searches the entries in order and returns UNKNOWN for any unlisted number.
 */
package nl.peldevel.bleparserlibrary.protocol.rub

enum class RubPayloadProtocol(val value: Int) {
    CAN_IP(0),
    CAN_IP_2_0(1),
    LEGACY_PROTOCOL_MESSAGE(2),
    SEGMENT_FRAME(11),
    DEBUG_FRAME(12),
    TOKEN_FRAME(13),
    DATA_CHANNEL_MESSAGE(14),
    ERROR_FRAME(15),
    UNKNOWN(255);

    companion object {
        fun getByPayloadId(payloadId: Int): RubPayloadProtocol {
            return values().firstOrNull { it.value == payloadId } ?: UNKNOWN
        }
    }
}
