/*
 * Shows a dialog that lists selectable devices: one radio entry, then demo devices, then offline
 * devices, each group under a section header. On view creation it registers itself as the devices
 * configuration listener and asks the configuration provider to push an update, which arrives in
 * newDevicesConfiguration and fills the adapter; the listener is cleared again in onDestroyView.
 * Clicks branch on the item's connection type: radio or Bluetooth entries lead to a connection
 * type dialog, Bluetooth checks or Wi-Fi mode, while demo and offline items switch the application
 * mode on a background thread. Permission and activity results rerun the Bluetooth checks and, if
 * they pass, show the Bluetooth device picker or the location services dialog.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.ui.settings.LocationServicesMissingDialog;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.DevicesConfigurationListener;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

import timber.log.Timber;

public class SelectDeviceFragment
        extends DialogFragment
        implements DevicesConfigurationListener, AdapterView.OnItemClickListener
{
    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private Activity m_activity;

    private ListView m_listView;
    private TextView m_titleText;
    private LinearLayout m_colorBar;

    private DevicesAdapter m_devicesAdapter;

    @Override
    public View onCreateView(LayoutInflater a_inflater, ViewGroup a_container, Bundle savedInstanceState)
    {
        View view = a_inflater.inflate(R.layout.fragment_select_device, a_container);

        // When the fragment is not attached, the bare view is returned with no fields set, no
        // adapter and no configuration listener registered.
        if (!isAdded()) return view;

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // Removing the window title leaves the layout's own titleText as the only visible heading.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
        m_activity = getActivity();

        m_titleText = (TextView) view.findViewById(R.id.titleText);

        m_colorBar = (LinearLayout) view.findViewById(R.id.colorBar);

        m_listView = (ListView) view.findViewById(R.id.devicesList);

        m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));

        m_titleText.setText(m_languageParser.textForId("1987"));

        // The adapter gets the application context rather than the activity, so it does not hold
        // the activity itself.
        m_devicesAdapter = new DevicesAdapter(m_activity.getApplicationContext());

        m_listView.setAdapter(m_devicesAdapter);
        m_listView.setOnItemClickListener(this);

        m_listView.setSelector(R.drawable.selector);

        // The listener is registered before the update is requested, so the pushed configuration
        // is delivered to this fragment's newDevicesConfiguration.
        MainApplication.getMainApplication().getConfigurationProvider().setDevicesConfigurationListener(this);
        MainApplication.getMainApplication().getConfigurationProvider().sendDevicesConfigurationUpdate();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the listener stops configuration updates from reaching newDevicesConfiguration,
        // which uses the adapter and language parser, after the view is gone.
        MainApplication.getMainApplication().getConfigurationProvider().setDevicesConfigurationListener(null);
        super.onDestroyView();
    }

    @Override
    public void newDevicesConfiguration(Map<String, Object> a_configuration)
    {
        // The map is scanned twice, once per group, so a device with non-empty simulated data and
        // offline mode "true" is listed under both sections. Every entry must be a
        // DeviceInformation whose properties hold "simulated.data" as a String and also hold
        // "offline.mode".
        List<DevicesAdapter.DeviceItem> demoDevices = new ArrayList<>();
        List<DevicesAdapter.DeviceItem> offlineDevices = new ArrayList<>();

        //get demo devices
        for (String key : a_configuration.keySet())
        {
            DeviceInformation deviceConfiguration = (DeviceInformation) a_configuration.get(key);
            if (((String) deviceConfiguration.getProperties().get("simulated.data")).length() > 0)
            {
                DevicesAdapter.DeviceItem item = new DevicesAdapter.DeviceItem(deviceConfiguration.getDeviceName(), ConnectionType.DEMO);
                item.setDeviceInformation(deviceConfiguration);
                demoDevices.add(item);
            }

        }

        //get offline devices
        for (String key : a_configuration.keySet())
        {
            DeviceInformation deviceConfiguration = (DeviceInformation) a_configuration.get(key);
            // Offline mode is a string flag that must equal "true" exactly, so "TRUE" or "yes"
            // leave the device out of the offline section.
            if (deviceConfiguration.getProperties().get("offline.mode").equals("true"))
            {
                DevicesAdapter.DeviceItem item = new DevicesAdapter.DeviceItem(deviceConfiguration.getDeviceName(), ConnectionType.OFFLINE);
                item.setDeviceInformation(deviceConfiguration);
                offlineDevices.add(item);
            }
        }


        // Rows are built in display order: radio header, the single radio entry, demo header, demo
        // devices, offline header, offline devices. With device A simulated and device B offline
        // the list has 6 rows; with an empty map it still has 3 headers and the radio entry.
        List<DevicesAdapter.DeviceItem> deviceItems = new ArrayList<>();
        //Radio devices
        deviceItems.add(new DevicesAdapter.DeviceSection(m_languageParser.textForId("11520")));
        deviceItems.add(new DevicesAdapter.DeviceItem(m_languageParser.textForId("11519"), ConnectionType.RADIO));
        //Demo devices
        deviceItems.add(new DevicesAdapter.DeviceSection(m_languageParser.textForId("1985")));
        for (DevicesAdapter.DeviceItem demoDevice : demoDevices)
        {
            deviceItems.add(demoDevice);
        }


        //Offline devices
        deviceItems.add(new DevicesAdapter.DeviceSection(m_languageParser.textForId("1986")));
        for (DevicesAdapter.DeviceItem offlineDevice : offlineDevices)
        {
            deviceItems.add(offlineDevice);
        }

        // The adapter receives the complete new list each time an update arrives, so each update
        // rebuilds the whole list.
        m_devicesAdapter.setDeviceItems(deviceItems);
    }

    @SuppressLint("NewApi")
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
    {
        // The click position indexes straight into the list built in newDevicesConfiguration,
        // headers included.
        final DevicesAdapter.DeviceItem deviceItem = m_devicesAdapter.getItem(position);

        switch (deviceItem.getConnectionType())
        {
            case RADIO:
                // Wi-Fi support comes from the branding flag and Bluetooth support from the
                // device's BLE hardware feature. With both available the user picks the connection
                // type in a separate dialog, with one available that path is taken directly, and
                // with neither the error is logged and the dialog closes.
                if (isWifiSupported() && isBluetoothSupported())
                {
                    DialogFragment newFragment = new SelectConnectionTypeFragment();

                    newFragment.setRetainInstance(true);
                    newFragment.show(getActivity().getSupportFragmentManager(), "connection_dialog");
                    dismiss();
                }
                else if (isBluetoothSupported())
                {
                    // Unlike the Wi-Fi branches, this one leaves the dialog open; the permission
                    // and activity result callbacks below carry on once the Bluetooth checks pass.
                    SelectBluetoothDeviceFragment.doBleChecks(getActivity(), true);
                }
                else if (isWifiSupported())
                {
                    MainApplication.getMainApplication().getAppModeController().goToWifiMode();
                    dismiss();
                }
                else
                {
                    Timber.e("Neither Wifi not Bluetooth is supported");
                    dismiss();
                }
                break;

            case WIFI:
                MainApplication.getMainApplication().getAppModeController().goToWifiMode();
                dismiss();
                break;

            case BLUETOOTH:
                SelectBluetoothDeviceFragment.doBleChecks(getActivity(), true);
                break;

            default:
                // Demo, offline and any other types land here; an item without device information
                // does nothing on click. In the inner switch, types other than the listed ones go
                // to Wi-Fi mode.
                DeviceInformation deviceInformation = deviceItem.getDeviceInformation();
                if (deviceInformation != null)
                {
                    switch (deviceItem.getConnectionType())
                    {
                        case DEMO:
                            gotoMode(AppModeController.ApplicationMode.DEMO_MODE, deviceInformation);
                            break;
                        case OFFLINE:
                            gotoMode(AppModeController.ApplicationMode.OFFLINE_MODE, deviceInformation);
                            break;
                        case RADIO:
                            break;
                        case BLUETOOTH:
                            break;
                        default:
                            gotoMode(AppModeController.ApplicationMode.WIFI_MODE, deviceInformation);
                    }
                }
        }
    }

    /**
     * The mode switch runs on a new thread, and the dialog is dismissed right away without waiting
     * for that switch to finish.
     */
    private void gotoMode(final AppModeController.ApplicationMode a_mode, final DeviceInformation a_deviceInformation)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                MainApplication.getMainApplication().getAppModeController().gotoMode(a_mode, a_deviceInformation);
            }
        });
        thread.start();
        dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any request code is handled here; checks are rerun with false, and on success the
        // Bluetooth picker or location dialog is shown with default loading disallowed.
        if(SelectBluetoothDeviceFragment.doBleChecks(getActivity(), false))
        {
            FragmentManager fm = getFragmentManager();
            DialogFragment newFragment = getBluetoothSelectFragment(getActivity(), false);
            newFragment.show(fm, "connection_dialog");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // request code 2: enable Bluetooth request
        if (requestCode == 2 && SelectBluetoothDeviceFragment.doBleChecks(getActivity(), false))
        {
            FragmentManager fm = getFragmentManager();
            DialogFragment newFragment = getBluetoothSelectFragment(getActivity(), false);
            newFragment.show(fm, "connection_dialog");
        }
    }

    /**
     * The same argument bundle goes to whichever dialog is chosen, carrying the flag that tells it
     * whether default Bluetooth preferences may be loaded.
     */
    public static DialogFragment getBluetoothSelectFragment(Activity a_activity, boolean defaultsLoadAllowed)
    {
        DialogFragment fragment;

        Bundle args = new Bundle();
        args.putBoolean("Bluetoothdevice.preferences.load.defaults", defaultsLoadAllowed);

        // When location services are off, LocationServicesMissingDialog is returned in place of
        // the Bluetooth device picker.
        if(locationServicesEnabled(a_activity))
        {
            fragment = new SelectBluetoothDeviceFragment();
            fragment.setArguments(args);
        }
        else
        {
            fragment = new LocationServicesMissingDialog();
            fragment.setArguments(args);
        }


        return fragment;
    }

    public static boolean locationServicesEnabled(Activity a_activity)
    {
        LocationManager lm;

        lm = (LocationManager) a_activity.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled when either the GPS or the network provider is on; both must
        // be off for this to return false.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isWifiSupported()
    {
        // Wi-Fi support depends only on the branding property equalling "true", not on the
        // device's hardware.
        return m_brandingParser.getProperty("wifi.mode.enabled").equals("true");
    }

    private boolean isBluetoothSupported()
    {
        // The Bluetooth LE system feature is queried through the application's package manager,
        // independent of the dialog's activity.
        return MainApplication.getMainApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
