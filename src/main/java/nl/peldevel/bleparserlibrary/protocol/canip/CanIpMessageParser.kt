/*
 * Turns one received byte array into a CanIpMessage. CAN-IP 18 input is kept as is, and CAN-IP 20
 * input is trimmed to the same layout. Line ID, purpose and function are then read from the first
 * three bytes, and purpose and function pick a CanIpMessageType. The parser reads that type's
 * fixed fields and keeps the remaining bytes as payload. Generic and authorization messages that
 * are too short or have an unrecognized function throw.
 */
package nl.peldevel.bleparserlibrary.protocol.canip

import nl.peldevel.bleparserlibrary.protocol.InvalidLengthException

object CanIpMessageParser {

    fun parse(rawData: ByteArray): CanIpMessage {
        val messageArray = mutableListOf<Byte>();


        // Detect if message is CAN-IP 18 or 20
        if (isCanIp18Message(rawData)) {
            messageArray.addAll(rawData.asList())
        } else if (isCanIp20Message(rawData)) {
            // Example: [02, 00, L, P, F, X, N, ...] becomes [L, P, F, X, N, ...] after drop(2),
            // then [L, P, F, N, ...] after removeAt(3), matching the CAN-IP 18 layout.
            val canIp20MessageDropped = rawData.asList().drop(2).toMutableList()
            canIp20MessageDropped.removeAt(3)
            messageArray.addAll(canIp20MessageDropped)
        } else {
            // Unrecognized prefixes are still parsed with the CAN-IP 18 layout.
            println("Unknown message protocol")
            messageArray.addAll(rawData.asList())
        }

        // Indices 0 to 2 are read next, so fewer than three bytes stops here with
        // InvalidLengthException.
        if (messageArray.size < 3) {
            throw InvalidLengthException("MessageToParse to short, was expecting at least 3 bytes")
        }
        var lineID: Byte = messageArray[0]
        var type: CanIpMessageType = CanIpMessageType.UNKNOWN
        var purpose: Byte = messageArray[1]
        var functionCan: Byte = messageArray[2]
        // Optional parameters
        var authLevel: Byte = 0x00
        var nodeID: Byte = 0x00
        var objectID: ByteArray? = null
        var subIndex: Byte = 0x00
        var responseHandle: ByteArray? = null
        var getListCount: Byte = 0x00
        var payload: ByteArray? = null
        // Each branch sets this to the count of bytes after that type's fixed fields, and the
        // payload is the sublist from the fixed length to the end.
        var lastByteIndex = messageArray.size;

        // Parse purpose
        if (purpose == CanIpMessageConstants.GENERIC_PURPOSE) {
            // Checked for every generic function, so SUBSCRIBE and GET_LIST frames also need 7
            // bytes.
            if (messageArray.size < 7) {
                throw InvalidLengthException("MessageToParse to short, was expecting at least 7 bytes?")
            }
            when (functionCan) {
                CanIpMessageConstants.READ_FUNCTION,
                CanIpMessageConstants.READ_WITH_PAYLOAD_FUNCTION
                -> type = CanIpMessageType.READ

                CanIpMessageConstants.WRITE_FUNCTION -> type = CanIpMessageType.WRITE
                CanIpMessageConstants.WRITE_UNCONFIRMED_FUNCTION -> type =
                    CanIpMessageType.WRITE_UNCONFIRMED

                CanIpMessageConstants.GET_LIST_FUNCTION -> type = CanIpMessageType.GET_LIST
                CanIpMessageConstants.SUBSCRIBE_FUNCTION -> type = CanIpMessageType.SUBSCRIBE
                CanIpMessageConstants.UNSUBCRIBE_FUNCTION -> type = CanIpMessageType.UNSUBSCRIBE
                else -> type = CanIpMessageType.UNKNOWN
            }

            // Message-specific Parsing
            when (type) {
                CanIpMessageType.READ,
                CanIpMessageType.WRITE,
                CanIpMessageType.WRITE_UNCONFIRMED -> {
                    nodeID = messageArray[3] // 4th byte
                    objectID = byteArrayOf(messageArray[4], messageArray[5]) // 5th & 6th byte
                    subIndex = messageArray[6] // 7th byte
                    // Messages can optionally have a payload
                    lastByteIndex = messageArray.size - 7
                    if (lastByteIndex > 0)
                        payload = messageArray.subList(7, lastByteIndex + 7).toByteArray()
                    else
                        payload = null
                }

                CanIpMessageType.GET_LIST -> {
                    getListCount = messageArray[3].toByte()
                    lastByteIndex = messageArray.size - 4
                    if (lastByteIndex > 0)
                        payload = messageArray.subList(4, lastByteIndex + 4).toByteArray()
                    else
                        payload = null
                }

                CanIpMessageType.SUBSCRIBE,
                CanIpMessageType.UNSUBSCRIBE -> {
                    // These don't have any extra fields!
                }
                CanIpMessageType.UNKNOWN -> {
                    // Reached for any generic function byte not listed above.
                    throw IllegalArgumentException("MessageToParse contained unknown Generic purpose function.")
                }
                else -> {
                    throw IllegalArgumentException("MessageToParse contained unknown Generic purpose function.")
                }
            }

        } else if (purpose == CanIpMessageConstants.CREDENTIALS_PURPOSE) {
            if (messageArray.size < 5) {
                throw IllegalArgumentException("MessageToParse to short, was expecting at least 5 bytes?")
            }
            // Type stays UNKNOWN for every credential message, because this branch never sets it.
            if (functionCan == CanIpMessageConstants.IDENTIFICATION_INFO_RESPONSE) {
                responseHandle = byteArrayOf(messageArray[3], messageArray[4])
                lastByteIndex = messageArray.size - 5
                if (lastByteIndex > 0)
                    payload = messageArray.subList(5, lastByteIndex + 5).toByteArray()
                else
                    payload = null
            }
        } else if (purpose == CanIpMessageConstants.AUTHORIZATION_PURPOSE) {

            when (functionCan) {
                CanIpMessageConstants.IDENTIFICATION_INFO_REQUEST_FUNCTION -> type =
                    CanIpMessageType.IDENTIFICATION_INFO

                CanIpMessageConstants.AUTH_REQUEST_OR_CONFIRM_FUNCTION -> type =
                    CanIpMessageType.AUTHORIZE

                CanIpMessageConstants.AUTHORIZATION_KEEP_ALIVE_FUNCTION -> type =
                    CanIpMessageType.KEEP_ALIVE

                CanIpMessageConstants.UPGRADE_NODE_CHANNEL_FUNCTION -> type =
                    CanIpMessageType.UPGRADE_NODE_CHANNEL

                else -> {
                    type = CanIpMessageType.UNKNOWN
                }
            }
            when (type) {
                CanIpMessageType.IDENTIFICATION_INFO -> {
                    // These don't have any extra fields!
                }
                CanIpMessageType.AUTHORIZE -> {
                    // This branch has no length check, so a frame shorter than 5 bytes ends in
                    // IndexOutOfBoundsException.
                    nodeID = messageArray[3] // 4th byte
                    authLevel = messageArray[4] // 5th byte
                    lastByteIndex = messageArray.size - 5
                    if (lastByteIndex > 0)
                        payload = messageArray.subList(5, lastByteIndex + 5).toByteArray()
                    else
                        payload = null
                }
                // Same two fields as AUTHORIZE, but trailing bytes are ignored and payload stays
                // null.
                CanIpMessageType.UPGRADE_NODE_CHANNEL -> {
                    nodeID = messageArray[3] // 4th byte
                    authLevel = messageArray[4] // 5th byte
                }
                CanIpMessageType.KEEP_ALIVE -> {
                    lastByteIndex = messageArray.size - 3
                    if (lastByteIndex > 0)
                        payload = messageArray.subList(3, lastByteIndex + 3).toByteArray()
                    else
                        payload = null
                }
                CanIpMessageType.UNKNOWN -> {
                    throw IllegalArgumentException("MessageToParse contained unknown Authentication function.")
                }
                else -> {
                    throw IllegalArgumentException("MessageToParse contained unknown Authentication function.")
                }

            }
        }
        // A purpose other than the three above arrives here with type UNKNOWN and default fields.
        val canIPMessage = CanIpMessage()
        // The array as received is stored, before any CAN-IP 20 trimming.
        canIPMessage.rawData = rawData
        canIPMessage.type = type
        canIPMessage.lineID = lineID
        canIPMessage.purpose = purpose
        canIPMessage.nodeID = nodeID
        canIPMessage.authLevel = authLevel
        canIPMessage.functionCan = functionCan
        canIPMessage.objectID = objectID
        canIPMessage.subIndex = subIndex
        canIPMessage.responseHandle = responseHandle
        canIPMessage.getListCount = getListCount
        canIPMessage.payload = payload
        return canIPMessage
    }

    private fun isCanIp18Message(rawData: ByteArray): Boolean {
        // Any frame starting with 0x00 counts as CAN-IP 18; an empty array throws here.
        return rawData[0] == CanIpMessageConstants.LINE_ID_0
    }

    private fun isCanIp20Message(rawData: ByteArray): Boolean {
        // For more detailed check on CAN-IP 20 you could also check the purpose codes
        val rawMessage = rawData.asList()
        // containsAll ignores order, but a 0x00, 0x02 prefix is already taken by the CAN-IP 18
        // check.
        return rawMessage.subList(0, 2).containsAll(CANIP20)
    }

}
