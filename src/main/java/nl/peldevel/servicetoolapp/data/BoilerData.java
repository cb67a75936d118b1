/*
 * Carries one kind of boiler data between the Data classes and a plain map form. It holds an
 * identifier naming the kind (one of the constants), a data map and a metadata map. convertToMap
 * and processMap are inverses that use the keys "dataIdentifier", "data" and "metadata". Equality
 * and hashing use the identifier and data only, never the metadata.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.Map;

public class BoilerData
{
    public static final String COUNTER = "counter";
    public static final String PARAMETER = "parameter";
    public static final String CONFIGURATION_NR = "configuration.nr";
    /**
     * The identifier strings differ from the constant names: BLOCKING is "error", LOCKING is
     * "failure" and TRENDING is "sample".
     */
    public static final String BLOCKING = "error";
    public static final String LOCKING = "failure";
    public static final String DFDU = "df.du";
    public static final String IDENTIFICATION = "identification";
    public static final String TRENDING = "sample";
    public static final String SERVICE_CODE = "service.code";
    public static final String COMMAND = "command";
    public static final String REQUEST = "request";
    public static final String RESPONSE = "response";
    public static final String EVENT = "event";
    public static final String DISCOVERY = "discovery";

    private String m_dataIdentifier;
    private Map<String, Object> m_data; // This is the boiler map.
    private Map<String, Object> m_metadata; // This is the metadata map.

    public BoilerData()
    {
    }

    public String getDataIdentifier()
    {
        return m_dataIdentifier;
    }

    public void setDataIdentifier(String m_dataIdentifier)
    {
        this.m_dataIdentifier = m_dataIdentifier;
    }

    public Map<String, Object> getData()
    {
        return m_data;
    }

    public void setData(Map<String, Object> m_data)
    {
        this.m_data = m_data;
    }

    public Map<String, Object> getMetaData()
    {
        return m_metadata;
    }

    public void setMetaData(Map<String, Object> metadata)
    {
        this.m_metadata = metadata;
    }

    public Map<String,Object> convertToMap()
    {
        // The maps are put in by reference, so changes made through the returned map reach this
        // object's data.
        Map<String, Object> mapPackedObject = new HashMap<String, Object>();
        mapPackedObject.put("dataIdentifier", m_dataIdentifier);
        mapPackedObject.put("data", m_data);
        mapPackedObject.put("metadata", m_metadata);

        return mapPackedObject;
    }

    @SuppressWarnings("unchecked")
    public void processMap(Map<String,Object> packedObject)
    {
        // All three fields are overwritten; a key missing from packedObject sets its field to
        // null.
        m_dataIdentifier = (String)packedObject.get("dataIdentifier");
        m_data = (Map<String, Object>)packedObject.get("data");
        m_metadata = (Map<String, Object>)packedObject.get("metadata");
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean retVal = false;

        if (obj instanceof BoilerData)
        {
            BoilerData ptr = (BoilerData) obj;

            // Both objects must have a non-null identifier and data; a null on either side throws
            // a NullPointerException here.
            retVal = ptr.m_dataIdentifier.equals(m_dataIdentifier) && ptr.m_data.equals(m_data);
        }

        return retVal;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal objects hash alike. This also needs a
        // non-null identifier and data.
        return m_dataIdentifier.hashCode() * m_data.hashCode();
    }
}
