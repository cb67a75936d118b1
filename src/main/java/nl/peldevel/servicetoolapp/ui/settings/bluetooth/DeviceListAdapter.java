/*
 * Feeds a ListView with two kinds of rows: selectable entries that carry a ConnectionType and an
 * optional DeviceEntry, and section headers that can't be selected. setItems replaces the whole
 * list on the main thread and then refreshes the view. getView picks a layout from each item's
 * getViewType, and isEnabled uses isSelectable so that taps on headers are ignored.
 */
package nl.peldevel.servicetoolapp.ui.settings.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.util.ObjectHelper;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp_android_peldevel.R;

class DeviceListAdapter extends ArrayAdapter<DeviceListAdapter.DeviceListItem> {

	private Set<DeviceListItem> uniqueItems = new HashSet<>();

	/**
	 * Read by getCount, getItem, getView and isEnabled. It is only ever replaced as a whole by
	 * setItems.
	 */
	private List<DeviceListItem> items = new CopyOnWriteArrayList<>();

	private void refresh() {
		this.notifyDataSetChanged();
	}

	public DeviceListAdapter(Context context) {
		super(context, 0);
	}

	static class DeviceListItem {
		private String txt;
		private ConnectionType device;

		public DeviceListItem(String txt, ConnectionType device) {
			this.txt = txt;
			this.device = device;
		}

		public int getViewType() {
			return 0;
		}

		public boolean isSelectable() {
			return true;
		}

		public ConnectionType getType() {
			return device;
		}

		/**
		 * Returns the DeviceEntry stored by setDevice, or null if setDevice was never called.
		 */
		public DeviceEntry getDevice() {
			return name;
		}

		public String getName() {
			return txt;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DeviceListItem that = (DeviceListItem) o;
			// Equality covers the label, the type and the attached DeviceEntry. Two items that
			// differ only in DeviceEntry are therefore unequal, and hashCode uses the same three
			// fields so the two stay consistent.
			return ObjectHelper.equal(txt, that.txt) &&
					device == that.device &&
					ObjectHelper.equal(name, that.name);
		}

		private DeviceEntry name;

		public void setDevice(DeviceEntry device) {
			this.name = device;
		}

		@Override
		public int hashCode() {

			return ObjectHelper.hash(txt, device, name);
		}
	}

	static class SectionHeaderItem extends DeviceListItem {

		public SectionHeaderItem(String txt) {
			// Headers have no connection of their own, so they are given NONE.
			super(txt, ConnectionType.NONE);
		}

		@Override
		public int getViewType() {
			return 1;
		}

		@Override
		public boolean isSelectable() {
			return false;
		}
	}

	public void setItems(List<DeviceListItem> items) {
		// Posting to the main looper lets setItems be called from any thread while the list is
		// swapped and notifyDataSetChanged runs on the UI thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(() -> {
			// The caller's list object is kept as it is, not copied, and getView reads it from
			// then on.
			this.items = items;
			refresh();
		});

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DeviceListItem getItem(int i) {
		return items.get(i);
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		DeviceListItem device = items.get(i);
		Context context = viewGroup.getContext();
		// View type 0 uses the item layout. Any other value, such as the 1 that headers return,
		// uses the section layout.
		if (device.getViewType() == 0) {
			view = LayoutInflater.from(context).inflate(R.layout.device_list_item, viewGroup, false);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.device_list_section, viewGroup, false);
		}
		TextView txt = view.findViewById(R.id.text);
		txt.setText(device.getName());

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returns false for SectionHeaderItem rows, so the ListView does not treat them as
		// clickable.
		return items.get(position).isSelectable();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
