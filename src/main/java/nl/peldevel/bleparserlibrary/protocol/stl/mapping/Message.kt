/*
 * Models a message: a code byte, an optional sub-code byte and a payload. The byte-array
 * constructor splits raw input by its first byte, and the primary constructor encodes and
 * validates. toFrame then builds a Frame whose header carries the protocol id, the type byte and a
 * four-byte payload length.
 */
package nl.peldevel.bleparserlibrary.protocol.stl.mapping

import nl.peldevel.bleparserlibrary.protocol.stl.MessageType
import nl.peldevel.bleparserlibrary.protocol.stl.Protocol
import nl.peldevel.bleparserlibrary.protocol.stl.STLParser

class Message {

    val encoded: ByteArray

    private val type: MessageType
    private val code: Byte
    private val subCode: Byte?
    private val payload: ByteArray
    private val lengthBytes: ByteArray
    private val valid: Boolean

    @Throws(STLParser.Error.InvalidProtocolName::class)
    constructor(code: Byte, subCode: Byte? = null, payload: ByteArray) {
        this.code = code
        this.subCode = subCode
        this.payload = payload
        // encoded is the code, then the sub-code when present, then the payload; for a CANIP20
        // input it reproduces the bytes given.
        this.encoded = if (subCode != null) byteArrayOf(code, subCode) + payload else byteArrayOf(code) + payload
        // Any code other than CANIP20's 0x02 is classed as LEGACY.
        this.type = if (this.code == MessageType.CANIP20.getCode()) MessageType.CANIP20 else MessageType.LEGACY
        // The payload size as four big-endian bytes, ready for the frame header; for example, a
        // 258-byte payload gives 00 00 01 02.
        this.lengthBytes = byteArrayOf(
            (payload.size ushr 24).toByte(),
            (payload.size ushr 16).toByte(),
            (payload.size ushr 8).toByte(),
            payload.size.toByte()
        )
        this.valid = when (this.type) {
            // A CANIP20 message must carry no sub-code.
            MessageType.CANIP20 -> this.code == MessageType.CANIP20.getCode() && this.subCode == null
            MessageType.LEGACY -> this.code == MessageType.LEGACY.getCode() && Protocol.values().any { it.getCode() == subCode }
            else -> false
        }
        if (!valid) throw STLParser.Error.InvalidProtocolName
    }

    @Throws(STLParser.Error.InvalidProtocolName::class)
    constructor(message: ByteArray) : this(
        code = message[0],
        subCode = if (message[0] == MessageType.LEGACY.getCode()) message[1] else null,
        payload = when (message[0]) {
            // For code 0x02 the payload is everything after the first byte; an empty input already
            // fails at message[0] with ArrayIndexOutOfBoundsException.
            MessageType.CANIP20.getCode() -> message.sliceArray(1 until message.size)
            MessageType.LEGACY.getCode() -> message.sliceArray(2 until message.size)
            else -> throw STLParser.Error.InvalidProtocolName
        }
    )

    @Throws(
        STLParser.Error.InvalidMessageType::class,
        STLParser.Error.InvalidMessageVersion::class,
        STLParser.Error.InvalidPayloadLength::class,
        STLParser.Error.InvalidProtocolName::class,
        STLParser.Error.InvalidRequestResponseType::class
    )
    fun toFrame(): Frame {
        return when (this.type) {
            // Uses the BDRPLATFORM id 6 with type byte 0, the pair that Frame.Header classifies
            // back as CANIP20. For example, code 02 with payload AA BB encodes as 01 01 00 06 00
            // 00 00 00 02 AA BB.
            MessageType.CANIP20 -> Frame(
                header = Frame.Header(
                    protocolId = Protocol.BDRPLATFORM.getId(),
                    typeId = MessageType.CANIP20.getVersion(),
                    payloadLength = this.lengthBytes
                ),
                payload = this.payload
            )
            MessageType.LEGACY -> Frame(
                header = Frame.Header(
                    protocolId = Protocol.fromCode(this.subCode!!).getId(),
                    typeId = MessageType.LEGACY.getVersion(),
                    payloadLength = this.lengthBytes
                ),
                payload = this.payload
            )
            else -> throw STLParser.Error.InvalidMessageType
        }
    }
}
