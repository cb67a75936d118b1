/*
 * Message kinds the parser assigns. Their value feeds CanIpMessage.hashCode and differs from the
 * protocol function codes.
 */
package nl.peldevel.bleparserlibrary.protocol.canip

/**
 * Type of the can-ip messages
 */
enum class CanIpMessageType(val value: Byte) {
    UNKNOWN(0),
    READ(1),
    WRITE(2),
    WRITE_UNCONFIRMED(3),
    GET_LIST(4),
    SUBSCRIBE(5),
    UNSUBSCRIBE(6),
    IDENTIFICATION_INFO(7),
    AUTHORIZE(8),
    UPGRADE_NODE_CHANNEL(9),
    KEEP_ALIVE(10);
}
