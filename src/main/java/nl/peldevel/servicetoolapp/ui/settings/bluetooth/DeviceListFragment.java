/*
 * Lists the connection choices: one radio entry, demo devices whose simulated.data is non-empty,
 * and devices whose offline.mode is "true" in any letter case. The list is rebuilt each time the
 * configuration provider calls onConfigsChanged. The fragment registers as a listener in
 * onCreateView, asks for a refresh and unregisters in onDestroyView. Clicks are routed by item
 * type: the radio entry goes on to ConnectionTypeFragment or straight to Bluetooth or WiFi,
 * depending on the platform and branding, while demo and offline devices switch mode on a
 * background thread. The static createConnectionDialog chooses between a Bluetooth-settings
 * dialog, a location-missing dialog and the device-selection dialog.
 */
package nl.peldevel.servicetoolapp.ui.settings.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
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

import timber.log.Timber;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.ui.settings.BluetoothSettingsDialog;
import nl.peldevel.servicetoolapp.ui.settings.LocationServicesMissingDialog;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.configuration.ConfigListener;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * A dialog to choose a connection: the radio, a demo device or an offline device.
 */
public class DeviceListFragment extends DialogFragment implements ConfigListener, AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView and null before then.
     */
    private Activity activity;
    /**
     * Set in onCreateView; isWifiModeEnabled reads it, so it only works after the view exists.
     */
    private BrandingConfig appConfig;
    private LanguageManager texts;
    private LinearLayout colorBar;
    private TextView titleText;
    private ListView devicesList;
    /**
     * Created empty in onCreateView; onConfigsChanged replaces its items.
     */
    private DeviceListAdapter deviceAdapter;

    /**
     * Returns false both when the device has no adapter (getDefaultAdapter gives null) and when
     * the adapter is off.
     */
    private static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Bluetooth is checked before location, so with both off the user sees BluetoothSettingsDialog
     * first. Every branch gets the same arguments bundle.
     */
    public static DialogFragment createConnectionDialog(Activity activity, boolean loadDefaults) {
        Bundle siteConfig = new Bundle();
        siteConfig.putBoolean("Bluetoothdevice.preferences.load.defaults", loadDefaults);

        DialogFragment dialog;

        if (!isBluetoothEnabled()) {
            dialog = new BluetoothSettingsDialog();
            dialog.setArguments(siteConfig);
        } else if (!isLocationEnabled(activity)) {
            dialog = new LocationServicesMissingDialog();
            dialog.setArguments(siteConfig);
        } else {
            dialog = new SelectBluetoothDeviceFragment();
            dialog.setArguments(siteConfig);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentViewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_device, parentViewGroup);

        // When the fragment is not attached, the bare view is returned without listeners or the
        // config registration.
        if (!isAdded()) {
            return view;
        }

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // No title is requested here, before the dialog's content view is attached, as
        // Window.requestFeature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        this.texts = MainApplication.getInstance().getLanguageManager();
        this.appConfig = MainApplication.getInstance().getBrandingConfig();
        this.activity = getActivity();

        titleText = view.findViewById(R.id.titleText);
        colorBar = view.findViewById(R.id.colorBar);
        devicesList = view.findViewById(R.id.devicesList);

        // The branding config supplies the secondary color as a hex string for Color.parseColor.
        colorBar.setBackgroundColor(Color.parseColor(appConfig.getHexColor("secondary")));
        titleText.setText(texts.getText("1987"));

        deviceAdapter = new DeviceListAdapter(activity.getApplicationContext());
        devicesList.setAdapter(deviceAdapter);
        devicesList.setOnItemClickListener(this);
        devicesList.setSelector(R.drawable.selector);

        MainApplication.getInstance().getConfigurationProvider().addContentListener(this);
        MainApplication.getInstance().getConfigurationProvider().refreshConfigs();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainApplication.getInstance().getConfigurationProvider().removeContentListener(this);
    }

    /**
     * Handle a click on an item in the list
     *
     * @param arg0 Unused
     * @param view Unused
     * @param pos  The position in the list that the user selected
     * @param id   Unused
     */
    @SuppressLint("NewApi")
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
        DeviceListAdapter.DeviceListItem item = deviceAdapter.getItem(pos);
        switch (item.getType()) {
            case WIFI:
                // The WiFi switch runs on the UI thread, unlike demo and offline, which go through
                // applyModeInBackground.
                MainApplication.getInstance().getAppModeManager().switchToWifiMode();
                dismiss();
                break;

            case BLUETOOTH:
                // Passing true lets Bluetooth prompt the user when it is not ready.
                SelectBluetoothDeviceFragment.ensureBluetoothReady(getActivity(), true);
                break;

            case RADIO:
                // Suspends the current mode in the background and dismisses this dialog before
                // choosing the next step.
                applyModeInBackground(AppModeManager.Mode.SUSPENDED_MODE, null);
               // With both WiFi mode enabled and BLE present, the user picks in
               // ConnectionTypeFragment; with only BLE, Bluetooth starts; with only WiFi, WiFi
               // mode starts; with neither, it only logs.
               if (isWifiModeEnabled() && hasBluetoothLe()) {
                    ConnectionTypeFragment tetf = new ConnectionTypeFragment();
                    tetf.setRetainInstance(true);
                    tetf.show(getActivity().getSupportFragmentManager(), "connection_dialog");
                    dismiss();
                } else if (hasBluetoothLe()) {
                    SelectBluetoothDeviceFragment.ensureBluetoothReady(getActivity(), true);
                } else if (isWifiModeEnabled()) {
                    MainApplication.getInstance().getAppModeManager().switchToWifiMode();
                    dismiss();
                } else {
                    Timber.w("Neither Wifi not Bluetooth is supported");
                    dismiss();
                }
                break;

            default:
                // DEMO, OFFLINE and any other type land here; an item without a device does
                // nothing and the dialog stays open.
                DeviceEntry device = item.getDevice();
                if (device != null) {
                    switch (item.getType()) {
                        case RADIO:
                        case BLUETOOTH:
                            break;

                        case DEMO:
                            applyModeInBackground(AppModeManager.Mode.DEMO_MODE, device);
                            break;

                        case OFFLINE:
                            applyModeInBackground(AppModeManager.Mode.OFFLINE_MODE, device);
                            break;

                        // Any other type that has a device switches to WIFI_MODE.
                        default:
                            applyModeInBackground(AppModeManager.Mode.WIFI_MODE, device);
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked; when Bluetooth is ready, a new connection dialog opens
        // with loadDefaults false.
        if (SelectBluetoothDeviceFragment.ensureBluetoothReady(getActivity(), false)) {
            FragmentManager fm = getFragmentManager();
            DialogFragment dialog = DeviceListFragment.createConnectionDialog(getActivity(), false);
            dialog.show(fm, "connection_dialog");
        }
    }

    /**
     * Activity result of the Bluetooth-enable request: reopens the connection dialog when Bluetooth is ready
     *
     * @param requestCode The request code passed originally to startActivity..
     * @param resultCode  ..and the result. This is the result of the intent
     * @param data        Any returned data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the Bluetooth-enable request
        if (requestCode == 2 &&
                SelectBluetoothDeviceFragment.ensureBluetoothReady(getActivity(), false)) {
            FragmentManager fm = getFragmentManager();
            DialogFragment dialog = DeviceListFragment.createConnectionDialog(getActivity(), false);
            dialog.show(fm, "connection_dialog");
        }
    }

    @Override
    public void onConfigsChanged(Map<String, Object> allConfigs) {
        // Both lists are rebuilt on every call, and setItems replaces the adapter's whole content.
        List<DeviceListAdapter.DeviceListItem> demoDevices = new ArrayList<>();
        List<DeviceListAdapter.DeviceListItem> offlineDevices = new ArrayList<>();

        // Get all simulated devices (for demo)
        for (String id : allConfigs.keySet()) {
            DeviceEntry device = (DeviceEntry) allConfigs.get(id);
            // A device is a demo when simulated.data is a non-empty string; a device with both
            // properties appears in both sections.
            String simulatedData = (String) device.getProperties().get("simulated.data");
            if (simulatedData != null && simulatedData.length() > 0) {
                DeviceListAdapter.DeviceListItem item =
                        new DeviceListAdapter.DeviceListItem(device.getName(), ConnectionType.DEMO);
                item.setDevice(device);
                demoDevices.add(item);
            }
        }

        // Get all offline devices
        for (String id : allConfigs.keySet()) {
            DeviceEntry device = (DeviceEntry) allConfigs.get(id);
            // Add "offline" devices to the list of devices that can be used offline
            String offlineMode = device != null ? (String) device.getProperties().get("offline.mode") : null;
            if (offlineMode != null) {
                // Lower-casing makes "TRUE" and "True" count as well; "true".equals on the next
                // line also handles null.
                offlineMode = offlineMode.toLowerCase();
            }
            if ("true".equals(offlineMode)) {
                DeviceListAdapter.DeviceListItem item =
                        new DeviceListAdapter.DeviceListItem(device.getName(), ConnectionType.OFFLINE);
                item.setDevice(device);
                offlineDevices.add(item);
            }
        }

        // Add all lists in the right order
        List<DeviceListAdapter.DeviceListItem> sections = new ArrayList<>();
        // Final order is a header, the radio item, the demo header and demos, then the offline
        // header and offline devices. Headers appear even when their section is empty, and devices
        // follow the map's key iteration order.
        sections.add(new DeviceListAdapter.SectionHeaderItem(texts.getText("11520")));
        sections.add(new DeviceListAdapter.DeviceListItem(texts.getText("11519"), ConnectionType.RADIO));
        sections.add(new DeviceListAdapter.SectionHeaderItem(texts.getText("1985")));
        sections.addAll(demoDevices);
        sections.add(new DeviceListAdapter.SectionHeaderItem(texts.getText("1986")));
        sections.addAll(offlineDevices);

        // Set the items for this adapter
        deviceAdapter.setItems(sections);
    }

    /**
     * Hide the connection screen and proceed in the background
     */
    private void applyModeInBackground(final AppModeManager.Mode mode, final DeviceEntry device) {
        // Setup the selected mode
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                // switchMode runs off the UI thread, and dismiss below does not wait for it to
                // finish.
                MainApplication.getInstance().getAppModeManager().switchMode(mode, device);
            }
        });
        background.start();

        // Hide the device selection screen
        dismiss();
    }

    private boolean hasBluetoothLe() {
        return MainApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private boolean isWifiModeEnabled() {
        return appConfig.getProperty("wifi.mode.enabled").
                equals("true");
    }

    /**
     * True when either the GPS or the network provider is on; createConnectionDialog uses it to
     * decide whether to show LocationServicesMissingDialog.
     */
    public static boolean isLocationEnabled(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(DeviceListFragment.class.getSimpleName());
    }
}
