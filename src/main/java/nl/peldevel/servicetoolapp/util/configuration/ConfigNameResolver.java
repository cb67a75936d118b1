/*
 * Finds a device's config name in the per-protocol boiler-type table and builds a lookup key from
 * it; a missing level at any step yields a null name.
 */
package nl.peldevel.servicetoolapp.util.configuration;

import java.util.Map;

import nl.peldevel.servicetoolapp.model.DiscoveryDevice;

public class ConfigNameResolver
{
    public String findConfigName(final Integer protocolNr, final DiscoveryDevice device, final Map<Integer, Object> boilerTypes) {
        Map<Integer, Map<Integer, ?>> bt = (Map<Integer, Map<Integer, ?>>) boilerTypes.get(protocolNr);
        if (bt == null) {
            return null;
        }

        // The lookup nests four levels: protocol number, then the "boilertypes" table, then the
        // boiler code, then a description map that holds "configname".
        Map<Integer, ?> params = bt.get("boilertypes");
        if (params == null) {
            return null;
        }

        Object bcode = params.get(device.getBoilerCode().intValue());
        if (bcode == null) {
            return null;
        }

        // the "boilerCode" contains the entire desc
        return ((Map<String, String>) bcode).get("configname");
    }

    public String buildKey(Integer protocolNr, DiscoveryDevice device, final Map<Integer, Object> boilerTypes)
    {
        final String configName = findConfigName(protocolNr, device, boilerTypes);
        // E.g. config name "abc" with parameter 3 gives "abc_P3"; a null name is formatted as the
        // text "null".
        return String.format("%s_P%d", configName, device.getParameterNr());
    }
}
