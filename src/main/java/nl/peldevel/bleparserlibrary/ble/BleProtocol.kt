/*
 * Catalogue of the BLE GATT services and characteristic UUIDs the library works with. Each object
 * is one service, carrying its service UUID in serviceUuid and its characteristic UUIDs as string
 * constants.
 */
package nl.peldevel.bleparserlibrary.ble

/**
 * Sealed, so the four objects below are the only services; serviceUuid is internal and visible
 * only inside this module.
 */
sealed class BleProtocol(internal val serviceUuid: String) {
    /**
     * ParserLibrary sends every framed message to REQUEST on this service.
     */
    object Transparent : BleProtocol(serviceUuid = "F8FC98E4-5919-4A5C-852E-DFE04AD383C0") {
        const val REQUEST = "496B1B03-CEBC-4D59-9C32-14EA88C266F9"
        const val RESPONSE = "AB9AF948-FB86-492D-820D-BDEA2DCB7ECF"
        const val ERROR_MANAGEMENT = "CFF32957-5279-4075-BF3D-8E583D418C0D"
    }

    object Event : BleProtocol(serviceUuid = "86A38A67-DEDE-4A85-A116-C8AC36BF3CB2") {
        const val EVENT = "5B5DCF8D-57F0-455E-B88E-E8E080031032"
    }

    object Unlock : BleProtocol(serviceUuid = "6A37B97E-779D-457F-8182-EDF334EDD01F") {
        const val IDENTIFICATION_INFO_REQUEST = "94E54DC4-F69A-4C0C-8A6F-CC8F3135C665"
        const val IDENTIFICATION_INFO_RESPONSE = "69092300-A182-4FEA-803B-24ADA406DA8A"
        const val UNLOCK_REQUEST = "F1CA5AEB-02CD-44A8-972B-44B6E7250D0B"
        const val UNLOCK_RESPONSE = "E2C47825-6DFF-4D79-B74A-5BDC4F4661CF"
    }

    object Versions : BleProtocol(serviceUuid = "FF8BB5B1-BD43-4353-A671-D440FA48E5B4") {
        const val BLE_PROTOCOL = "A74A724B-0C9D-4731-9DF6-096714C6689E"
        const val RUB_PROTOCOL = "03AF035D-4EB8-40EC-80F7-CC83DC7E9971"
        const val BLE_SOFTWARE_VERSION = "DFA85876-E12C-4B41-8C85-8B5D36C17737"
    }
}
