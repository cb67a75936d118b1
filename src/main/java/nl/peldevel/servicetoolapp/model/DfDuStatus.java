/*
 * Keeps the "df.du" view items. These are merged by id from messages and sent back as a message
 * keyed by id, the same way the boiler status does it. getDf and getDu find the item labelled DF
 * or DU and round its trending Value, which must hold a Double, to a Long, or return null when
 * there is no such item. setDfDu writes new values straight into the stored item maps.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DfDuStatus extends BaseViewModel
{


	private Map<String, Object> viewItems = null;
	private Map<String, Object> selections = null;

	private List<Map<String, Object>> items = new CopyOnWriteArrayList<>();

	public DfDuStatus()
	{
	}


	@Override
	public DataMessage toPayload()
	{
		DataMessage msg = new DataMessage();

		msg.setDataIdentifier("df.du");

		Map<String, Object> map = new HashMap<>();

		for (Map<String, Object> data : items)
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


	public Long getDf()
	{
		for (Map<String, Object> item : items)
		{
			if (item.get("label").equals("DF"))
			{
				// Math.round rounds half up: 2.5 becomes 3 and 2.4 becomes 2.
				return Math.round((Double) ((Value) item.get("trending.value")).getValue());
			}
		}

		return null;
	}


	public Long getDu()
	{
		for (Map<String, Object> item : items)
		{
			if (item.get("label").equals("DU"))
			{
				return Math.round((Double) ((Value) item.get("trending.value")).getValue());
			}
		}

		return null;
	}


	public boolean hasNoItems()
	{
		return items.isEmpty();
	}


	public void load(Map<String, Object> data)
	{
		// Expects a "ViewModelItems" map with a "df.du" entry.
		this.viewItems = (Map<String, Object>) ((Map<String, Object>) data.get("ViewModelItems")).get("df.du");
		this.selections = (Map<String, Object>) data.get("Selections");
	}


	public void applyPayload(DataMessage msg)
	{
		Map<String, Object> newItems = convertItems(msg.getData(), viewItems, selections);

		for (String key : newItems.keySet())
		{
			Map<String, Object> item = (Map<String, Object>) newItems.get(key);

			for (Map<String, Object> oldItem : items)
			{
				if (oldItem.get("id").equals(item.get("id")))
				{
					items.remove(oldItem);
				}
			}
			items.add(item);
		}
	}


	/**
	 * Writes into the item maps in place. A copy made with the copy constructor holds the same
	 * maps, so it sees these changes too.
	 */
	public void setDfDu(Double df, Double du)
	{
		for (Map<String, Object> item : items)
		{
			if (item.get("label").equals("DF"))
			{
				item.put("trending.value", new Value(df, null, null, null, null, 0));
				// original.value is set as well because toPayload prefers it over trending.value.
				item.put("original.value", df);
			}

			if (item.get("label").equals("DU"))
			{
				item.put("trending.value", new Value(du, null, null, null, null, 0));
				item.put("original.value", du);
			}
		}
	}


	public DfDuStatus(DfDuStatus other)
	{
		if (other.viewItems != null)
		{
			viewItems = new HashMap<>(other.viewItems);
		}
		if (other.selections != null)
		{
			selections = new HashMap<>(other.selections);
		}
		// The list is new, but the item maps in it are shared with other.
		items = new CopyOnWriteArrayList<>(other.items);
		setStale(other.isStale());
	}
}
