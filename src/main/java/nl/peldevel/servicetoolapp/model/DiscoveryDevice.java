/*
 * Immutable record of one discovered device. It is built from a message map, from explicit values
 * or from another instance. Number inputs are narrowed to Long or Integer, so map values of
 * different numeric types still compare equal. Comparison has three levels: matchesFields checks
 * boiler code, manufacturer, parameter, dF and dU; isSameDevice adds serial number and OBD
 * version; equals adds the device id. The name is never compared. toMap writes the keys the map
 * constructor reads; the device id is not written because it is the key in the parent map.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryDevice
{
	private final String deviceId;
	private final Long boilerCode;
	private final Integer manufacturerNr;
	private final Long parameterNr;
	private final Integer dfNumber;
	private final Integer duNumber;
	private final Long serialNumber;
	private final String name;
	private final String obdVersion;


	/**
	 * Null-safe equality: two nulls are equal, and a single null is never equal to a value.
	 */
	private boolean valuesEqual(Object a, Object b)
	{
		if (a == null && b == null)
		{
			return true;
		}
		else if (a == null && b != null)
		{
			return false;
		}
		else if (a != null && b == null)
		{
			return false;
		}
		else
		{
			return a.equals(b);
		}
	}


	public Long getBoilerCode()
	{
		return boilerCode;
	}


	public Map<String, Object> toMap()
	{
		// Keys match those read by the map constructor, so a device rebuilt from this map with the
		// same id has equal fields.
		Map<String, Object> retval = new HashMap<>();
		retval.put("boilercode", getBoilerCode());
		retval.put("manufacturer.nr", getManufacturerNr());
		retval.put("parameter.nr", getParameterNr());
		retval.put("dF", getDfNumber());
		retval.put("dU", getDuNumber());
		retval.put("serial.number", getSerialNumber());
		retval.put("name", getName());
		retval.put("device.obd.version", getObdVersion());
		return retval;
	}


	public String getDeviceId()
	{
		return deviceId;
	}


	public Integer getDfNumber()
	{
		return dfNumber;
	}


	public Integer getDuNumber()
	{
		return duNumber;
	}


	@Override
	public boolean equals(Object o)
	{
		if (!isSameDevice(o))
		{
			return false;
		}
		else
		{
			DiscoveryDevice that = (DiscoveryDevice) o;
			return valuesEqual(getDeviceId(), that.getDeviceId());
		}
	}


	public Integer getManufacturerNr()
	{
		return manufacturerNr;
	}


	public String getName()
	{
		return name;
	}


	public String getObdVersion()
	{
		return obdVersion;
	}


	@Override
	public int hashCode()
	{
		// Uses only the device id, which agrees with equals because equal devices always share an
		// id.
		return getDeviceId().hashCode();
	}


	public Long getParameterNr()
	{
		return parameterNr;
	}


	public Long getSerialNumber()
	{
		return serialNumber;
	}


	/**
	 * Identifies the same physical unit without regard to its device id, which is the check
	 * Discovery.isSameAs relies on.
	 */
	public boolean isSameDevice(Object o)
	{
		if (!matchesFields(o))
		{
			return false;
		}
		else
		{
			DiscoveryDevice that = (DiscoveryDevice) o;
			return valuesEqual(getSerialNumber(), that.getSerialNumber()) && valuesEqual(getObdVersion(), that.getObdVersion());
		}
	}


	public boolean matchesFields(Object o)
	{
		if (!(o instanceof DiscoveryDevice))
		{
			return false;
		}
		else
		{
			DiscoveryDevice that = (DiscoveryDevice) o;
			return valuesEqual(getBoilerCode(), that.getBoilerCode()) && valuesEqual(getManufacturerNr(), that.getManufacturerNr()) && valuesEqual(getParameterNr(), that.getParameterNr()) && valuesEqual(getDfNumber(), that.getDfNumber()) && valuesEqual(getDuNumber(), that.getDuNumber());
		}
	}


	@Override
	public String toString()
	{
		return "DiscoveryDevice{m_deviceId='" + deviceId + '\'' + ", m_boilerCode=" + boilerCode + ", m_manufacturerNumber=" + manufacturerNr + ", m_parameterNumber=" + parameterNr + ", m_dfNumber=" + dfNumber + ", m_duNumber=" + duNumber + ", m_serialNumber=" + serialNumber + ", m_name='" + name + '\'' + ", m_obdVersion='" + obdVersion + '\'' + '}';
	}


	public DiscoveryDevice(DiscoveryDevice other)
	{
		this(other.getDeviceId(), other.getBoilerCode(), other.getManufacturerNr(), other.getParameterNr(), other.getDfNumber(), other.getDuNumber(), other.getSerialNumber(), other.getName(), other.getObdVersion());
	}


	public DiscoveryDevice(String deviceId, Map<String, Object> data)
	{
		// A missing key gives a null field; each value must be a Number or a String as cast.
		this(deviceId, (Number) data.get("boilercode"),
				(Number) data.get("manufacturer.nr"),
				(Number) data.get("parameter.nr"),
				(Number) data.get("dF"),
				(Number) data.get("dU"),
				(Number) data.get("serial.number"),
				(String) data.get("name"),
				(String) data.get("device.obd.version"));
	}


	public DiscoveryDevice(String deviceId, Number boilerCode, Number manufacturerNr, Number parameterNr, Number dfNumber, Number duNumber, Number serialNumber, String name, String obdVersion)
	{
		this.deviceId = deviceId;
		// A Number of any type is narrowed here, so manufacturer 12 given as a Long becomes
		// Integer 12 and equals a device built with Integer 12. Fractions are truncated, so 3.7
		// becomes 3.
		this.boilerCode = (boilerCode != null ? boilerCode.longValue() : null);
		this.manufacturerNr = (manufacturerNr != null ? manufacturerNr.intValue() : null);
		this.parameterNr = (parameterNr != null ? parameterNr.longValue() : null);
		this.dfNumber = (dfNumber != null ? dfNumber.intValue() : null);
		this.duNumber = (duNumber != null ? duNumber.intValue() : null);
		this.serialNumber = (serialNumber != null ? serialNumber.longValue() : null);
		this.name = name;
		this.obdVersion = obdVersion;
	}
}
