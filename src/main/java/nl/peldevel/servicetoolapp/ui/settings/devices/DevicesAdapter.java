/*
 * Backs a device list that mixes selectable entries with section headers. setDeviceItems swaps in
 * a whole new list on the main looper, while count, item, enabled and view lookups read the
 * current list directly. Entries report type 0 and are enabled; DeviceSection headers report type
 * 1, are disabled and inflate a section layout. The superclass gets no layout resource because
 * every accessor is overridden to use m_deviceItems instead of ArrayAdapter's own storage.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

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

import nl.peldevel.servicetoolapp.util.Objects;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp_android.R;

class DevicesAdapter extends ArrayAdapter<DevicesAdapter.DeviceItem>
{
    private Set<DeviceItem> m_deviceItemSet = new HashSet<>();
    /**
     * Starts empty, so the list shows no rows until the posted setDeviceItems runnable has run.
     */
    private List<DeviceItem> m_deviceItems = new CopyOnWriteArrayList<>();

    public DevicesAdapter(Context context)
    {
        // Resource 0 is never used for inflation, since getView inflates its own layouts.
        super(context, 0);
    }

    /**
     * Stores the caller's list reference as it is. The list and its change notification are posted
     * to the main looper together, so this may be called from any thread.
     */
    public void setDeviceItems(List<DeviceItem> deviceItems)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            m_deviceItems = deviceItems;
            notifyDataSetChanged();
        });
    }

    @Override
    public boolean isEnabled(int position)
    {
        // ListView asks this before treating a row as clickable, so header rows, which return
        // false, get no clicks.
        return m_deviceItems.get(position).isEnabled();
    }

    @Override
    public int getCount()
    {
        return m_deviceItems.size();
    }

    @Override
    public DeviceItem getItem(int position)
    {
        return m_deviceItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DeviceItem item = m_deviceItems.get(position);
        Context ctx = parent.getContext();
        View view;
        // Type 0 picks the entry layout and anything else the section layout; a DeviceSection
        // returns 1 and so gets device_list_section.
        if( item.getType() == 0 )
        {
            view = LayoutInflater.from(ctx).inflate(R.layout.device_list_item, parent, false);
        }
        else
        {
            view = LayoutInflater.from(ctx).inflate(R.layout.device_list_section, parent, false);
        }

        // Both layouts must hold a TextView with the ble module's text id, or findViewById returns
        // null and setText throws.
        TextView textView = view.findViewById(nl.peldevel.ble.R.id.text);
        textView.setText(item.getLabel());

        return view;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two view types, matching the entry and section layouts.
        return 2;
    }

    /**
     * One list row holding a label and a connection type, plus device information that can be
     * attached after construction.
     */
    static class DeviceItem
    {
        private String m_label;
        private ConnectionType m_connectionType;
        private DeviceInformation m_deviceInformation;

        public DeviceItem(String label, ConnectionType connectionType)
        {
            this.m_label = label;
            this.m_connectionType = connectionType;
        }

        public String getLabel()
        {
            return m_label;
        }

        public ConnectionType getConnectionType()
        {
            return m_connectionType;
        }

        public DeviceInformation getDeviceInformation()
        {
            return m_deviceInformation;
        }

        /**
         * Device information is part of equals and hashCode, so changing it alters the item's hash
         * while the item sits in a hashed collection.
         */
        public void setDeviceInformation(DeviceInformation deviceInformation)
        {
            this.m_deviceInformation = deviceInformation;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj) return true;
            if(obj == null || getClass() != obj.getClass()) return false;
            DeviceItem item = (DeviceItem) obj;
            // Label, connection type and device information must all match; two items with the
            // same label but different information are unequal.
            return Objects.equals(m_label, item.m_label) &&
                    m_connectionType == item.m_connectionType &&
                    Objects.equals(m_deviceInformation, item.m_deviceInformation);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(m_label, m_connectionType, m_deviceInformation);
        }

        /**
         * 0 marks a selectable entry; DeviceSection overrides it with 1.
         */
        public int getType()
        {
            return 0;
        }

        public boolean isEnabled()
        {
            return true;
        }
    }

    /**
     * Header row with connection type NONE that is drawn with the section layout and cannot be
     * selected.
     */
    static class DeviceSection extends DeviceItem
    {
        public DeviceSection(String label)
        {
            super(label, ConnectionType.NONE);
        }

        @Override
        public int getType()
        {
            return 1;
        }

        @Override
        public boolean isEnabled()
        {
            return false;
        }
    }
}
