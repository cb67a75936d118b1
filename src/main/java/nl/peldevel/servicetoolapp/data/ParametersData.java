/*
 * Keeps the latest value map per parameter id, each tagged with a "group.nr", from BoilerData
 * translated with the configuration and selections set by newConfiguration. processBoilerData
 * merges metadata and replaces parameters by id, convertToBoilerData flattens them into one
 * id-to-value map, and getParametersForGroup filters them by group.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParametersData extends Data {

    /**
     * Holds one map per id once filled by processBoilerData; the copy-on-write list lets that
     * method remove entries while iterating, because its iterator walks a snapshot.
     */
    private List<Map<String, Object>> m_parameters = new CopyOnWriteArrayList<>();
    private Map<String, Object> m_metadata = new ConcurrentHashMap<>();
    private Map<String, Object> m_configuration;
    private Map<String, Object> m_selections;

    public ParametersData() {}

    /**
     * The list is copied, but the parameter maps in it are shared with the source.
     */
    public ParametersData(final ParametersData parametersData) {
        if(parametersData.m_configuration != null) {
            m_configuration = new HashMap<>(parametersData.m_configuration);
        }
        if(parametersData.m_selections != null) {
            m_selections = new HashMap<>(parametersData.m_selections);
        }
        m_metadata = new ConcurrentHashMap<>(parametersData.m_metadata);
        m_parameters = new CopyOnWriteArrayList<>(parametersData.m_parameters);
        setOldData(parametersData.isOldData());
    }

    public void newConfiguration(Map<String, Object> configuration) {
        m_configuration = (Map<String, Object>) ((Map<String, Object>) configuration.get("ViewModelItems")).get("parameter");
        m_selections = (Map<String, Object>) configuration.get("Selections");
    }

    @Override
    public void processBoilerData(final BoilerData boilerData) {
        if(boilerData.getMetaData() != null){
            m_metadata.putAll(boilerData.getMetaData());
        }

        final Map<String, Object> parametersData = boilerData.getData();
        final Map<String, Object> parametersValues = translateData(parametersData, m_configuration, m_selections);

        for (final String key : parametersValues.keySet()) {
            final Map<String, Object> parameter = (Map<String, Object>) parametersValues.get(key);

            // Parameters without a group are dropped, so every entry added here can be filtered by
            // getParametersForGroup.
            if (parameter.get("group.nr") == null) {
                continue;
            }

            // Any earlier entry with the same id is removed before the new one is appended, so an
            // updated parameter moves to the end; e.g. ids [1, 2] updated with 1 become [2, 1].
            for (final Map<String, Object> prevParameter : m_parameters) {
                if (prevParameter.get("id").equals(parameter.get("id"))) {
                    m_parameters.remove(prevParameter);
                }
            }
            m_parameters.add(parameter);
        }
    }

    @Override
    public BoilerData convertToBoilerData() {
        BoilerData boilerData = new BoilerData();
        boilerData.setDataIdentifier("parameter");
        Map<String, Object> parametersList = new HashMap<>();

        for (final Map<String, Object> parameter : m_parameters) {
            // The original value wins over the trending value, a trending Value is unwrapped, and
            // entries lacking an id or both values are skipped.
            if ((parameter.get("original.value") != null || parameter.get("trending.value") != null) && parameter.get("id") != null) {
                if (parameter.get("original.value") != null) {
                    parametersList.put(parameter.get("id").toString(), parameter.get("original.value"));
                } else {
                    Object trendingValue = parameter.get("trending.value");

                    if(trendingValue instanceof Value) {
                        Value value = (Value) trendingValue;
                        parametersList.put(parameter.get("id").toString(), value.originalValue());
                    } else {
                        parametersList.put(parameter.get("id").toString(), parameter.get("trending.value"));
                    }
                }
            }
        }
        boilerData.setData(parametersList);
        return boilerData;
    }

    @Override
    public boolean isEmpty() {
        return m_parameters.isEmpty();
    }

    public List<Map<String, Object>> getParameters() {
        return m_parameters;
    }

    public void setParameters(final List<Map<String, Object>> parameters) {
        m_parameters = parameters;
    }

    public List<Map<String, Object>> getParametersForGroup(final String groupId) {
        final List<Map<String, Object>> parametersForGroup = new ArrayList<>();

        for (final Map<String, Object> parameter : m_parameters) {
            // Matches group.nr by String equals, so a group number stored as another type never
            // matches; list order is kept.
            if (parameter.get("group.nr").equals(groupId)) {
                parametersForGroup.add(parameter);
            }
        }

        return parametersForGroup;
    }

    public Map<String, Object> getMetaData() {
        return m_metadata;
    }
}
