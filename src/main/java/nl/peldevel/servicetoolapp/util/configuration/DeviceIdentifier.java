package nl.peldevel.servicetoolapp.util.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;

public class DeviceIdentifier
{
	/**
	 * Get the correct {@link DeviceInformation} for a {@link DiscoveryDevice}
	 * @param protocolNumber the protocol number
	 * @param discoveryDevice the discovery device
	 * @param devicesConfiguration all {@link DeviceInformation}
	 * @return the correct {@link DeviceInformation} for the given {@link DiscoveryDevice}
	 */
	public DeviceInformation getDeviceInformation(final Integer protocolNumber, final DiscoveryDevice discoveryDevice, final Map<String, Object> devicesConfiguration)
	{
		/*
		 * Use the following steps:
		 * 1.	Use protocol number,
		 * 2.	Use manufacturer_number and boiler_code,
		 * 3.	Use dU, PN and dF, use 'x' for PN and dF when not matched
		 * 4.	Use dU 'x', PN and dF, use 'x' for PN and dF when not matched
		 * When nothing matches, default information for an unknown device is returned.
		 */

		final List<DeviceInformation> deviceMetaData = new ArrayList<>();

		// Ties are resolved with get(0), so the map's iteration order decides which of several
		// matches wins.
		for (final String key : devicesConfiguration.keySet())
		{
			deviceMetaData.add((DeviceInformation) devicesConfiguration.get(key));
		}

		List<DeviceInformation> deviceFilter;

		// 1. Use protocol number,
		deviceFilter = getDevicesWithDeviceParam(DeviceParam.PROTOCOL, protocolNumber, deviceMetaData);

		// 2. Use manufacturer_number and boiler_code,
		final List<DeviceInformation> filteredList = getDevicesWithDeviceParam(
			DeviceParam.MANUFACTURER_NUMBER, discoveryDevice.getManufacturerNumber(), deviceFilter);
		// The discovery device's manufacturer number, boiler code, dU and dF must be non-null
		// because they are the receivers of equals(). The stored values must also have the same
		// boxed type to match.
		deviceFilter = getDevicesWithDeviceParam(DeviceParam.BOILERCODE,
			discoveryDevice.getBoilerCode(), filteredList);

		// 3. Use dU, PN and dF
		List<DeviceInformation> filteredListOnDu = getDevicesWithDeviceParam(DeviceParam.DU,
			discoveryDevice.getDuNumber().toString(), deviceFilter);

		// 3.1 First filter on PN, on exact match
		List<DeviceInformation> filteredListOnDuAndPn = getDevicesWithDeviceParam(
			DeviceParam.PARAMETER_NUMBER, discoveryDevice.getParameterNumber(),
			filteredListOnDu);

		// 3.2 Then on dF, on exact match
		List<DeviceInformation> filteredListOnDuPnDf = getDevicesWithDfOrNoDf(
			discoveryDevice.getDfNumber().toString(), filteredListOnDuAndPn);

		// Entries without a parameter number are tried only when the exact parameter-number pass
		// leaves nothing after dF filtering.
		if (filteredListOnDuPnDf.isEmpty())
		{
			// 3.3 In case of no Pn match, search on devices without a Pn
			filteredListOnDuAndPn = getDevicesWithNoDeviceParam(DeviceParam.PARAMETER_NUMBER,
				filteredListOnDu);

			// 3.4 Then on dF, on exact match
			filteredListOnDuPnDf = getDevicesWithDfOrNoDf(
				discoveryDevice.getDfNumber().toString(), filteredListOnDuAndPn);
		}

		// An exact dU match always wins over a wildcard "x" dU entry.
		if (!filteredListOnDuPnDf.isEmpty())
		{
			return filteredListOnDuPnDf.get(0);
		}

		// 4. Use dU 'x', PN and dF
		// 4.1 First filter on dU
		filteredListOnDu = getDevicesWithDeviceParam(DeviceParam.DU, "x", deviceFilter);
		// Second pass uses the same order as step 3, but only over entries whose dU is the
		// wildcard "x".
		filteredListOnDuAndPn = getDevicesWithDeviceParam(DeviceParam.PARAMETER_NUMBER,
			discoveryDevice.getParameterNumber(), filteredListOnDu);
		List<DeviceInformation> filteredListOnPnDf = getDevicesWithDfOrNoDf(
			discoveryDevice.getDfNumber().toString(), filteredListOnDuAndPn);

		if (filteredListOnPnDf.isEmpty())
		{
			// 4.2 In case of no Pn match, search on devices without a Pn
			filteredListOnDuAndPn = getDevicesWithNoDeviceParam(DeviceParam.PARAMETER_NUMBER,
				filteredListOnDu);

			// 4.3 Then on dF, on exact match
			filteredListOnPnDf = getDevicesWithDfOrNoDf(discoveryDevice.getDfNumber().toString(),
				filteredListOnDuAndPn);
		}

		if (!filteredListOnPnDf.isEmpty())
		{
			return filteredListOnPnDf.get(0);
		}

		//Return default information for an unknown device
		final DeviceInformation deviceInformation = new DeviceInformation();
		// A fresh placeholder is built per call, so callers may modify it without affecting other
		// lookups.
		deviceInformation.setDeviceName("1638");
		deviceInformation.setDeviceNameInLanguage(true);
		deviceInformation.setDeviceImageName("BoilerImages/unknownDevice.png");

		return deviceInformation;
	}

