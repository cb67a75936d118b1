/*
 * Holds scanned Bluetooth devices for a list and ignores repeats. addItem appends only when the
 * hash set accepts the item, so the set and the list hold the same items, with the list keeping
 * insertion order; clear empties both together. Items compare by BluetoothDevice alone, so a
 * device reported again with a new label keeps its first row and label. Each row inflates
 * device_bt_list_item and shows the label, or localized fallback text when the label is null.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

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
import nl.peldevel.servicetoolapp.util.Objects;
import nl.peldevel.servicetoolapp_android.R;

class DevicesBtAdapter extends ArrayAdapter<DevicesBtAdapter.BleDeviceItem>
{
    /**
     * Guards against duplicate rows and must stay in step with m_deviceItems.
     */
    private Set<BleDeviceItem> m_deviceItemSet = new HashSet<>();
    private List<BleDeviceItem> m_deviceItems = new CopyOnWriteArrayList<>();

    static class BleDeviceItem
    {
        private String m_label;
        private BluetoothDevice bleDevice;

        public BleDeviceItem(String label, BluetoothDevice bleDevice)
        {
            this.m_label = label;
            this.bleDevice = bleDevice;
        }

        public String getLabel()
        {
            // A null label shows localized fallback text. equals and hashCode use the device, not
            // the label.
            return m_label == null ? MainApplication.getMainApplication().getLanguageParser().textForId("1638") : m_label;
        }

        public BluetoothDevice getBleDevice()
        {
            return bleDevice;
        }

        /**
         * Compares only the BluetoothDevice, never the label, so two devices with the same label
         * are both listed.
         */
        @Override
        public boolean equals(Object obj)
        {
            if(this == obj) return true;
            if(obj == null || getClass() != obj.getClass()) return false;
            BleDeviceItem item = (BleDeviceItem) obj;
            return Objects.equals(bleDevice, item.bleDevice);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(bleDevice);
        }
    }

    public DevicesBtAdapter(Context context)
    {
        super(context, 0);
    }

    public void addItem(BleDeviceItem item)
    {
        // HashSet.add returns false for an equal item, so a device seen twice is appended once and
        // the second call triggers no refresh.
        if(m_deviceItemSet.add(item))
        {
            m_deviceItems.add(item);
            notifyDataSetChanged();
        }
    }

    @Override
    public void clear()
    {
        // Both are cleared together; a device left in the set alone could never be added to the
        // list again.
        m_deviceItems.clear();
        m_deviceItemSet.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return m_deviceItems.size();
    }

    @Override
    public BleDeviceItem getItem(int position)
    {
        return m_deviceItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BleDeviceItem item = m_deviceItems.get(position);
        Context ctx = parent.getContext();
        // A new row view is inflated on every call, with no reuse of convertView.
        View view = LayoutInflater.from(ctx).inflate(R.layout.device_bt_list_item, parent, false);

        // The row layout must contain a TextView with the ble module's text id, or setText throws
        // on null.
        TextView textView = view.findViewById(nl.peldevel.ble.R.id.text);
        textView.setText(item.getLabel());

        return view;
    }
}
