package nl.peldevel.bleparserlibrary.protocol.canip

/**
 * Constants of the CAN-IP protocol.
 */
object CanIpMessageConstants {

    // Can ip header messages
    const val TRANSPARENT_LEGACY: Byte = 0x02
    const val TRANSPARENT_CAN_IP: Byte = 0x01

    // Purpose codes
    const val GENERIC_PURPOSE: Byte = 0x00
    /**
     * Purpose, byte 1, selects which function table applies to byte 2. One value can mean
     * different things per purpose: 0x00 is read, credential request or identification request.
     */
    const val CREDENTIALS_PURPOSE: Byte = 0x01
    const val AUTHORIZATION_PURPOSE: Byte = 0x02

    // Function codes (Generic protocol)
    const val READ_FUNCTION: Byte = 0x00;
    const val WRITE_FUNCTION: Byte = 0x04;
    const val WRITE_UNCONFIRMED_FUNCTION: Byte = 0x03;
    const val GET_LIST_FUNCTION: Byte = 0x08;
    const val SUBSCRIBE_FUNCTION: Byte = 0x0A;
    const val UNSUBCRIBE_FUNCTION: Byte = 0x0E;

    // Response codes (Generic protocol)
    const val READ_RESPONSE_POS: Byte = 0x01;
    const val READ_RESPONSE_NEG: Byte = 0x02;
    const val WRITE_RESPONSE_POS: Byte = 0x05;
    const val WRITE_RESPONSE_NEG: Byte = 0x06;
    const val GET_LIST_RESPONSE: Byte = 0x09;
    /**
     * The parser treats this as a READ request, though it is listed among the responses.
     */
    const val READ_WITH_PAYLOAD_FUNCTION: Byte = 0x11

    // Function codes (Credential protocol)
    const val CREDENTIAL_REQUEST_OR_CONFIRMATION_FUNCTION: Byte = 0x00;
    const val CREDENTIAL_ANSWER_FUNCTION: Byte = 0x01;

    // Response codes (Credential protocol)
    const val IDENTIFICATION_INFO_RESPONSE: Byte = 0x01;

    // Function codes (Authentication protocol)
    const val IDENTIFICATION_INFO_REQUEST_FUNCTION: Byte = 0x00;
    const val AUTH_REQUEST_OR_CONFIRM_FUNCTION: Byte = 0x02;
    const val UPGRADE_NODE_CHANNEL_FUNCTION: Byte = 0x04;
    const val AUTHORIZATION_KEEP_ALIVE_FUNCTION: Byte = 0x05;

    // Response codes (Authentication protocol)
    const val AUTH_OR_UPGRADE_NODE_RESPONSE: Byte = 0x03;
    /**
     * Same value as AUTH_REQUEST_OR_CONFIRM_FUNCTION. Under authorization purpose the parser reads
     * 0x02 as AUTHORIZE.
     */
    const val BLE_CAN_IP_ERROR_RESPONSE: Byte = 0x02;

    // Misc
    const val LINE_ID_0: Byte = 0x00
}
