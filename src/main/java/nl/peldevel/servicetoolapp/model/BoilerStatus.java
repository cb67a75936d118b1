/*
 * Builds a boiler status view model. applyPayload converts message data with convertItems, using
 * the item definitions and selections that load stored, and merges the results into itemList by
 * id. It then derives a BoilerState, a display code, a name, a sub-status and an error key. When
 * the app mode manager reports isProtocol6Device, the state comes from the GENERIC_ERROR and
 * CUSTOM_ERROR_TYPE items; otherwise it comes from the LOCKING and BLOCKING items. load has to run
 * before applyPayload so the definitions are in place, and toPayload turns itemList back into a
 * "status" message.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;

public class BoilerStatus extends BaseViewModel
{


	public enum BoilerState
	{


		BOILERSTATE_NONE, BOILERSTATE_BLOCK, BOILERSTATE_LOCK, BOILERSTATE_WARNING


	}


	/**
	 * Maps error type codes "0", "3" and "6" to the letters E, H and A; setStateFromCode turns
	 * those into LOCK, BLOCK and WARNING. The map cannot be changed after the static block.
	 */
	private static final Map<String, String> stateCodes;

	static
	{
		Map<String, String> tmpStateCodes = new HashMap<>();
		tmpStateCodes.put("0", "E");
		tmpStateCodes.put("3", "H");
		tmpStateCodes.put("6", "A");
		stateCodes = Collections.unmodifiableMap(tmpStateCodes);
	}

	private Map<String, Object> statusItems = null;
	private Map<String, Object> selections = null;
	private Map<String, Object> cache = new ConcurrentHashMap<>();

	/**
	 * A CopyOnWriteArrayList lets applyPayload remove items while it loops over the list, because
	 * each iterator walks a snapshot.
	 */
	private List<Map<String, Object>> itemList = new CopyOnWriteArrayList<>();


	/**
	 * Written only by BoilerStatus. The copy constructor copies its fields into a new instance.
	 */
	public class ErrorDetail
	{
		private String displayCode;
		private LocalizedText nameNumber;


		public String getDisplayCode()
		{
			return displayCode;
		}


		public LocalizedText getNameNumber()
		{
			return nameNumber;
		}
	}


	private String viewKey;
	private BoilerState state;
	private ErrorDetail details;
	private LocalizedText subStatus;
	private String errorKey;


	/**
	 * Scans the whole list in order and returns the first item whose "label" equals the argument,
	 * or null. Each repeated call scans the list again.
	 */
	private Map<String, Object> findItem(String label)
	{
		Map<String, Object> item;
		for (Map<String, Object> stringObjectMap : itemList)
		{
			item = stringObjectMap;
			if (item.get("label") != null && item.get("label").equals(label))
			{
				return item;
			}
		}
		return null;
	}




	/**
	 * Example: code 258 is 0x0102, so the high byte is 1 and the low byte is 2, giving "01.02".
	 */
	private String formatCode(Integer code)
	{
		// High byte and low byte of the code, each as two decimal digits: "hh.ll"
		Integer error = (code >> 8) & 0xFF;
		Integer error2 = code & 0xFF;
		return String.format("%02d.%02d", error, error2);
	}


	/**
	 * Acts only when the message has exactly one entry. Its value's string is looked up in
	 * stateCodes, and an unknown value gives null, which sets the state to NONE.
	 */
	private void applyLegacyCode(Map<String, Object> data)
	{
		if (data.size() == 1)
		{
			setStateFromCode(stateCodes.get(data.values().toArray()[0].toString()));
		}
	}


	/**
	 * Returns true only when both error items exist and the type maps to a letter. Example: type
	 * "0" with error "258" sets LOCK, errorKey "error.code_258" and displayCode "E01.02". An
	 * unmapped type sets NONE and returns false.
	 */
	private boolean applyErrorState()
	{
		Map<String, Object> errorValue = findItem("GENERIC_ERROR");
		Map<String, Object> errorTypeValue = findItem("CUSTOM_ERROR_TYPE");

		if (errorTypeValue != null && errorValue != null)
		{
			if (findItem("STATUS") != null)
			{
				details.nameNumber = (LocalizedText) findItem("STATUS").get("trending.value");
			}
			if (findItem("SUBSTATUS") != null)
			{
				subStatus = (LocalizedText) findItem("SUBSTATUS").get("trending.value");
			}

			String logicalKey = stateCodes.get(errorTypeValue.get("original.value"));

			setStateFromCode(logicalKey);
			if (logicalKey == null)
			{
				return false;
			}
			// When this yields null, errorKey and displayCode keep their earlier values.
			Integer error = parseIntOrNull((String) errorValue.get("original.value"));
			if (error != null)
			{
				errorKey = String.format("error.code_%d", error);
				details.displayCode = String.format("%s%s", logicalKey, formatCode(error));
			}
			return true;
		}
		return false;
	}

	private boolean applyLockingState()
	{
		// Uses original.value when it is present and falls back to trending.value; the same is
		// done for BLOCKING below.
		Object lockingState = (findItem("LOCKING") != null)
				? (findItem("LOCKING").get("original.value") != null
				? findItem("LOCKING").get("original.value")
				: findItem("LOCKING").get("trending.value"))
				: null;
		Object blockingState = (findItem("BLOCKING") != null)
				? (findItem("BLOCKING").get("original.value") != null
				? findItem("BLOCKING").get("original.value")
				: findItem("BLOCKING").get("trending.value"))
				: null;

		String lockingId = null;
		String blockingId = null;

		if (lockingState != null)
		{
			if (lockingState instanceof LocalizedText)
			{
				lockingId = ((LocalizedText) lockingState).getValue();
			}
			else if (lockingState instanceof String)
			{
				lockingId = (String) lockingState;
			}
			else if (lockingState instanceof Integer)
			{
				lockingId = ((Integer) lockingState).toString();
			}
		}

		if (blockingState != null)
		{
			if (blockingState instanceof LocalizedText)
			{
				blockingId = ((LocalizedText) blockingState).getValue();
			}
			else if (blockingState instanceof String)
			{
				blockingId = (String) blockingState;
			}
			else if (blockingState instanceof Integer)
			{
				blockingId = ((Integer) blockingState).toString();
			}
		}

		// An id of 255 (0xFF) counts as inactive. Locking is checked first, so an active lock wins
		// over an active block.
		if (lockingState != null && Integer.valueOf(lockingId) != 0xFF)
		{
			state = BoilerState.BOILERSTATE_LOCK;
			details.nameNumber = (LocalizedText) findItem("LOCKING").get("name.nr");
			subStatus = (LocalizedText) findItem("LOCKING").get("trending.value");
			return true;
		}
		else if (blockingState != null && Integer.valueOf(blockingId) != 0xFF)
		{
			state = BoilerState.BOILERSTATE_BLOCK;
			details.nameNumber = (LocalizedText) findItem("BLOCKING").get("name.nr");
			subStatus = (LocalizedText) findItem("BLOCKING").get("trending.value");
			return true;
		}

		return false;
	}


	/**
	 * Any other non-empty code leaves the state unchanged.
	 */
	private void setStateFromCode(String code)
	{
		if (code == null || code.isEmpty())
		{
			state = BoilerState.BOILERSTATE_NONE;
		}
		else if (code.equals("E"))
		{
			state = BoilerState.BOILERSTATE_LOCK;
		}
		else if (code.equals("H"))
		{
			state = BoilerState.BOILERSTATE_BLOCK;
		}
		else if (code.equals("A"))
		{
			state = BoilerState.BOILERSTATE_WARNING;
		}
	}

	@Override
	public DataMessage toPayload()
	{
		DataMessage msg = new DataMessage();

		msg.setDataIdentifier("status");

		Map<String, Object> map = new HashMap<>();

		// original.value wins over trending.value, and a Value wrapper is unwrapped with getValue.
		// Items without an id or without either value are left out.
		for (Map<String, Object> data : itemList)
		{
			if ((data.get("original.value") != null || data.get("trending.value") != null) && data.get("id") != null)
			{
				if (data.get("original.value") != null)
				{
					map.put(data.get("id").toString(), data.get("original.value"));
				}
				else
				{
					if (data.get("trending.value") instanceof Value)
					{
						map.put(data.get("id").toString(), ((Value) data.get("trending.value")).getValue());
					}
					else
					{
						map.put(data.get("id").toString(), data.get("trending.value"));
					}
				}
			}
		}

		msg.setData(map);

		return msg;
	}


	public BoilerState getState()
	{
		return state;
	}


	public String getViewKey()
	{
		return viewKey;
	}


	public ErrorDetail getDetails()
	{
		return details;
	}


	public LocalizedText getSubStatus()
	{
		return subStatus;
	}


	public String getErrorKey()
	{
		return errorKey;
	}


	public boolean hasNoItems()
	{
		return itemList.isEmpty();
	}


	public void load(Map<String, Object> data)
	{
		// Expects data to contain a "ViewModelItems" map with a "status" entry.
		this.statusItems = (Map<String, Object>) ((Map<String, Object>) data.get("ViewModelItems")).get("status");
		this.selections = (Map<String, Object>) data.get("Selections");
	}


	public void applyPayload(DataMessage msg)
	{
		Map<String, Object> newItems = convertItems(msg.getData(), statusItems, selections);

		for (String key : newItems.keySet())
		{
			Map<String, Object> item = (Map<String, Object>) newItems.get(key);

			// Removes every old item with the same id before the new item is appended, so ids stay
			// unique and an updated item moves to the end of the list.
			for (Map<String, Object> oldItem : itemList)
			{
				if (oldItem.get("id").equals(item.get("id")))
				{
					itemList.remove(oldItem);
				}
			}
			itemList.add(item);
		}

		// viewKey is set even when the message comes from a device other than the selected one.
		viewKey = msg.getDeviceId();

		boolean useErrorState = MainApplication.getInstance().getAppModeManager().isProtocol6Device();
		boolean handled;

		if (useErrorState)
		{
			// For a device that is not selected, only the single-entry legacy code is applied.
			// details, subStatus and errorKey are left untouched.
			if (!MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice().getDeviceId().equals(msg.getDeviceId()))
			{
				applyLegacyCode(msg.getData());
				return;
			}
			handled = applyErrorState();
		}
		else
		{
			handled = applyLockingState();
		}

		// No error, lock or block found: show the plain status
		if (!handled)
		{
			state = BoilerState.BOILERSTATE_NONE;
			if (findItem("STATUS") != null)
			{
				details.nameNumber = (LocalizedText) findItem("STATUS").get("trending.value");
			}
			if (findItem("SUBSTATUS") != null)
			{
				subStatus = (LocalizedText) findItem("SUBSTATUS").get("trending.value");
			}
			// Clears the code so the display code from an earlier error does not linger.
			details.displayCode = null;
		}
	}


	/**
	 * The maps and the list are new containers, but the item maps inside them are shared with
	 * other. details gets its own ErrorDetail, so later writes do not reach the source.
	 */
	public BoilerStatus(BoilerStatus other)
	{
		if (other.statusItems != null)
		{
			statusItems = new HashMap<>(other.statusItems);
		}
		if (other.selections != null)
		{
			selections = new HashMap<>(other.selections);
		}
		cache = new ConcurrentHashMap<>(other.cache);
		itemList = new CopyOnWriteArrayList<>(other.itemList);
		setStale(other.isStale());
		viewKey = other.viewKey;
		state = other.state;
		details = new ErrorDetail();
		details.displayCode = other.details.displayCode;
		details.nameNumber = other.details.nameNumber;
		subStatus = other.subStatus;
		errorKey = other.errorKey;
	}


	public BoilerStatus()
	{
		// details must exist here because applyPayload writes into its fields without a null
		// check.
		details = new ErrorDetail();
	}
}
