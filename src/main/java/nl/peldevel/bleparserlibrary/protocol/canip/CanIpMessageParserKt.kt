/*
 * Prefix that CanIpMessageParser matches against a frame's first two bytes.
 */
@file:JvmName("CanIpMessageParserKt")

package nl.peldevel.bleparserlibrary.protocol.canip

internal val CANIP20 = arrayListOf<Byte>(CanIpMessageConstants.TRANSPARENT_LEGACY, 0x00)
