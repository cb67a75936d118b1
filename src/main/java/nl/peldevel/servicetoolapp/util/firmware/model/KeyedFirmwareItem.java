package nl.peldevel.servicetoolapp.util.firmware.model;

public class KeyedFirmwareItem extends FirmwareItem {

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyedFirmwareItem)) {
            return false;
        }

        // Equality and hashCode use only the id, so the id must be non-null or hashCode throws.
        return ((KeyedFirmwareItem)obj).getId().equals(this.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
