package nl.peldevel.servicetoolapp.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the trending sample items, one per "id", plus metadata gathered across updates. Converts
 * the items back into boiler data under "sample".
 */
public class TrendingData extends Data {

	private Map<String, Object> m_configuration = null;
	private Map<String, Object> m_selections = null;
	private Map<String, Object> m_metadata = new ConcurrentHashMap<String, Object>();
		
	// Contains all the Trending Items that are currently shown in the interface
	private List<Map<String, Object>> m_trendingItems = new CopyOnWriteArrayList<Map<String, Object>>();

	public TrendingData() {
		super();
	}
	
	/**
	 * Metadata is not copied, so the copy starts with empty metadata. The item maps are shared
	 * with the source.
	 */
	public TrendingData(TrendingData trendingData) {
		if (trendingData.m_configuration != null)
			this.m_configuration = new HashMap<String, Object>(trendingData.m_configuration);
		if (trendingData.m_selections != null)
			this.m_selections = new HashMap<String, Object>(trendingData.m_selections);
		
		this.m_trendingItems = new CopyOnWriteArrayList<Map<String, Object>>(trendingData.m_trendingItems);
		this.setOldData(trendingData.isOldData());
	}
	
	/**
	 * Set a new trending configuration.
	 */
	public void newConfiguration(Map<String, Object> configuration) {
		@SuppressWarnings("unchecked")
		Map<String,Object> viewModelItems = (Map<String, Object>) configuration.get("ViewModelItems");
		m_configuration = (Map<String,Object>)viewModelItems.get("sample");
		m_selections = (Map<String,Object>)configuration.get("Selections");
	}	
	
	/**
	 * Process boilerData to get latest trending values
	 */
	@Override
	public void processBoilerData(BoilerData boilerData) {
		
		// Metadata is merged and never cleared. Newer keys overwrite older ones.
		if(boilerData.getMetaData()!=null)
			m_metadata.putAll(boilerData.getMetaData());
		
		// Get translated new Trending Items
		Map<String, Object> newTrendingItems = translateData(boilerData.getData(), m_configuration, m_selections);
		
		// Update Trending Items that changed
		for(String itemKey : newTrendingItems.keySet()) {
			Map<String, Object> newItem = (Map<String, Object>) newTrendingItems.get(itemKey);
			
			// Change current item with same ID as new item
			for(Map<String, Object> currentItem : m_trendingItems) {
				// Every stored item must have an "id". The copy-on-write list lets the loop remove
				// from the snapshot it is walking.
				if(currentItem.get("id").equals(newItem.get("id"))) {
					m_trendingItems.remove(currentItem);
				}
			}
			// Appending moves an updated item to the end. getTrendingItemWithLabel returns the
			// first match in this order.
			m_trendingItems.add(newItem);
		}
	}
	
	/**
	 * @return true if there is no data. <br/>This will be the case when nothing is received yet.
	 */
	@Override
	public boolean isEmpty() {
		boolean empty = true;
		
		// Check if there is data
		empty = m_trendingItems.isEmpty();
		
		return empty;
	}

	/**
	 * True unless some item has a "group.nr" other than "0". For example, items with group.nr "0"
	 * or no group.nr give true.
	 */
	public boolean isEmptyWithoutState() {
		boolean empty = true;

		// Check if there is data
		for(Map<String, Object> item : m_trendingItems) {
			// "0" is compared as a String, so an Integer 0 would count as data.
			if(item.get("group.nr") != null && !item.get("group.nr").equals("0")) {
				empty = false;
				break;
			}
		}
		
		return empty;
	}
	
	/**
	 * @return Trending items
	 */
	public List<Map<String, Object>> getTrendingItems() {
		// Returns the live list, not a copy.
		return m_trendingItems;
	}
	
	/**
	 * Overwrite trendingItems
	 */
	public void setTrendingItems(List<Map<String, Object>> trendingItems) {
		m_trendingItems = trendingItems;
	}
	
	/**
	 * Return all trending items with a specific group.nr
	 * @return List with trending items
	 */
	public List<Map<String, Object>> getTrendingItemsInGroup(String groupNr) {
		List<Map<String, Object>> trendingItemsInGroup = new ArrayList<Map<String, Object>>();
		
		for(Map<String, Object> item : m_trendingItems) {
			// equals is type-sensitive, so groupNr must have the same type as the stored
			// "group.nr".
			if(item.get("group.nr") != null && item.get("group.nr").equals(groupNr))
				trendingItemsInGroup.add(item);
		}
		return trendingItemsInGroup;
	}
	
	/**
	 * Return a trending item with a specific label
	 * @param labelName
	 * @return The item in the trending items list which has label labelName or null if the label cannot be found
	 */
	public Map<String, Object> getTrendingItemWithLabel(String labelName) {
		for(Map<String, Object> item : m_trendingItems) {
			if(item.get("label") != null && item.get("label").equals(labelName))
				return item;
		}
		return null;
	}
	
	/**
	 * @return Meta Data
	 */
	public Map<String, Object> getMetaData() {
		return m_metadata;
	}
	
	/**
	 * @return Configuration
	 */
	public Map<String, Object> getConfiguration() {
		return m_configuration;
	}
	
	/**
	 * Convert TrendingItems to list of boilerData i.e. { id, value }
	 */
	@Override
	public BoilerData convertToBoilerData() {
		BoilerData boilerData = new BoilerData();
		boilerData.setDataIdentifier("sample");
		Map<String, Object> valueList = new HashMap<String, Object>();
		
		for(Map<String, Object> item : m_trendingItems)
			if((item.get("original.value") != null || item.get("trending.value") != null) && item.get("id") != null) {
				if(item.get("original.value") != null) {
					valueList.put(item.get("id").toString(), item.get("original.value"));
				}
				else {
					if(item.get("trending.value") instanceof Value)
						valueList.put(item.get("id").toString(), ((Value)item.get("trending.value")).originalValue());
					else
						valueList.put(item.get("id").toString(), item.get("trending.value"));
				}
			}
		boilerData.setData(valueList);
		
		return boilerData;
	}
}
