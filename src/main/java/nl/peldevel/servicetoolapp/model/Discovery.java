/*
 * Holds the protocol number and the devices reported in "discovery" messages. applyPayload reads
 * "common"/"protocol.nr" and builds a new device list from the "devices" map, which is keyed by
 * device id; toPayload writes the same shape back. isSameAs compares the protocol numbers and then
 * requires every device to have a match by isSameDevice in the other list, so it ignores order and
 * device ids.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.util.ObjectHelper;

/**
 * Discovery data: protocol number and the discovered devices.
 */
public class Discovery extends BaseViewModel
{
	private List<DiscoveryDevice> devices = new CopyOnWriteArrayList<>();

	private Integer protocolNr;


	/**
	 * Matching is not one to one: with equal sizes, [X, X] against [X, Y] passes, because each
	 * device only needs some match.
	 */
	private boolean devicesMatch(List<DiscoveryDevice> aList, List<DiscoveryDevice> bList)
	{
		if (sameSize(aList, bList))
		{
			for (DiscoveryDevice aData : aList)
			{
				// Find (any) matching discoveryData
				boolean found = false;
				for (DiscoveryDevice bData : bList)
				{
					found = aData.isSameDevice(bData);
					if (found)
					{
						// Found, continue with next aData
						break;
					}
				}

				if (!found)
				{
					// Not found
					return false;
				}
			}

			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Two null lists count as the same size; exactly one null list does not.
	 */
	private boolean sameSize(List<DiscoveryDevice> aList, List<DiscoveryDevice> bList)
	{
		if (aList == null && bList == null)
		{
			return true;
		}
		else if (aList == null && bList != null)
		{
			return false;
		}
		else if (aList != null && bList == null)
		{
			return false;
		}
		else
		{
			return aList.size() == bList.size();
		}
	}


	private boolean sameProtocolNr(Integer aNr, Integer bNr)
	{
		if (aNr == null && bNr == null)
		{
			return true;
		}
		else if (aNr == null && bNr != null)
		{
			return false;
		}
		else if (aNr != null && bNr == null)
		{
			return false;
		}
		else
		{
			return aNr.equals(bNr);
		}
	}


	@Override
	public DataMessage toPayload()
	{
		DataMessage msg = new DataMessage();

		msg.setDataIdentifier("discovery");

		Map<String, Object> common = new HashMap<>();

		if (getProtocolNr() != null)
		{
			common.put("protocol.nr", getProtocolNr());
		}


		Map<String, Object> devices = new HashMap<>();
		for (DiscoveryDevice device : getDevices())
		{
			devices.put(device.getDeviceId(), device.toMap());
		}


		Map<String, Object> data = new HashMap<>();
		data.put("common", common);
		data.put("devices", devices);

		msg.setData(data);

		return msg;
	}


	@Override
	public boolean equals(Object o)
	{
		boolean retval = this == o;

		if (!retval && o != null)
		{
			retval = Discovery.class == o.getClass();

			if (retval)
			{
				Discovery that = (Discovery) o;

				retval = ObjectHelper.equal(protocolNr, that.protocolNr) && ObjectHelper.equal(devices, that.devices);
			}
		}

		return retval;
	}


	@Override
	public int hashCode()
	{
		return ObjectHelper.hash(protocolNr, devices);
	}


	public List<DiscoveryDevice> getDevices()
	{
		return devices;
	}


	public Integer getProtocolNr()
	{
		return protocolNr;
	}


	public boolean isSameAs(Object o)
	{
		if (o instanceof Discovery)
		{
			Discovery other = (Discovery) o;
			// Check protocol nr
			if (!sameProtocolNr(getProtocolNr(), other.getProtocolNr()))
			{
				return false;
			}

			// Check devices
			if (!devicesMatch(getDevices(), other.getDevices()))
			{
				return false;
			}

			// Matches
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Counts as unset when no protocol number is known and there are no devices.
	 */
	public boolean isUnset()
	{
		return getProtocolNr() == null && (getDevices() == null || getDevices().size() == 0);
	}


	public void applyPayload(DataMessage msg)
	{
		Map<String, Object> data = msg.getData();

		Map<String, Object> common = (Map<String, Object>) data.get("common");
		if (common != null)
		{
			// protocolNr keeps its old value when the message has no "common" section.
			protocolNr = (Integer) common.get("protocol.nr");
		}

		// Creates a new list instead of clearing the old one, so a list taken earlier from
		// getDevices keeps its old contents.
		devices = new CopyOnWriteArrayList<>();

		Map<String, Object> newDevices = (Map<String, Object>) data.get("devices");
		if (newDevices != null)
		{
			for (String deviceId : newDevices.keySet())
			{
				Map<String, Object> deviceData = (Map<String, Object>) newDevices.get(deviceId);

				devices.add(new DiscoveryDevice(deviceId, deviceData));
			}
		}
	}


	public void setProtocolNr(Integer protocolNr)
	{
		this.protocolNr = protocolNr;
	}


	/**
	 * Copies each device into a new DiscoveryDevice, so the two lists share no device objects.
	 */
	public Discovery(Discovery other)
	{
		setProtocolNr(other.getProtocolNr());

		devices = new CopyOnWriteArrayList<>();
		for (DiscoveryDevice device : other.getDevices())
		{
			devices.add(new DiscoveryDevice(device));
		}
	}


	public Discovery()
	{
	}
}
