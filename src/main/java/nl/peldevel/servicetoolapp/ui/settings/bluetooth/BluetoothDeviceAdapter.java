/*
 * Keeps the list of BLE devices found while scanning, in the order they were first seen, and feeds
 * them to a ListView. addDevice checks each device against a hash set and adds only the first
 * sighting to an ordered copy-on-write list, then notifies the view. getCount, getItem and getView
 * read that list instead of the ArrayAdapter's own storage. clear empties both collections
 * together so the next scan starts fresh.
 */
package nl.peldevel.servicetoolapp.ui.settings.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.ObjectHelper;
import nl.peldevel.servicetoolapp_android_peldevel.R;

class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDeviceAdapter.BluetoothDeviceItem> {

	/**
	 * Holds the same items as devices so that addDevice can reject a repeat quickly. The two
	 * collections must always be changed together.
	 */
	private Set<BluetoothDeviceItem> seenDevices = new HashSet<>();

	/**
	 * The only list the adapter reads from. The ArrayAdapter's internal list stays empty, because
	 * the constructor passes none.
	 */
	private List<BluetoothDeviceItem> devices = new CopyOnWriteArrayList<>();

	public BluetoothDeviceAdapter(Context context) {
		// Passes resource 0 because getView inflates its own row layout.
		super(context, 0);
	}

	// Bluetooth
	//-----------------------------------------------------------------------------------------------

	public void addDevice(BluetoothDeviceAdapter.BluetoothDeviceItem device) {
		// Set.add returns false for a device already listed. A device seen again in later scan
		// batches therefore leaves both the list and the UI unchanged.
		if(seenDevices.add(device)) {
			devices.add(device);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public BluetoothDeviceItem getItem(int i) {
		return devices.get(i);
	}

	@Override
	public void clear() {
		devices.clear();
		seenDevices.clear();

		this.notifyDataSetChanged();
	}

	//-----------------------------------------------------------------------------------------------

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		BluetoothDeviceItem device = devices.get(i);
		// A new row is inflated on every call and the recycled view is ignored.
		view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_bt_list_item, viewGroup, false);

		TextView txt = view.findViewById(R.id.text);
		txt.setText(device.getName());

		return view;
	}

	/**
	 * Equality and hash use only the device, never the advertised name, so two devices with the
	 * same name are both listed.
	 */
	static class BluetoothDeviceItem
	{
		public BluetoothDeviceItem(String name, BluetoothDevice device)
		{
			this.name = name;
			this.device = device;
		}

		public BluetoothDevice getDevice() {
			return device;
		}

		private String name;
		private BluetoothDevice device;

		public String getName() {
			// Devices that advertise no name are shown with a translated fallback text.
			return name != null ? name : MainApplication.getInstance().getLanguageManager().getText("1638");
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			BluetoothDeviceItem that = (BluetoothDeviceItem) o;
			return ObjectHelper.equal(device, that.device);
		}

		@Override
		public int hashCode() {

			return ObjectHelper.hash(device);
		}
	}
}
