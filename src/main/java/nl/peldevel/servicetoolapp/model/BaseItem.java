package nl.peldevel.servicetoolapp.model;

/**
 * One kind of data the export can include: its text key (label), type (the request name and the
 * branch the export takes) and file extension. An item is exported only when it is enabled; items
 * start disabled.
 */
public class BaseItem
{
    private final String textKey;
    private final String type;
    private final String extension;
    private boolean enabled;

    public BaseItem(String textKey, String type, String extension)
    {
        this.textKey = textKey;
        this.type = type;
        this.extension = extension;
    }

    public String getTextKey()
    {
        return textKey;
    }

    public String getType()
    {
        return type;
    }

    public String getExtension()
    {
        return extension;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
