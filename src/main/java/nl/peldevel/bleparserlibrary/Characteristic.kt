/*
 * Identifies a BLE characteristic by its service and characteristic UUIDs. The secondary
 * constructors take the service UUID from a BleProtocol and fill the read, write and notify flags
 * and maxSize.
 */
package nl.peldevel.bleparserlibrary

import nl.peldevel.bleparserlibrary.ble.BleProtocol

data class Characteristic(
    val serviceUuid: String,
    val characteristicUuid: String
) {
    constructor(
        service: BleProtocol,
        characteristicUuid: String,
        read: Boolean = false,
        write: Boolean = false,
        notify: Boolean = false
    ) : this(service.serviceUuid, characteristicUuid) {
        this.read = read
        this.write = write
        this.notify = notify
    }

    constructor(
        service: BleProtocol,
        characteristicUuid: String,
        isReadable: Boolean,
        isWriteable: Boolean,
        isNotifying: Boolean,
        maxSize: Int
    ) : this(service, characteristicUuid, isReadable, isWriteable, isNotifying) {
        this.maxSize = maxSize
    }

    /**
     * These properties sit outside the primary constructor, so equals, hashCode and copy ignore
     * them. Their initializers run before the secondary-constructor bodies, so the values assigned
     * there are kept.
     */
    var read = false
    var write = false
    var notify = false
    var maxSize = 0
}
