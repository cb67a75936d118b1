/*
 * Holds one selectable field's identifier, name and unit, which are fixed, plus a value that can
 * change.
 */
package nl.peldevel.servicetoolapp.model;

public class Selection
{
    private final String identifier;
    private final String name;
    private final String unit;
    private String value;

    public Selection(String identifier, String name, String unit)
    {
        this.identifier = identifier;
        this.name = name;
        this.unit = unit;
        // The value starts as an empty string rather than null, so getValue returns a non-null
        // string until setValue is called.
        this.value = "";
    }

    public String getUnit()
    {
        return this.unit;
    }

    public String getName()
    {
        return this.name;
    }

    public String getValue()
    {
        return value;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
