package nl.peldevel.servicetoolapp.util.firmware.model;

/**
 * Identity is the id alone. equals and hashCode ignore name, path, url and state, and both need a
 * non-null id.
 */
public class FirmwareDownload extends Installation {

    protected String id;
    protected String name;
    protected String path;
    protected String url;
    protected InstallState state;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public InstallState getState() {
        return state;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FirmwareDownload)) {
            return false;
        }

        return ((FirmwareDownload)obj).getId().equals(this.id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(InstallState state) {
        this.state = state;
    }
}
