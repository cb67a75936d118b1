/*
 * Shows a non-cancelable dialog that scans for Bluetooth LE devices and connects to one, either a
 * device the user picks from a list or a remembered default device. onStart registers the fragment
 * with the shared BleConnectionController and starts a scan, and onStop stops the scan and
 * unregisters it. Scan results go through the scan callback. Without a default address, devices
 * advertising the expected manufacturer id are added to the list adapter. With a default address,
 * a result with a matching address starts the connection. The controller then reports progress,
 * connect, bonding-failure and disconnect events, which drive the loading overlay, dismissal, or a
 * retry dialog that restarts the scan.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.ble.ChecksKt;
import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ble.BleConnectionController;
import nl.peldevel.servicetoolapp.business.controller.ble.BleControllerStatusChangeListener;
import nl.peldevel.servicetoolapp.business.controller.ble.ProgressEvent;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@RequiresApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SelectBluetoothDeviceFragment extends DialogFragment implements BleControllerStatusChangeListener, BleConnectionController.ProgressEventListener {

    // Request codes for Bluetooth permissions and enabling Bluetooth
    public static final int REQUEST_PERMISSIONS = 1;
    public static final int REQUEST_BLUETOOTH = 2;

    // Stops scanning after 2.5 minutes.
    private static final long SCAN_PERIOD = 150000L;

    /**
     * Argument key read in onCreate; when true, onCreateView loads the saved default address,
     * which switches the dialog into auto-connect mode.
     */
    public static final String ARG_LOAD_DEFAULT_DEVICE = "Bluetoothdevice.preferences.load.defaults";

    // Preferences data
    private static final String BLUETOOTHDEVICE_PREFERENCES = "Bluetoothdevice.preferences";
    /**
     * Both keys live in the private preferences file; they hold the device chosen while the
     * set-as-default checkbox was checked.
     */
    private static final String PROPERTY_DEVICE_DEFAULT_ADDRESS = "Bluetoothdevice.preferences.device.default.address";
    private static final String PROPERTY_DEVICE_DEFAULT_NAME = "Bluetoothdevice.preferences.device.default.name";

    /**
     * Null means manual list mode, and non-null means auto-connect mode. It selects the callback
     * branch, the status texts and which timeout startScan schedules.
     */
    private String defaultAddress = null;

    // Reference to bluetooth devices list adapter
    private DevicesBtAdapter mBleDevicesAdapter;

    /**
     * Stays false when the fragment has no arguments, so the default device is then never loaded.
     */
    private boolean mloadDefaultDevice;

    /**
     * Guards startScan and stopScan so each runs once per scan, and gates auto-connect in the
     * callback so only the first matching result connects.
     */
    private boolean scanning;
    private BluetoothLeScannerCompat mBluetoothLeScanner;
    /**
     * Holds the timeout posted by startScan; stopScan removes every callback on it, which cancels
     * either kind of timeout.
     */
    private Handler mHandler;

    // Views
    private View busyScanningView;
    private TextView scanningText;
    private CheckBox setAsDefault;
    private ListView listView;

    private ProgressBar connectIndicator;
    private TextView connectionText;
    private RelativeLayout scanningList;

    /**
     * The application-wide controller, fetched in onCreate and used for bonding state, connecting
     * and listener registration.
     */
    private BleConnectionController bleConnectionController;

    private LanguageParser m_languageParser;

    /**
     * Dismisses this dialog and reopens the connection-type dialog with its load-default argument
     * set to false.
     */
    private View.OnClickListener onBackButtonPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            Bundle bundle = new Bundle();
            bundle.putBoolean(SelectConnectionTypeFragment.ARG_LOAD_DEFAULT_DEVICE, false);
            SelectConnectionTypeFragment differentDeviceFragment = new SelectConnectionTypeFragment();
            differentDeviceFragment.setArguments(bundle);

            differentDeviceFragment.show(getFragmentManager(),"connection_dialog");
        }
    };

    /**
     * Because startScan sets a 1000 ms report delay, results normally arrive in batches. Both
     * delivery paths feed processScanResult.
     */
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            processScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            for (ScanResult result : results) {
                processScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Only logs the error; the scanning flag stays true, so the UI keeps showing a running
            // scan until stopScan or the timeout.
            Timber.e("Scan failed. Error code: %d", errorCode);
        }

        // In list mode it filters by manufacturer id. In default mode it ignores that data and
        // matches on the device address only.
        private void processScanResult(ScanResult scanResult) {
            ScanRecord scanRecord = scanResult.getScanRecord();

            if (defaultAddress == null) {
                SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
                if (manufacturerSpecificData != null) {
                    for (int i = 0; i < manufacturerSpecificData.size(); i++) {
                        int manufacturerId = manufacturerSpecificData.keyAt(i);
                        // Only list devices advertising the expected manufacturer id
                        if (manufacturerId == 17474) {
                            Timber.v("Found BLE: Name: %s ManufacturerId: %d", scanRecord.getDeviceName(), manufacturerId);

                            // The same device is reported again in later batches, and each report
                            // calls addItem again.
                            DevicesBtAdapter.BleDeviceItem bleItem = new DevicesBtAdapter.BleDeviceItem(scanRecord.getDeviceName(), scanResult.getDevice());
                            mBleDevicesAdapter.addItem(bleItem);

                        }
                    }
                }
            } else {
                //If there is a default create automatic connection to it.
                if(scanning && defaultAddress.equals(scanResult.getDevice().getAddress())) {
                    // connectWithDevice calls stopScan, which clears the scanning flag, so later
                    // matches in this or later batches are ignored.
                    connectWithDevice(scanResult.getDevice());
                }
            }
        }
    };

    /**
     * When the checkbox is checked, it saves the picked device's address and label as the default
     * before connecting, so the next load-default start auto-connects to it.
     */
    private AdapterView.OnItemClickListener onDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DevicesBtAdapter.BleDeviceItem item = (DevicesBtAdapter.BleDeviceItem)parent.getItemAtPosition(position);

            if (setAsDefault.isChecked()) {
                saveDefaultAddress(item.getBleDevice().getAddress());
                saveDefaultName(item.getLabel());
            }

            // Showing the overlay disables the list and also stops the scan.
            setLoadingOverlay(true);

            connectWithDevice(item.getBleDevice());
        }
    };

    @RequiresApi(api = android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean doBleChecks(Activity activity, boolean requestPermissions) {
        boolean checksPassed = true;

        // Check if bluetooth is enabled
        if (!ChecksKt.isBluetoothEnabled()) {
            checksPassed = false;
            if (requestPermissions) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
            }
        } else {
            // Check if all permissions are in place
            if (activity != null) {
                String[] neededPermissions = ChecksKt.getMissingPermissions(activity);
                // The check fails even when a request is started, because the result only arrives
                // later through the activity callbacks.
                if (neededPermissions.length > 0) { checksPassed = false;
                    if (requestPermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        activity.requestPermissions(neededPermissions, REQUEST_PERMISSIONS);
                    }
                }
            }
        }
        return checksPassed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the adapter, scanner and default address across
        // configuration changes. Being non-cancelable, the dialog closes only through the back
        // button, a connection or the no-device dialog.
        setRetainInstance(true);
        setCancelable(false);

        if (getArguments() != null) {
            mloadDefaultDevice = getArguments().getBoolean(ARG_LOAD_DEFAULT_DEVICE, false);
        }

        // The adapter is created here rather than in onCreateView, so a recreated view reattaches
        // the same list.
        mBleDevicesAdapter = new DevicesBtAdapter(getActivity());
        bleConnectionController = MainApplication.getMainApplication().getBleConnectionController();
    }

    /**
     * Must run after onCreateView has bound setAsDefault and listView. A null address shows the
     * list and checkbox, and a non-null one hides both.
     */
    private void setDefaultAddress(String address) {
        defaultAddress = address;
        setAsDefault.setVisibility(address==null?View.VISIBLE:View.GONE);
        listView.setVisibility(address!=null?View.GONE:View.VISIBLE);
    }


    /**
     * Does nothing while a scan runs or while the controller is bonding. Otherwise it clears the
     * list, scans in low-latency mode with batched reports, shows the scanning status, and
     * schedules a timeout that depends on the mode.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private void startScan() {
        // Only when we are not scanning yet and we are not at this moment bonding...
        if (!scanning && !bleConnectionController.isBonding()) {

            Timber.v("Start scan!");

            // Hides any connect overlay left from a failed attempt, so a rescan after a failure
            // dialog re-enables the list.
            setLoadingOverlay(false);

            // Clear devices list
            mBleDevicesAdapter.clear();

            mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();

            // Setup the scan settings
            ScanSettings settings = new ScanSettings.Builder()
                    .setLegacy(false)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1000L)
                    .setUseHardwareBatchingIfSupported(true)
                    .build();

            // The filter is empty, so all devices are reported; the manufacturer id filtering
            // happens in processScanResult.
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .build();

            // Start scan
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(scanFilter);

            mBluetoothLeScanner.startScan(filters, settings, scanCallback);

            // Set the indeterminate progress indicator
            busyScanningView.setVisibility(View.VISIBLE);
            scanningText.setVisibility(View.VISIBLE);

            if (defaultAddress == null) {
                scanningText.setText(m_languageParser.textForId("11533"));
            } else {
                scanningText.setText(m_languageParser.textForId("11534"));
            }

            // In list mode the scan stops after SCAN_PERIOD. In default mode the scan keeps
            // running, and after DEFAULT_DEVICE_TIMEOUT the no-device dialog appears if the
            // fragment is still attached. For example, if the default device is not seen within
            // 5000 ms, the dialog is shown.
            if (defaultAddress == null) {
                // Stop scanning after a few minutes. Battery is a precious thing...
                //   - but only when we are not having a default address.
                mHandler = new Handler();
                mHandler.postDelayed(this::stopScan, SCAN_PERIOD);
            } else {
                // After DEFAULT_DEVICE_TIMEOUT show the user that the default
                // device was not found.
                mHandler = new Handler();
                mHandler.postDelayed(() -> {
                    if(getActivity() != null) {
                        showNoDeviceDialog();
                    }
                }, DEFAULT_DEVICE_TIMEOUT);
            }

            // Set only after the scan and its timeout are in place; stopScan relies on this flag
            // to know that mHandler exists.
            scanning = true;
        }
    }

    /**
     * Milliseconds to wait for the default device before offering to clear the default.
     */
    private static final long DEFAULT_DEVICE_TIMEOUT = 5000;

    /**
     * OK dismisses this dialog, clears the stored default connection in the app-mode controller
     * and the main activity, and then asks the activity to show the connection selection again.
     */
    private void showNoDeviceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(m_languageParser.textForId("11520"));

        builder.setMessage(m_languageParser.textForId("1976"));

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dismiss();

            // clear the defaults and show the connection selection again
            MainApplication.getMainApplication().getAppModeController().clearDefaultConnectionSettings();
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null) {
                mainActivity.clearDefaultConnection();
                mainActivity.showConnectionFragment(false);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping here means no scan or timeout outlives the visible dialog; onStart starts a
        // fresh scan with an empty list.
        stopScan();

        bleConnectionController.removeStatusChangeListener(this);
        bleConnectionController.removeProgressListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        bleConnectionController.addStatusChangeListener(this);
        bleConnectionController.addProgressListener(this);

        startScan();
    }

    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private void stopScan() {
        if (scanning) {
            if (mBluetoothLeScanner != null && doBleChecks(getActivity(), false)) {
                mBluetoothLeScanner.stopScan(scanCallback);
            }
            mHandler.removeCallbacksAndMessages(null);
            busyScanningView.setVisibility(View.GONE);

            if (defaultAddress == null) {
                scanningText.setText(m_languageParser.textForId("11535"));
            } else {
                scanningText.setText(m_languageParser.textForId("11536"));
            }

            scanning = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout to be inflated for this fragment
        View view = inflater.inflate(R.layout.fragment_select_bluetooth_device, container, false);

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // requestFeature has to be called before the dialog's content is set, and this happens in
        // onCreateView, before the fragment attaches the returned view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Get language parser
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();

        // Get views
        TextView title = view.findViewById(R.id.titleText);
        setAsDefault = view.findViewById(R.id.setAsDefault);
        listView = view.findViewById(R.id.devicesList);
        listView.setAdapter(mBleDevicesAdapter);
        listView.setOnItemClickListener(onDeviceClickListener);

        busyScanningView = view.findViewById(R.id.scanBusy);
        busyScanningView.setVisibility(View.GONE);

        scanningText = view.findViewById(R.id.scanText);
        scanningText.setVisibility(View.GONE);


        TextView defaultNameTextView = view.findViewById(R.id.defaultNameText);

        connectionText = view.findViewById(R.id.connectionText);
        connectIndicator = view.findViewById(R.id.connectIndicator);

        scanningList = view.findViewById(R.id.scanningList);

        Button back = view.findViewById(R.id.arrow_back_btn);
        back.setOnClickListener(onBackButtonPressed);

        // Load default device address
        if (mloadDefaultDevice) {
            // loadDefaultAddress returns null when nothing was saved, which leaves the dialog in
            // list mode.
            setDefaultAddress(loadDefaultAddress());
        }

        // In list mode the default-device container is hidden. In default mode the checkbox and
        // device list are hidden and the saved name is shown instead.
        if (defaultAddress == null) {
            // If there is no default device address we should show a different layout.
            title.setText(m_languageParser.textForId("11519"));
            setAsDefault.setText(m_languageParser.textForId("11523"));
            view.findViewById(R.id.defaultContainer).setVisibility(View.GONE);
        } else {
            // ...and another layout if there is a default device address.
            title.setText(m_languageParser.textForId("11525"));
            view.findViewById(R.id.setAsDefault).setVisibility(View.GONE);
            scanningList.setVisibility(View.GONE);
            defaultNameTextView.setText(loadDefaultName());
        }

        return view;
    }

    /**
     * Runs on the UI thread so controller callbacks can call it. It requires an attached activity.
     * Showing the overlay disables the list, darkens it and stops the scan, and hiding it restores
     * the list.
     */
    private void setLoadingOverlay(final boolean visibility) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setEnabled(!visibility);
                if (visibility){
                    connectionText.setVisibility(View.VISIBLE);
                    connectIndicator.setVisibility(View.VISIBLE);
                    scanningList.setBackgroundColor(Color.parseColor("#CC323232"));
                    stopScan();
                }else{
                    connectionText.setVisibility(View.GONE);
                    connectIndicator.setVisibility(View.GONE);
                    scanningList.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
            }
        });
    }

    /**
     * Returns null when no default was saved.
     */
    private String loadDefaultAddress()  {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getString(PROPERTY_DEVICE_DEFAULT_ADDRESS, null);
    }

    private void saveDefaultAddress(String address)  {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PROPERTY_DEVICE_DEFAULT_ADDRESS, address);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    private String loadDefaultName()  {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getString(PROPERTY_DEVICE_DEFAULT_NAME, null);
    }

    private void saveDefaultName(String name)  {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PROPERTY_DEVICE_DEFAULT_NAME, name);
        editor.apply();
    }

    /**
     * Uses the application context of the attached activity; calling this while detached fails on
     * the null activity.
     */
    private SharedPreferences getSharedPreferences() {
        Context context = getActivity().getApplicationContext();
        return context.getSharedPreferences(BLUETOOTHDEVICE_PREFERENCES, Context.MODE_PRIVATE);
    }

    private void connectWithDevice(BluetoothDevice device) {
        // Stopping first prevents further scan results from triggering a second connect to the
        // same or another device.
        stopScan();
        bleConnectionController.connect(device);
    }

    @Override
    public void onConnected() {
        Timber.v("ON CONNECTED!");
        // A successful connection simply closes the dialog; the controller keeps the connection.
        dismiss();
    }

    @Override
    public void onBondingFailed() {
        Timber.v("ON BONDING FAILED!");

        // The retry button stays disabled briefly after a bonding failure.
        showAlertDialogOnFail(m_languageParser.textForId("11531"), m_languageParser.textForId("11532"), true);
    }

    @Override
    public void onDisconnected() {
        Timber.v("DISCONNECTED!");

        // A disconnect shows the same retry dialog, with its button enabled at once.
        showAlertDialogOnFail(m_languageParser.textForId("11546"), m_languageParser.textForId("11547"), false);
    }

    @Override
    public void onProgressEvent(ProgressEvent event) {
        Timber.v("CURRENT EVENT: %s", event);

        // Every intermediate event shows its localized text under the overlay. DONE and
        // BONDING_FAILED clear the text and hide the overlay. For example, BONDING_FAILED hides
        // the overlay here, while onBondingFailed shows the retry dialog.
        if (event != ProgressEvent.DONE && event != ProgressEvent.BONDING_FAILED) {
            connectionText.setText(m_languageParser.textForId(event.getLanguageCode()));
            setLoadingOverlay(true);
        } else {
            connectionText.setText("");
            setLoadingOverlay(false);
        }
    }

    /**
     * The neutral button dismisses the alert and calls startScan, which clears the list and hides
     * the overlay. startScan does nothing if a scan is still running or the controller is still
     * bonding.
     */
    private void showAlertDialogOnFail(final String title, final String message, final boolean disableButton) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setNeutralButton(m_languageParser.textForId("818"), (dialog, which) -> {
                    dialog.dismiss();
                    startScan();
                });

                AlertDialog dialog = builder.create();
                dialog.show();

                // When requested, keep the OK button disabled for a few seconds,
                // otherwise repeatedly clicking OK leads to a never ending retry.
                if (disableButton) {
                    // getButton returns a button only after show, which is why the disabling
                    // follows dialog.show(). The button is re-enabled after 2000 ms.
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                    (new Handler()).postDelayed(() -> dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true), 2000);
                }
            }
        });


    }
}
