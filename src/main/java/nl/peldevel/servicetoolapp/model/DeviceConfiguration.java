package nl.peldevel.servicetoolapp.model;

/**
 * A device configuration as read from the appliance: its name and its XML content.
 */
public class DeviceConfiguration
{
    private final String name;
    private final String content;

    public DeviceConfiguration(String name, String content)
    {
        this.name = name;
        this.content = content;
    }

    public String getName()
    {
        return name;
    }

    public String getContent()
    {
        return content;
    }
}
