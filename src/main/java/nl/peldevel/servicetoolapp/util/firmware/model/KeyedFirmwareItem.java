package nl.peldevel.servicetoolapp.util.firmware.model;

public class KeyedFirmwareItem extends FirmwareItem {

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyedFirmwareItem)) {
            return false;
        }

        // Equality and hashCode use only the key, so the key must be non-null or hashCode throws.
        return ((KeyedFirmwareItem)obj).getKey().equals(this.key);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }
}
