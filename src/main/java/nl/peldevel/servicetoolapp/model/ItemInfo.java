/*
 * Reads an item's description, name, type and unit text out of a data-model map keyed by fixed
 * field names; only the id is exposed through a getter.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.HashMap;

public class ItemInfo
{
    private String id;

    // Datamodel keys
    private static String DESCRIPTION_KEY = "DescriptionTxt";
    private static String NAME_KEY = "NameTxt";
    private static String TYPE_KEY = "Type";
    private static String UNIT_KEY = "UnitTxt";

    private String description;
    private String name;
    private String type;
    private String unit;

    public String getId()
    {
        return id;
    }

    public void load(String id, HashMap datamodel)
    {
        this.id = id;

        // A non-String value throws ClassCastException here, which is printed and swallowed.
        // Fields assigned before the failing one keep their new values, and the rest keep their
        // old ones.
        try
        {
            this.description = (String) datamodel.get(DESCRIPTION_KEY);
            this.name = (String) datamodel.get(NAME_KEY);
            this.type = (String) datamodel.get(TYPE_KEY);
            this.unit = (String) datamodel.get(UNIT_KEY);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