	/**
	 * Filters on DeviceParam.DF, useful when checking both a filename without and with "x"
	 * @param value the filter
	 * @param deviceFilter the list of devices
	 * @return List of devices contained within parameter
	 */
	private List<DeviceInformation> getDevicesWithDfOrNoDf(String value, List<DeviceInformation> deviceFilter) {

		// If there is a match without 'x', use it. Otherwise, use results with the 'x' character.
		List<DeviceInformation> filteredList = getDevicesWithDeviceParam(DeviceParam.DF, value, deviceFilter);
		// An exact dF match is preferred; "x" entries are used only when none exists. Entries with
		// a null dF match neither.
		if( filteredList.isEmpty() ) {
			filteredList = getDevicesWithDeviceParam(DeviceParam.DF, "x", deviceFilter);
		}

		return filteredList;
	}


	/**
	 * Filter the devices on a specific parameter
	 * @param deviceParam the specific parameter
	 * @param value the filter
	 * @param deviceFilter the list of devices
	 * @return List of devices contained within parameter
	 */
	private List<DeviceInformation> getDevicesWithDeviceParam(final DeviceParam deviceParam,
		final Object value, final List<DeviceInformation> deviceFilter)
	{
		final List<DeviceInformation> filteredList = new ArrayList<>();

		for (final DeviceInformation deviceInformation : deviceFilter)
		{
			switch (deviceParam)
			{
				case PROTOCOL:
					if (value.equals(deviceInformation.getProtocolNumber()))
					{
						filteredList.add(deviceInformation);
					}
					break;

				case MANUFACTURER_NUMBER:
					if (value.equals(deviceInformation.getManufacturerNumber()))
					{
						filteredList.add(deviceInformation);
					}
					break;

				case BOILERCODE:
					if (value.equals(deviceInformation.getBoilerCode()))
					{
						filteredList.add(deviceInformation);
					}
					break;

				case DU:
					if (value.equals(deviceInformation.getdU()))
					{
						filteredList.add(deviceInformation);
					}
					break;

				case PARAMETER_NUMBER:
				    // A null parameter number matches nothing here, so such devices reach only the
				    // no-parameter-number fallback.
				    if ( (value != null) && (value.equals(deviceInformation.getParameterNumber())) )
				    {
				        filteredList.add(deviceInformation);
				    }
				    break;

				case DF:
					if (value.equals(deviceInformation.getdF()))
					{
						filteredList.add(deviceInformation);
					}
					break;

				default:
					break;
			}
		}

		return filteredList;
	}

	/**
	 * For the given list of DeviceParam and device infomation; returns list of that where the parameter is missing
	 * (for the parameter number: missing or -1)
	 * @param deviceParam to search for
	 * @param deviceFilter list of devices
	 * @return list of devices with the search parameter missing
	 */
	private List<DeviceInformation> getDevicesWithNoDeviceParam(final DeviceParam deviceParam,
																final List<DeviceInformation> deviceFilter)
	{
		final List<DeviceInformation> filteredList = new ArrayList<>();

		for (final DeviceInformation deviceInformation : deviceFilter)
		{
			switch (deviceParam)
			{
				case PROTOCOL:
					if (deviceInformation.getProtocolNumber() == null)
					{
						filteredList.add(deviceInformation);
					}
					break;

				case MANUFACTURER_NUMBER:
					if (deviceInformation.getManufacturerNumber() == null)
					{
						filteredList.add(deviceInformation);
					}
					break;

				case BOILERCODE:
					if (deviceInformation.getBoilerCode() == null)
					{
						filteredList.add(deviceInformation);
					}
					break;

				case DU:
					if (deviceInformation.getdU() == null)
					{
						filteredList.add(deviceInformation);
					}
					break;

				case PARAMETER_NUMBER:
					// Null and -1 are treated alike, matching the "x" identifier rule in
					// ConfigurationProvider.
					if( deviceInformation.getParameterNumber() == null )
					{
						filteredList.add(deviceInformation);
					} else
					if( deviceInformation.getParameterNumber() == -1 )
					{
						filteredList.add(deviceInformation);
					}
					break;

				case DF:
					if (deviceInformation.getdF() == null)
					{
						filteredList.add(deviceInformation);
					}
					break;

				default:
					break;
			}
		}

		return filteredList;
	}

	/**
	 * A selection of device parameters
	 */
	enum DeviceParam
	{
		PROTOCOL, MANUFACTURER_NUMBER, BOILERCODE, PARAMETER_NUMBER, DU, DF
	}
}
