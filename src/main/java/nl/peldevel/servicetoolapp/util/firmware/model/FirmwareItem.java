package nl.peldevel.servicetoolapp.util.firmware.model;

/**
 * Base for firmware entries. state stays null until setState is called, and subclasses decide
 * equality.
 */
public abstract class FirmwareItem {

    protected String key;
    protected String version;
    protected String fileName;
    protected String url;
    protected Installation.InstallState state;

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getVersion() {
        return version;
    }

    public Installation.InstallState getState() {
        return state;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setState(Installation.InstallState state) {
        this.state = state;
    }
}
