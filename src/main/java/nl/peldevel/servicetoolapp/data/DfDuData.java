/*
 * Keeps the translated df.du items in a list, each a map built by Data.translateData.
 * translateData uses the configuration chosen in newConfiguration, which must run before
 * processBoilerData can translate anything. New readings replace items with the same id, and
 * convertToBoilerData turns the list back into an id-to-raw-value map. The DF and DU items are
 * read and written by their labels.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DfDuData extends Data {

    private Map<String, Object> m_configuration = null;
    private Map<String, Object> m_selections = null;
	/**
	 * The list is copy-on-write, so loops over it see a snapshot and removing or adding inside
	 * them does not disturb the iteration.
	 */
	private List<Map<String, Object>> m_DfDuItems;

	public DfDuData() {
		m_DfDuItems = new CopyOnWriteArrayList<Map<String, Object>>();
	}

	/**
	 * Copy constructor.
	 * @param aTrending the DfDuData to copy
	 */
	@SuppressWarnings("unchecked")
	public DfDuData(DfDuData aTrending) {
        if (aTrending.m_configuration!=null){
            m_configuration = new HashMap<String, Object>(aTrending.m_configuration);
        }
        if (aTrending.m_selections != null ){
            m_selections = new HashMap<String, Object> (aTrending.m_selections) ;
        }
        // Copies the list but not the item maps in it, so setDfDu on the copy also changes the
        // source's items.
        m_DfDuItems = new CopyOnWriteArrayList<Map<String, Object>>(aTrending.m_DfDuItems);
        setOldData(aTrending.isOldData());
	}

    public void newConfiguration(Map<String, Object> aConfiguration){
        // Expects a ViewModelItems map holding a df.du entry; the selections map is taken as is.
        m_configuration = (Map<String, Object>) ((Map<String, Object>) aConfiguration.get("ViewModelItems")).get("df.du");
        m_selections = (Map<String, Object>) aConfiguration.get("Selections");
    }
	
	@Override
	public void processBoilerData(BoilerData aBoilerData) {
		//convert to a trending data
		Map<String, Object> lTranslatedMap = translateData(aBoilerData.getData(), m_configuration, m_selections);
		
        //check for every given item
        for (String lFieldId : lTranslatedMap.keySet()) {
        	Map<String, Object> lExtendedItem = (Map<String, Object>) lTranslatedMap.get(lFieldId);
        	//check if item exists
        	for (Map<String, Object> lItem : m_DfDuItems) {
        		//if item exists, remove the old item
        		if (lItem.get(Data.ID).equals(lExtendedItem.get(Data.ID))) {
        			m_DfDuItems.remove(lItem);
        		}
        	}
        	
        	//add the item
        	m_DfDuItems.add(lExtendedItem);
        }
	}

	@Override
	public BoilerData convertToBoilerData(){
        //create the boiler data object
        BoilerData lBoilerData = new BoilerData();
        lBoilerData.setDataIdentifier("df.du");

        //create the map
        Map<String, Object> lMap = new HashMap<String, Object>();
    	//fill the map
    	for (Map<String, Object> lItem : m_DfDuItems) {
    		// Items without an id, or with neither a raw nor a translated value, are left out.
    		if ((lItem.get(Data.ORIGINAL_VALUE) == null && lItem.get(Data.VALUE) == null)
    			|| lItem.get(Data.ID) == null) {
    			continue;
    		}
            // Prefers the raw value so the data goes back in the form it was received; a Value is
            // unwrapped when no raw value was stored.
            if (lItem.get(Data.ORIGINAL_VALUE)!=null){
    		    lMap.put(lItem.get(Data.ID).toString(), lItem.get(Data.ORIGINAL_VALUE));
            } else if (lItem.get(Data.VALUE) instanceof Value){
                lMap.put(lItem.get(Data.ID).toString(), ((Value)lItem.get(Data.VALUE)).originalValue());
            } else {
                lMap.put(lItem.get(Data.ID).toString(), lItem.get(Data.VALUE));
            }
    	}

        lBoilerData.setData(lMap);
        return lBoilerData;
    }
	
	@Override
	public boolean isEmpty() {
		return m_DfDuItems.isEmpty();
	}

	public List<Map<String, Object>> getDfDuItems() {
		return m_DfDuItems;
	}

	public void setDfDuItems(List<Map<String, Object>> aDfDuItems) {
		m_DfDuItems = aDfDuItems;
	}
	
	/**
	 * Returns the first item whose id equals aId, or null.
	 */
	public Map<String, Object> getDfDuItem(String aId) {
		for (Map<String, Object> lItem : m_DfDuItems) {
			if (lItem.get(Data.ID).equals(aId)) {
				return lItem;
			}
		}
		//not found
		return null;
	}

    public Long getDfValue() {
        for (Map<String, Object> lItem : m_DfDuItems) {
            if (lItem.get(Data.LABEL).equals("DF")) {
                // Math.round rounds halves upward, so 12.5 becomes 13.
                return (long)Math.round((Double)((Value)lItem.get(Data.VALUE)).originalValue());
            }
        }
        //not found
        return null;
    }

    public Long getDuValue() {
        for (Map<String, Object> lItem : m_DfDuItems) {
            if (lItem.get(Data.LABEL).equals("DU")) {
                return (long)Math.round((Double)((Value)lItem.get(Data.VALUE)).originalValue());
            }
        }
        //not found
        return null;
    }

    /**
     * Sets both the display Value, with no limits and precision 0, and the raw value, so
     * convertToBoilerData sends the new numbers.
     */
    public void setDfDu(Double aDfValue, Double aDuValue) {
        for (Map<String, Object> lItem : m_DfDuItems) {
            if (lItem.get(Data.LABEL).equals("DF")) {
                lItem.put(Data.VALUE, new Value(aDfValue, null, null, null, null, 0));
                lItem.put(Data.ORIGINAL_VALUE, aDfValue);
            }
            if (lItem.get(Data.LABEL).equals("DU")) {
                lItem.put(Data.VALUE, new Value(aDuValue, null, null, null, null, 0));
                lItem.put(Data.ORIGINAL_VALUE, aDuValue);
            }
        }
    }

}
