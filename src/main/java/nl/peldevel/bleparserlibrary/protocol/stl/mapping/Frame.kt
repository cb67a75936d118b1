/*
 * Models a frame: a nine-byte header followed by a payload whose size the header states.
 * Frame(ByteArray) splits raw bytes into header and payload, the Header constructors validate
 * every header field, and the primary constructor checks the declared length against the payload.
 * toMessage then repackages the payload as a Message chosen by the header's message type.
 */
package nl.peldevel.bleparserlibrary.protocol.stl.mapping

import nl.peldevel.bleparserlibrary.protocol.stl.MessageType
import nl.peldevel.bleparserlibrary.protocol.stl.Protocol
import nl.peldevel.bleparserlibrary.protocol.stl.STLParser

class Frame {
    val encoded: ByteArray
    private val header: Header
    private val payload: ByteArray
    private val type: MessageType
    private val valid: Boolean

    @Throws(STLParser.Error.InvalidPayloadLength::class)
    constructor(header: Header, payload: ByteArray) {
        this.header = header
        // encoded is the header bytes as given followed by the payload, so a parsed frame
        // re-encodes to exactly its input.
        this.encoded = header.bytes + payload
        this.payload = payload
        this.type = header.messageType
        // The payload size must equal the length decoded from the header; for example, length
        // bytes 00 00 00 03 with a four-byte payload throw InvalidPayloadLength.
        this.valid = header.payloadLength == payload.size
        if (!valid) throw STLParser.Error.InvalidPayloadLength
    }

    @Throws(
        STLParser.Error.InvalidMessageVersion::class,
        STLParser.Error.InvalidPayloadLength::class,
        STLParser.Error.InvalidProtocolName::class,
        STLParser.Error.InvalidRequestResponseType::class
    )
    /**
     * Bytes 0..8 are the header and the rest is payload; inputs shorter than nine bytes make
     * sliceArray throw IndexOutOfBoundsException before any STLParser check runs.
     */
    constructor(message: ByteArray) : this(
        header = Header(header = message.sliceArray(0..8)),
        payload = message.sliceArray(9 until message.size)
    )

    @Throws(STLParser.Error.InvalidMessageType::class, STLParser.Error.InvalidProtocolName::class)
    fun toMessage(): Message {
        // CANIP18 frames reach the else branch and are rejected with InvalidMessageType.
        return when (type) {
            MessageType.CANIP20 -> Message(
                code = type.getCode()!!,
                payload = payload
            )
            MessageType.LEGACY -> Message(
                code = type.getCode()!!,
                subCode = Protocol.fromId(header.protocolId).getCode(),
                payload = payload
            )
            else -> throw STLParser.Error.InvalidMessageType
        }
    }

    /**
     * Holds the nine header bytes; every check runs in the private constructor, so any Header that
     * exists has passed them.
     */
    class Header {
        val bytes: ByteArray
        private val version: Byte
        private val marker: ByteArray
        val protocolId: Byte
        private val typeId: Byte
        val payloadLength: Int
        /**
         * Derived on each read from protocolId and typeId: the BDRPLATFORM id 6 with type byte 0
         * is CANIP20, with type byte 1 is CANIP18, and every other combination is LEGACY.
         */
        val messageType: MessageType
            get() = when {
                (protocolId == Protocol.BDRPLATFORM.getId()) && (typeId == MessageType.CANIP20.getVersion()) -> MessageType.CANIP20
                (protocolId == Protocol.BDRPLATFORM.getId()) && (typeId == MessageType.CANIP18.getVersion()) -> MessageType.CANIP18
                else -> MessageType.LEGACY
            }
        private val isVersionOne: Boolean
        private val hasValidLength: Boolean
        private val hasValidMarker: Boolean
        private val validType: Boolean

