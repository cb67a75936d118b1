/*
 * Holds the fields that CanIpMessageParser.parse decodes from one CAN-IP frame, and the bytes it
 * was given in rawData. Fields that a message type lacks keep their defaults of zero or null.
 * Equality rests on rawData content alone, while the hash also mixes in every decoded field.
 */
package nl.peldevel.bleparserlibrary.protocol.canip

class CanIpMessage {

    var type: CanIpMessageType = CanIpMessageType.UNKNOWN
    var lineID: Byte = CanIpMessageConstants.LINE_ID_0
    var purpose: Byte = 0
    var nodeID: Byte = 0
    var authLevel: Byte = 0
    var functionCan: Byte = 0
    var qosLevel: Byte = 0
    /**
     * Null unless the message is a generic READ, WRITE or WRITE_UNCONFIRMED.
     */
    var objectID: ByteArray? = null // bytes 5 and 6
    var subIndex: Byte = 0 // byte 7
    var responseHandle: ByteArray? = null // bytes 4 and 5
    var getListCount: Byte = 0
    /**
     * Null when no bytes follow the fixed fields for the message type.
     */
    var payload: ByteArray? = null

    // Raw data
    lateinit var rawData: ByteArray

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CanIpMessage
        if (!rawData.contentEquals(other.rawData)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = rawData.contentHashCode()
        result = 31 * result + lineID
        result = 31 * result + purpose
        result = 31 * result + functionCan
        result = 31 * result + qosLevel
        result = 31 * result + authLevel
        result = 31 * result + nodeID
        result = 31 * result + (objectID?.contentHashCode() ?: 0)
        result = 31 * result + (responseHandle?.contentHashCode() ?: 0)
        result = 31 * result + (payload?.contentHashCode() ?: 0)
        result = 31 * result + getListCount
        result = 31 * result + subIndex
        result = 31 * result + type.value
        return result
    }
}
