/*
 * Describes a named, typed section whose data is split into keyed groups of fields; equality is
 * based on the name, the type and all groups.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Section
{
    private String name;

    private String type;

    private Map<String, Map<String, Object>> groups = new HashMap<>();

    public Section()
    {

    }

    public Map<String, Object> toMap()
    {
        Map<String, Object> map = new HashMap<>();

        // The key set is copied before looping. Groups are merged into one map, and when two
        // groups share a field key, the group iterated later wins, in HashMap order.
        for (String key : new ArrayList<>(getGroupKeys()))
        {
            Map<String, Object> group = getGroup(key);

            map.putAll(group);
        }

        return map;
    }

    public Set<String> getGroupKeys()
    {
        return groups.keySet();
    }

    public Map<String, Object> getGroup(String key)
    {
        return groups.get(key);
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Section))
        {
            return false;
        }

        Section other = (Section) obj;

        // name and type must be non-null for equals and hashCode to work. hashCode sums the same
        // three parts, which keeps it consistent with equals.
        return (other.name.equals(this.name) &&
                other.type.equals(this.type) &&
                other.groups.equals(this.groups));
    }

    public void putGroup(String key, Map<String, Object> group)
    {
        this.groups.put(key, group);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public int hashCode()
    {
        return this.name.hashCode() + this.type.hashCode() + this.groups.hashCode();
    }
}
