/*
 * Pairs the payload protocol read from a frame with that frame's payload bytes.
 */
package nl.peldevel.bleparserlibrary.protocol.rub

data class RubMessage(
    val protocol: RubPayloadProtocol,
    val payload: ByteArray,
)
