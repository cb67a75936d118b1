package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the service code items last received, one per "id", and turns them back into boiler data
 * under the identifier "service.code".
 */
public class ServiceCodeData extends Data {

	private Map<String, Object> m_configuration = null;
	private Map<String, Object> m_selections = null;

	// Contains all Service Code Items as shown on a specific moment
	private List<Map<String, Object>> m_serviceCodeItems = new CopyOnWriteArrayList<>();

	public ServiceCodeData() {
		super();
	}

	/**
	 * Configuration and selections are copied one level deep, and the item list is a new list. The
	 * item maps inside it are shared with the source.
	 */
	public ServiceCodeData(ServiceCodeData serviceCodeData) {
		if (serviceCodeData.m_configuration != null)
			this.m_configuration = new HashMap<String, Object>(serviceCodeData.m_configuration);
		if (serviceCodeData.m_selections != null)
			this.m_selections = new HashMap<String, Object>(serviceCodeData.m_selections);

		this.m_serviceCodeItems = new CopyOnWriteArrayList<>(serviceCodeData.m_serviceCodeItems);
		this.setOldData(serviceCodeData.isOldData());
	}

	// When a new configuration is received
	public void newConfiguration(Map<String, Object> configuration) {
		// The configuration must contain a "ViewModelItems" map. Only its "service.code" entry is
		// kept.
		@SuppressWarnings("unchecked")
		Map<String,Object> viewModelItems = (Map<String, Object>) configuration.get("ViewModelItems");
		m_configuration = (Map<String,Object>)viewModelItems.get("service.code");
		m_selections = (Map<String,Object>)configuration.get("Selections");
	}

	// When new BoilerData is received
	@Override
	public void processBoilerData(BoilerData boilerData) {
		// Get the new (translated) Service Code Items
		Map<String, Object> newServiceCodeItems = translateData(boilerData.getData(), m_configuration, m_selections);

		// Update all changed Service Codes
		for(String itemKey : newServiceCodeItems.keySet()) {
			Map<String, Object> newServiceCodeItem = (Map<String, Object>) newServiceCodeItems.get(itemKey);

			// Change current item with same ID as new item
			for(Map<String, Object> currentServiceCodeItem : m_serviceCodeItems) {
				// Every stored item must have an "id". The loop walks a snapshot of the
				// copy-on-write list, so removing from it inside the loop is allowed.
				if(currentServiceCodeItem.get("id").equals(newServiceCodeItem.get("id"))) {
					m_serviceCodeItems.remove(currentServiceCodeItem);
				}
			}
			// The replacement is appended, so an updated item moves to the end of the list. The
			// order decides which item getCancellPossibleItem returns.
			m_serviceCodeItems.add(newServiceCodeItem);
		}
	}

	// Overwrite service code items
	public void setServiceCodeItems(List<Map<String, Object>> serviceCodeItems) {
		// The caller's list is kept as is, not copied, so both sides see later changes.
		m_serviceCodeItems = serviceCodeItems;
	}

	// Convert Service Code Items to list of boilerData i.e. { id, value }
	@Override
	public BoilerData convertToBoilerData() {
		BoilerData boilerData = new BoilerData();
		boilerData.setDataIdentifier("service.code");
		Map<String, Object> valueList = new HashMap<String, Object>();

		for(Map<String, Object> serviceCodeItem : m_serviceCodeItems)
			if((serviceCodeItem.get("original.value") != null || serviceCodeItem.get("trending.value") != null) && serviceCodeItem.get("id") != null) {
				if(serviceCodeItem.get("original.value") != null) {
					valueList.put(serviceCodeItem.get("id").toString(), serviceCodeItem.get("original.value"));
				}
				else {
					if(serviceCodeItem.get("trending.value") instanceof Value)
						valueList.put(serviceCodeItem.get("id").toString(), ((Value)serviceCodeItem.get("trending.value")).originalValue());
					else
						valueList.put(serviceCodeItem.get("id").toString(), serviceCodeItem.get("trending.value"));
				}
			}
		boilerData.setData(valueList);

		return boilerData;
	}

	/**
	 * @return true if there is no data. <br/>This will be the case when nothing is received yet.
	 */
	@Override
	public boolean isEmpty() {
		boolean empty = true;

		// Check if there is data
		empty = m_serviceCodeItems.isEmpty();

		return empty;
	}

	/**
	 * @return Map of the "Next Service Code"
	 */
	public Map<String, Object> getNextServiceCodeItem() {
		// Find item which holds the "Next Service Code" value
		for(Map<String, Object> serviceCodeItem : m_serviceCodeItems) {
			if(serviceCodeItem.get("label") != null && serviceCodeItem.get("label").equals("SERVICE_CODE"))
				return serviceCodeItem;
		}
		// Return null if there is no item with label == "SERVICE_CODE"
		return null;
	}

	/**
	 * @return Map of the "Cancel possible Code"
	 */
	public Map<String, Object> getCancellPossibleItem() {
		// Find item which holds the "cancellPossible" value: the first item not labelled "SERVICE_CODE"
		for(Map<String, Object> serviceCodeItem : m_serviceCodeItems) {
			// Returns the first item, in list order, whose label is missing or is not
			// "SERVICE_CODE".
			if(serviceCodeItem.get("label") == null || !serviceCodeItem.get("label").equals("SERVICE_CODE"))
				return serviceCodeItem;
		}
		// Return null if every item is labelled "SERVICE_CODE"
		return null;
	}
}
