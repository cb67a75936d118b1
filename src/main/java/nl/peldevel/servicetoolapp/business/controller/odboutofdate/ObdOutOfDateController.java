/*
 * Decides whether the OBD configuration version is older than the OBD version reported by the
 * selected device, and notifies ObdOutOfDateListener instances when it is. A check starts when a
 * device is selected, but only once a VersionInfoProvider is set. It also starts when the provider
 * is set while a device is already selected. Version info is requested only if the device reports
 * an OBD version. The asynchronous gotVersionInfo callback parses both dotted strings and compares
 * them. It sets the out-of-date flag, resets the shown flag and notifies listeners when the
 * configuration is older.
 */
package nl.peldevel.servicetoolapp.business.controller.odboutofdate;

import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.controller.device.DeviceSelectedListener;
import nl.peldevel.servicetoolapp.business.controller.device.SelectedDeviceController;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.protocol.VersionInfoProvider;

public class ObdOutOfDateController implements DeviceSelectedListener, VersionInfoProvider.VersionInfoCallback
{
	private final List<ObdOutOfDateListener> m_obdOutOfDateListeners;

	private final SelectedDeviceController m_selectedDeviceController;

	private boolean m_obdIsOutOfDate;
	private boolean m_obdOutOfDateHasBeenShown;

	private VersionInfoProvider m_versionInfoProvider;

	public ObdOutOfDateController(SelectedDeviceController selectedDeviceController)
	{
		m_obdOutOfDateListeners = new CopyOnWriteArrayList<ObdOutOfDateListener>();

		m_obdIsOutOfDate = false;
		m_obdOutOfDateHasBeenShown = false;

		m_selectedDeviceController = selectedDeviceController;
	}

	@Override
	public void deviceSelected(int connectCount, DiscoveryDevice discoveryDevice)
	{
		// Selections made before a provider exists are not lost: setObdVersionProvider checks the
		// then-selected device itself.
		if ( m_versionInfoProvider != null )
		{
			checkForOutOfDateObd(discoveryDevice);
		}
	}

	public void setObdVersionProvider( VersionInfoProvider versionInfoProvider )
	{
		m_versionInfoProvider = versionInfoProvider;

		// This covers a device that was selected before the provider arrived.
		DiscoveryDevice discoveryDevice = m_selectedDeviceController.getSelectedDevice();
		if (discoveryDevice != null)
		{
			checkForOutOfDateObd(discoveryDevice);
		}
	}

	private void checkForOutOfDateObd(DiscoveryDevice discoveryDevice)
	{
		// Without a device OBD version there is nothing to compare, so the flag is cleared and no
		// request is made.
		if(discoveryDevice.getObdVersion() != null)
		{
			m_versionInfoProvider.requestVersionInfo( this );
		}
		else
		{
			m_obdIsOutOfDate = false;
		}
	}

	public void obdOutOfDateHasBeenShown()
	{
		m_obdOutOfDateHasBeenShown = true;
	}

	public boolean isObdConfigurationOutOfDate()
	{
		return m_obdIsOutOfDate;
	}

	public boolean hasObdOutOfDateBeenShown()
	{
		return m_obdOutOfDateHasBeenShown;
	}

	public void setObdOutOfDateListener(ObdOutOfDateListener obdOutOfDateListener)
	{
		m_obdOutOfDateListeners.add(obdOutOfDateListener);
	}

	public void removeObdOutOfDateListener(ObdOutOfDateListener obdOutOfDateListener)
	{
		m_obdOutOfDateListeners.remove(obdOutOfDateListener);
	}

	@Override
	public void gotVersionInfo(String protocol, String configuration)
	{
		// The device selected at callback time is used, not the one that triggered the request.
		DiscoveryDevice discoveryDevice = m_selectedDeviceController.getSelectedDevice();
		if (discoveryDevice != null )
		{
			Pair<Integer, Integer> deviceVersionNumbers = getVersionNumbersFromString(discoveryDevice.getObdVersion());
			// Only the protocol string is compared against the device version.
			Pair<Integer, Integer> configVersionNumbers = getVersionNumbersFromString(protocol);

			if (checkConfigurationVersionWithDeviceVersion(configVersionNumbers, deviceVersionNumbers))
			{
				m_obdIsOutOfDate = true;
				// A fresh detection resets the shown flag, so the UI presents the new result even
				// if an earlier one was already shown.
				m_obdOutOfDateHasBeenShown = false;
				for (ObdOutOfDateListener obdOutOfDateListener : m_obdOutOfDateListeners)
				{
					obdOutOfDateListener.obdConfigurationIsOutOfDate();
				}
			}
			else
			{
				m_obdIsOutOfDate = false;
			}
		}
		else
		{
			m_obdIsOutOfDate = false;
		}
	}

	private Pair<Integer, Integer> getVersionNumbersFromString(String versionString)
	{
		// The split is on a literal dot: "3.12" gives (3, 12), while any string without exactly
		// one dot, such as "3" or "3.1.2", falls back to (1, 1); non-numeric parts make
		// Integer.parseInt throw NumberFormatException.
		String[] cellArray = versionString.split("\\.");
		if( cellArray.length == 2)
		{
			return new Pair<>(Integer.parseInt(cellArray[0]), Integer.parseInt(cellArray[1]));
		}
		else
		{
			return new Pair<>(1,1);
		}
	}


	private boolean checkConfigurationVersionWithDeviceVersion(Pair<Integer, Integer> configurationVersionNumber,
															   Pair<Integer, Integer> obdVersionNumber)
	{
		// The check is true when the configuration is strictly older: config (2, 5) against device
		// (2, 7) is true, (3, 0) against (2, 9) is false, and equal versions are false. The majors
		// are compared with intValue because == on Integer objects compares references.
		return configurationVersionNumber.first < obdVersionNumber.first
				|| (configurationVersionNumber.first.intValue() == obdVersionNumber.first.intValue()
				&& configurationVersionNumber.second < obdVersionNumber.second);
	}
}
