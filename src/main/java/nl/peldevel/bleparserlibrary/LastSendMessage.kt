/*
 * Holds an stlMessage together with the InternalSendMessage paired with it.
 */
package nl.peldevel.bleparserlibrary

internal data class LastSendMessage(
    val stlMessage: ByteArray,
    val sendMessage: InternalSendMessage
)
