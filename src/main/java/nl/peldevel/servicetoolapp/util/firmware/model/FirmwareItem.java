/*
 * Abstract, mutable base for firmware entries that holds an id, last-modified date, file name, url
 * and install state, and derives an icon name from the file name and id. It does not override
 * equals or hashCode, so identity stays Object's unless a subclass overrides them.
 */
package nl.peldevel.servicetoolapp.util.firmware.model;

public abstract class FirmwareItem {

    protected String id;
    protected String lastModifiedDate;
    protected String fileName;
    protected String url;
    protected Installation.InstallState state;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The item's icon without its extension: the item's file named after its id,
     * "<file name>.<id>".
     */
    public String getIconName() {
        // Example: file name "pump" and id "12" give "pump.12"; a null field appears as the text
        // "null".
        return fileName + "." + id;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public Installation.InstallState getState() {
        return state;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public void setState(Installation.InstallState state) {
        this.state = state;
    }
}
