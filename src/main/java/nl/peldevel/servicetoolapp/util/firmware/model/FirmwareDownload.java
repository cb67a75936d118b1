/*
 * A mutable Installation subclass that holds one firmware download's id, last-modified date,
 * location, url and install state, each stored and returned through plain accessors with no
 * checks.
 */
package nl.peldevel.servicetoolapp.util.firmware.model;

/**
 * Identity is the id alone. equals and hashCode ignore the date, location, url and state, and both need a
 * non-null id.
 */
public class FirmwareDownload extends Installation {

    protected String id;
    protected String lastModifiedDate;
    protected String location;
    protected String url;
    protected InstallState state;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getLocation() {
        return location;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public InstallState getState() {
        return state;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FirmwareDownload)) {
            return false;
        }

        // Only the argument's id is dereferenced, so a null id there throws NullPointerException,
        // while a null id on this object just yields false. A FirmwareUpdate with the same id is
        // never equal, because it fails the instanceof test.
        return ((FirmwareDownload)obj).getId().equals(this.id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public void setState(InstallState state) {
        this.state = state;
    }
}
