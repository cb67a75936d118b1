/*
 * Accumulates identification items per group from BoilerData and writes them back as id-to-value
 * maps. newConfiguration picks out the configuration and selections that every translateData call
 * here receives, so it is expected before data arrives; until then both are passed as null.
 * processBoilerData merges new items into a map shaped group id to item key to item, either from
 * DDR data already grouped per id or from a flat map grouped by each item's "group.nr".
 * convertToBoilerData walks that same shape.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdentificationData extends Data {

    /**
     * Group id to map of item key to item; both parse paths merge into it and never clear it, so
     * items from earlier calls survive until replaced.
     */
    private Map<String, Object> m_identificationGroups = new ConcurrentHashMap<>();
    private Map<String, Object> m_metadata = new ConcurrentHashMap<>();
    private Map<String, Object> m_configuration;
    private Map<String, Object> m_selections;

    public IdentificationData() {}

    /**
     * Copies configuration and selections, and the group map only at its top level, so the nested
     * group maps are shared with the source; metadata is not copied and starts empty.
     */
    public IdentificationData(final IdentificationData identificationData) {
        if(identificationData.m_configuration != null) {
            m_configuration = new HashMap<>(identificationData.m_configuration);
        }
        if(identificationData.m_selections != null) {
            m_selections = new HashMap<>(identificationData.m_selections);
        }
        m_identificationGroups = new ConcurrentHashMap<>(identificationData.m_identificationGroups);
        setOldData(identificationData.isOldData());
    }

    public void newConfiguration(Map<String, Object> configuration) {
        // A configuration without "ViewModelItems" throws here because that lookup is dereferenced
        // directly; a missing "identification" entry just leaves the configuration null.
        m_configuration = (Map<String, Object>) ((Map<String, Object>) configuration.get("ViewModelItems")).get("identification");
        m_selections = (Map<String, Object>) configuration.get("Selections");
    }

    @Override
    public void processBoilerData(final BoilerData boilerData) {
        // Without discovery data the flat, non-DDR layout is assumed.
        processBoilerData(boilerData, null);
    }

    public void processBoilerData(final BoilerData boilerData, final DiscoveryData discoveryData) {
        if (boilerData.getMetaData() != null) {
            // Metadata is merged, so keys from earlier calls stay unless overwritten.
            m_metadata.putAll(boilerData.getMetaData());
        }

        Map<String, Object> boilerIdentifications = boilerData.getData();

        if(boilerIdentifications != null) {

            /* DDR delivers the items grouped per id, other protocols a flat item map */

            if (discoveryData != null && discoveryData.getProtocolNumber() == DiscoveryData.PROTOCOL_NR_DDR) {
                handleDDRIdentification(boilerIdentifications);
            } else {
                handleRegularIdentification(boilerIdentifications);

            }
        }
    }

    private void handleDDRIdentification(Map<String, Object> identifications){
        Map<String, Object> items, identification;

        for (final String id : identifications.keySet()) {
            items = (Map<String, Object>) identifications.get(id);
            // An existing group is reused so items from earlier calls are extended rather than
            // replaced.
            identification = (Map<String, Object>) m_identificationGroups.get(id);

            if (identification == null) {
                identification = new HashMap<>();
            }

            // A null item map skips the group before it is stored, so no empty group is created
            // for it.
            if(items == null) {
                continue;
            }
            for (final String itemId : items.keySet()){
                final Map<String, Object> rawMap = (Map<String, Object>) items.get(itemId);
                if(rawMap == null) {
                    continue;
                }
                final Map<String, Object> item = translateData(rawMap, m_configuration, m_selections);

                Map<String, Object> orgItem = (Map<String, Object>) identification.get(itemId);
                if (orgItem == null) {
                    orgItem = new HashMap<>();
                }
                // Merges key by key into the stored item: keys the new data lacks keep their old
                // values.
                for (final String key : item.keySet()) {
                    orgItem.put(key, item.get(key));
                }

                identification.put(itemId, orgItem);
            }

            m_identificationGroups.put(id, identification);
        }
    }

    private void handleRegularIdentification(Map<String, Object> identifications) {
        final Map<String, Object> identificationItems = translateData(identifications, m_configuration, m_selections);

        for (final String identificationItemKey : identificationItems.keySet()) {
            Map<String, Object> identificationItem = (Map<String, Object>)
                    identificationItems.get(identificationItemKey);
            // Items without a "group.nr" have no place in the group map and are dropped.
            final String groupNr = (String) identificationItem.get("group.nr");

            if (groupNr == null) {
                continue;
            }

            Map<String, Object> groups = (Map<String, Object>) m_identificationGroups.get(groupNr);
            if (groups == null) {
                groups = new HashMap<>();
                // Flat data has no sub-grouping, so every item of a group lives under the single
                // sub key "0", giving the same depth as DDR groups.
                groups.put("0", new HashMap<>());
            }
            final Map<String, Object> items = (Map<String, Object>) groups.get("0");

            // Unlike the DDR path, an item here replaces any previous item with the same key as a
            // whole.
            items.put(identificationItemKey, identificationItem);

            groups.put("0", items);
            m_identificationGroups.put(groupNr, groups);
        }
    }

    public Map<String, Object> getDevicesItems(String id){
        return (Map<String, Object>) m_identificationGroups.get(id);
    }

    public Map<String, Object> getIdentificationGroups() { return m_identificationGroups; }

    public void setIdentificationItems(final Map<String, Object> identificationItems) {
        m_identificationGroups =identificationItems;
    }

    public Map<String, Object> getMetaData() {
        return m_metadata;
    }

    @Override
    public BoilerData convertToBoilerData() {
        BoilerData boilerData =  new BoilerData();
        boilerData.setDataIdentifier("identification");

        Map<String, Object> identificationItems = new HashMap<>();

        for (final String identificationGroupKey : m_identificationGroups.keySet()) {
            Map<String, Object> identificationGroup = (Map<String, Object>) m_identificationGroups.get(identificationGroupKey);
            Map<String, Object> identificationGroups = new HashMap<>();

            for (final String identificationItemKey : identificationGroup.keySet()) {
                Map<String, Object> identificationItem = (Map<String, Object>)identificationGroup.get(identificationItemKey);
                Map<String, Object> identificationItemValues = new HashMap<>();
                
                // Each value of an item is expected to be a map with "id" and a value; one without
                // an id or without both values is left out.
                for (final String key : identificationItem.keySet()) {
                    Map<String, Object> itemValues = (Map<String, Object>) identificationItem.get(key);
                    if ((itemValues.get("original.value") != null || itemValues.get("trending.value") != null) && itemValues.get("id") != null) {
                        // The original value wins over the trending value, and a trending Value is
                        // unwrapped to its original value; e.g. {id: 7, original.value: 3} yields
                        // "7" -> 3.
                        if (itemValues.get("original.value") != null) {
                            identificationItemValues.put(itemValues.get("id").toString(), itemValues.get("original.value"));
                        } else {
                            Object trendingValue = itemValues.get("trending.value");

                            if(trendingValue instanceof Value) {
                                identificationItemValues.put(itemValues.get("id").toString(), ((Value) trendingValue).originalValue());
                            } else {
                                identificationItemValues.put(itemValues.get("id").toString(), itemValues.get("trending.value"));
                            }
                        }
                    }
                }
                identificationGroups.put(identificationItemKey, identificationItemValues);
            }
            identificationItems.put(identificationGroupKey, identificationGroups);
        }
        boilerData.setData(identificationItems);

        return boilerData;
    }

    @Override
    public boolean isEmpty() {
        return m_identificationGroups.size() == 0;
    }
}
