/*
 * A serializable FirmwareItem that adds country, device name, df, du, language, an
 * update-available flag and a download size and progress count. Its identity is the composite of
 * id, df, du and language, and equals and hashCode agree on it, so those four fields need values
 * before the object is compared or put into a hash-based collection.
 */
package nl.peldevel.servicetoolapp.util.firmware.model;

import java.io.Serializable;

public class LocalizedValue extends FirmwareItem implements Serializable {
    private String country;
    private String deviceName;
    private String df;
    private String du;
    private String language;
    private Boolean updateAvailable;
    /**
     * size and bytesDownloaded start at 0, while updateAvailable starts as null.
     */
    private Integer size = 0;
    private Integer bytesDownloaded = 0;

    public void setUpdateAvailable(Boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when id, df, du and language all match. Country, device name, update flag,
        // size and bytes downloaded are ignored, and a null among the compared object's four fields throws.
        if(!(o instanceof LocalizedValue)) {
            return false;
        }

        LocalizedValue other = (LocalizedValue) o;

        /* Composite key on id/df/du/language. */
        return other.getId().equals(this.id)
            && other.getDf().equals(this.df)
            && other.getDu().equals(this.du)
            && other.getLanguage().equals(this.language);
    }

    @Override
    public int hashCode() {
        // Sums the four key fields' hashes, and int overflow simply wraps. Any null among this
        // object's id, df, du or language throws NullPointerException.
        return this.id.hashCode()
                + this.df.hashCode()
                + this.du.hashCode()
                + this.language.hashCode();
    }

    public String getCountry() {
        return country;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDf() {
        return df;
    }

    /**
     * Counts from 0; the setter stores any value, including null or one above size.
     */
    public Integer getBytesDownloaded() {
        return bytesDownloaded;
    }

    public String getDu() {
        return du;
    }

    public String getLanguage() {
        return language;
    }

    public Integer getSize() {
        return size;
    }

    /**
     * Returns a boxed Boolean that stays null until setUpdateAvailable is called, so unboxing it
     * into a boolean before then throws.
     */
    public Boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setBytesDownloaded(Integer bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDf(String df) {
        this.df = df;
    }

    public void setDu(String du) {
        this.du = du;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

}