        @Throws(
            STLParser.Error.InvalidMessageVersion::class,
            STLParser.Error.InvalidPayloadLength::class,
            STLParser.Error.InvalidProtocolName::class,
            STLParser.Error.InvalidRequestResponseType::class
        )
        private constructor(version: Byte, marker: ByteArray, protocolId: Byte, typeId: Byte, payloadLength: ByteArray) {
            this.version = version
            this.marker = marker
            this.protocolId = protocolId
            this.typeId = typeId
            // bytes keeps the fields in wire order, so a parsed header's bytes equal its nine
            // input bytes. The length below reverses the four bytes so that the i-th byte is
            // shifted by 8*i bits; for example, 00 00 01 02 gives 258.
            this.bytes = byteArrayOf(version) + marker + protocolId + typeId + payloadLength
            // Length bytes are big-endian
            this.payloadLength = payloadLength.slice(0..3).reversed().foldIndexed(0) { index, acc, byte ->
                acc or (byte.toInt() and 0xFF shl 8 * index)
            }

            this.isVersionOne = (this.version == DEFAULTS.version)
            // Only the public three-argument constructor can pass a length array of another size.
            // More than four bytes are rejected here, while fewer than four already fail in the
            // slice above with IndexOutOfBoundsException.
            this.hasValidLength = (payloadLength.size == 4)
            // Either marker order, 01 00 or 00 01, is accepted when parsing; headers built from
            // defaults always use 01 00.
            this.hasValidMarker = (listOf(DEFAULTS.alternateMarker, DEFAULTS.marker).any { it.contentEquals(marker) })
            // Reads messageType, which depends on protocolId and typeId, so those two fields must
            // be assigned before this line. For LEGACY, the id must belong to some Protocol (ids 1
            // to 7) and the type byte must be 0.
            this.validType = when (this.messageType) {
                MessageType.CANIP20 -> protocolId == Protocol.BDRPLATFORM.getId() && typeId == MessageType.CANIP20.getVersion()
                MessageType.CANIP18 -> protocolId == Protocol.BDRPLATFORM.getId() && typeId == MessageType.CANIP18.getVersion()
                MessageType.LEGACY -> Protocol.values().any { it.getId() == this.protocolId } && this.typeId == MessageType.LEGACY.getVersion()
            }

            // The flags are all computed first and then checked in this order, so a header with
            // several bad fields reports the first failing one. A bad protocol/type pair is
            // reported as InvalidProtocolName and a bad marker as InvalidRequestResponseType.
            if (!validType) throw STLParser.Error.InvalidProtocolName
            if (!isVersionOne) throw STLParser.Error.InvalidMessageVersion
            if (!hasValidLength) throw STLParser.Error.InvalidPayloadLength
            if (!hasValidMarker) throw STLParser.Error.InvalidRequestResponseType
        }

        @Throws(
            STLParser.Error.InvalidMessageVersion::class,
            STLParser.Error.InvalidPayloadLength::class,
            STLParser.Error.InvalidProtocolName::class,
            STLParser.Error.InvalidRequestResponseType::class
        )
        /**
         * Reads the fields from fixed offsets; the array needs at least nine bytes, and any bytes
         * after index 8 are ignored.
         */
        constructor(header: ByteArray) : this(
            version = header[0],
            marker = header.sliceArray(1..2),
            protocolId = header[3],
            typeId = header[4],
            payloadLength = header.sliceArray(5..8)
        )

        @Throws(
            STLParser.Error.InvalidMessageVersion::class,
            STLParser.Error.InvalidPayloadLength::class,
            STLParser.Error.InvalidProtocolName::class,
            STLParser.Error.InvalidRequestResponseType::class
        )
        /**
         * Builds an outgoing header with the default version 1 and the 01 00 marker.
         */
        constructor(protocolId: Byte, typeId: Byte, payloadLength: ByteArray) : this(
            version = DEFAULTS.version,
            marker = DEFAULTS.marker,
            protocolId = protocolId,
            typeId = typeId,
            payloadLength = payloadLength
        )

        companion object DEFAULTS {
            private const val version: Byte = 0x01
            private val marker = byteArrayOf(0x01.toByte(), 0x00.toByte())
            private val alternateMarker = byteArrayOf(0x00.toByte(), 0x01.toByte())
        }
    }
}
