/*
 * Shows a dialog that scans for BLE devices and connects to one through the app's
 * BluetoothConnectionHandler. In manual mode it lists each device that advertises manufacturer id
 * 17474 and connects to the one the user taps, saving it as the default if the box is ticked. When
 * defaults are loaded and an address is saved, it hides the list and connects as soon as that
 * address is seen. onStart registers the listeners and starts the scan, and processResult handles
 * each result. A timer either stops the scan after 150 s or shows a failure dialog after 5 s.
 * Progress callbacks switch the connecting overlay on and off, and onUnlocked closes the dialog.
 */
package nl.peldevel.servicetoolapp.ui.settings.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import androidx.fragment.app.DialogFragment;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bluetooth.BluetoothConnectionHandler;
import nl.peldevel.servicetoolapp.bluetooth.BluetoothStateListener;
import nl.peldevel.servicetoolapp.bluetooth.ProgressState;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

import nl.peldevel.ble.ChecksKt;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

@TargetApi(21)
public class SelectBluetoothDeviceFragment extends DialogFragment implements BluetoothStateListener, BluetoothConnectionHandler.ProgressListener {

	private BluetoothDeviceAdapter deviceAdapter;
	/**
	 * Set from the arguments. Only when it is true does onCreateView read the saved default
	 * address.
	 */
	private boolean loadDefaults;
	private RelativeLayout scanningListLayout;
	private ProgressBar connectProgress;
	/**
	 * Null means manual selection. A non-null value switches on auto-connect and changes the scan
	 * handling, the texts and the timeout.
	 */
	private String defaultAddress = null;
	/**
	 * Created anew by each startScan to hold the timeout. stopScan removes its pending callbacks.
	 */
	private Handler handler;
	/**
	 * Set only after a scan has actually started. It guards startScan against a second scan,
	 * stopScan against stopping twice, and processResult against connecting twice.
	 */
	private boolean scanning;
	private TextView connectionTextView;
	private CheckBox setAsDefaultCheckBox;
	private BluetoothConnectionHandler bluetoothManager;
	private LanguageManager strings;
	private ListView devicesListView;
	private View scanBusyView;
	private TextView scanTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fragment and its adapter across configuration changes. Because the dialog
		// can't be cancelled, it closes only through the back button, the failure dialog or a
		// finished connection.
		setRetainInstance(true);
		setCancelable(false);
		if (getArguments() != null) {
			loadDefaults = getArguments().getBoolean("Bluetoothdevice.preferences.load.defaults", false);
		}
		deviceAdapter = new BluetoothDeviceAdapter(getActivity());
		bluetoothManager = MainApplication.getInstance().getBluetoothConnectionHandler();

	}

	//
	// Helpers
	//-----------------------------------------------------------------------------------------------

	private void connectTo(BluetoothDevice device) {
		// Stops the scan first, so that no later result updates the list or starts a second
		// connection while this one is in progress.
		stopScan();
		Analytics.logEvent(new Analytics.GatewayEvent(device.getName()));
		Analytics.logEvent(new Analytics.ConnectionStartedEvent());
		bluetoothManager.connect(device);
	}


	//---------------------------------------------------------------------------------
	// Bluetooth permissions
	//---------------------------------------------------------------------------------

	/**
	 * Checks that Bluetooth is available and that all permissions are granted. If requested,
	 * asks the user to enable Bluetooth or to grant the missing permissions.
	 */
	public static boolean ensureBluetoothReady(Activity act, boolean requestPermission) {
		boolean supported = ChecksKt.isBluetoothEnabled();
		if (!supported) {       
	        if(requestPermission){
	            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            // Returns false even after asking the user to enable Bluetooth, so the caller has
	            // to check again later. Request code 2 is passed with the request.
	            act.startActivityForResult(enableBtIntent,
	                    2);
	        }
			
			return false;
		}
		// With a null activity the permission check is skipped, so the result then shows only
		// whether Bluetooth is enabled.
		if(act != null){
			String[] perms = ChecksKt.getMissingPermissions(act);
	        if(perms.length > 0){
	        	// requestPermissions exists only from API 23 on. Below that, the method still
	        	// returns false while permissions are missing.
	        	if(requestPermission && Build.VERSION.SDK_INT >= 23)
	        		act.requestPermissions(perms, 1);
	        	
	        	return false;
	        }
		}
		
		return true;
	}

	//
	// Preferences
	//-----------------------------------------------------------------------------------------------

	private SharedPreferences getPreferences()
	{
		// The app-private file that stores the default device's address and name.
		return getActivity().getApplicationContext().getSharedPreferences("Bluetoothdevice.preferences", Context.MODE_PRIVATE);
	}

	//
	// Events
	//-----------------------------------------------------------------------------------------------

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
			Bundle bundle = new Bundle();
			// Opens ConnectionTypeFragment with its load-defaults flag set to false.
			bundle.putBoolean("ConnectionType.load.defaults", false);
			ConnectionTypeFragment connectionTypeFragment = new ConnectionTypeFragment();
			connectionTypeFragment.setArguments(bundle);
			connectionTypeFragment.show(getFragmentManager(), "connection_dialog");
		}
	};

	private void onPositiveDialogClick(DialogInterface dialog, int id) {
		dismiss();
		// Clears the device held by the app mode manager and the connection mode, then shows the
		// connection dialog again.
		MainApplication.getInstance().getAppModeManager().clearBluetoothDevice();
		MainActivity at = (MainActivity)getActivity();
		if(at != null){
			at.clearConnectionMode();
			// Show connection dialog again
			at.showConnectionDialog(false);
		}
	}

	/**
	 * In manual mode the scan stops after the timeout, but the devices already found stay in the
	 * list.
	 */
	private void onScanTimeout() { stopScan(); }

	/**
	 * Reached when the saved default device was not found within 5 s. It only shows the failure
	 * dialog when getActivity() is non-null.
	 */
	private void onDefaultScanTimeout() {
		if (getActivity() != null)
			showFailureDialog();
	}

	private String getDefaultAddress()
	{
		return getPreferences().getString("Bluetoothdevice.preferences.device.default.address", null);
	}

	private String getDefaultName() { return getPreferences().getString("Bluetoothdevice.preferences.device.default.name", null); }

	private void saveDefaultAddress(String address)
	{
		SharedPreferences.Editor edit = getPreferences().edit();
		edit.putString("Bluetoothdevice.preferences.device.default.address", address);
		edit.apply();
	}

	private void saveDefaultName(String name)
	{
		SharedPreferences.Editor edit = getPreferences().edit();
		edit.putString("Bluetoothdevice.preferences.device.default.name", name);
		edit.apply();
	}

	private void applyDefaultDevice(String address)
	{
		defaultAddress = address;
		// In auto-connect mode the checkbox and the list are hidden, because the device is picked
		// without the user.
		setAsDefaultCheckBox.setVisibility(address == null ? View.VISIBLE : View.GONE);
		devicesListView.setVisibility(address != null ? View.GONE : View.VISIBLE);
	}

	private void showScanProgress(final boolean isVisible) {
		if (getActivity() != null) {
			// Posts to the UI thread so that connection callbacks can call this method from any
			// thread. Passing true disables the list, shows the connecting overlay and stops the
			// scan; passing false hides the overlay.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					devicesListView.setEnabled(!isVisible);

					if(isVisible) {
						connectionTextView.setVisibility(View.VISIBLE);
						connectProgress.setVisibility(View.VISIBLE);
						scanningListLayout.setBackgroundColor(Color.parseColor("#CC323232"));
						stopScan();
					} else {
						connectionTextView.setVisibility(View.GONE);
						connectProgress.setVisibility(View.GONE);
						scanningListLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
					}
				}
			});
		}
	}

	private void showDialog(String title, String message, boolean showDelayForRetry) {
		getActivity().runOnUiThread(new Runnable() {

			// Retry closes the message and starts a new scan.
			private void onNeutralClicked(DialogInterface dialog, int id) {
				dialog.dismiss();
				startScan();
			}

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setNeutralButton(strings.getText("818"), (dialog, id) -> onNeutralClicked(dialog, id));
				AlertDialog d = builder.create();
				d.show();

				// The retry button stays disabled for 2000 ms so that it can't be tapped at once.
				// The Handler is created inside run, so it uses the UI thread's looper.
				if (showDelayForRetry) {
					d.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
					new Handler().postDelayed(() -> d.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true), 2000);
				}
			}
		});
	}

	/**
	 * Called without runOnUiThread. Its caller, the default-scan timer, runs on the looper of the
	 * thread that called startScan.
	 */
	private void showFailureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(strings.getText("11520"));
		builder.setMessage(strings.getText("1976"));
		builder.setPositiveButton(android.R.string.ok, (dialog, id) -> onPositiveDialogClick(dialog, id));
		AlertDialog d = builder.create();
		d.show();
	}

	//
	// Scanning
	//-----------------------------------------------------------------------------------------------

	private void startScan() {
		// Don't start a scan
		// * while already scanning
		// * while connecting
		// * without a context
		// * for devices that don't have BLE
		if (!scanning
				&& !bluetoothManager.isConnecting()
				&& getContext() != null
				&& getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Timber.v("Start scan!");

			bluetoothManager.onUnlocked();
			showScanProgress(false);
			// Also clears the adapter's seen-devices set, so devices found in an earlier scan can
			// be listed again.
			deviceAdapter.clear();
			bleScanner = BluetoothLeScannerCompat.getScanner();
			// With a report delay of 1000 ms, results arrive batched about once a second through
			// onBatchScanResults. setLegacy(false) also reports extended advertisements.
			ScanSettings scanSettings = new ScanSettings.Builder()
					.setLegacy(false)
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setReportDelay(1000)
					.setUseHardwareBatchingIfSupported(true)
					.build();

			// An empty filter matches every device. The manufacturer-id check is done in
			// processResult instead.
			ScanFilter filter = new ScanFilter.Builder().build();
			List<ScanFilter> scanFilters = new ArrayList<>();
			scanFilters.add(filter);
			try {
				bleScanner.startScan(scanFilters, scanSettings, scanCallback);
			}
			catch (IllegalStateException e){
                // The scanner can refuse to start in an illegal state
                showDialog(strings.getText("11535"), strings.getText("11529"), true);
                return;
            }

			// Reached only when startScan did not throw. After a failure scanning stays false, so
			// stopScan does nothing.
			scanning = true;
			scanBusyView.setVisibility(View.VISIBLE);
			scanTextView.setVisibility(View.VISIBLE);
			if (defaultAddress == null) {
				scanTextView.setText(strings.getText("11533"));
			}
			else{
				scanTextView.setText(strings.getText("11534"));
			}

			// Stop scan after a timeout. Set different timespan when this is about automatically connecting to a default device
			if (defaultAddress == null) {
				handler = new Handler();
				handler.postDelayed(() -> onScanTimeout(), 150000);
			} else {
				handler = new Handler();
				// The 5000 ms timer only shows the failure dialog. The scan keeps running until
				// stopScan is called.
				handler.postDelayed(() -> onDefaultScanTimeout(), 5000);
			}
		}
	}

	private void stopScan() {
		// Does nothing when no scan is running, so the repeated calls from connectTo,
		// showScanProgress and onStop have no further effect.
		if (scanning) {
			if (bleScanner != null) {
				// Only stop the scanner while Bluetooth is ready
				if (ensureBluetoothReady(getActivity(), false))
					bleScanner.stopScan(scanCallback);
			}

			// Removes the pending timeout so that it can't fire after the scan has stopped.
			handler.removeCallbacksAndMessages(null);
			scanning = false;
			scanBusyView.setVisibility(View.GONE);
			if (defaultAddress == null) {
				scanTextView.setText(strings.getText("11535"));
			} else {
				scanTextView.setText(strings.getText("11536"));
			}
		}
	}

	//
	// Fragment lifecycle
	//-----------------------------------------------------------------------------------------------

	@Override
	public void onStart() {
		super.onStart();

		// The listeners are registered before the scan starts, so that progress from a connection
		// started by a scan result reaches this fragment. onStop removes them again after stopping
		// the scan.
		bluetoothManager.addStateListener(this);
		bluetoothManager.addProgressListener(this);

		startScan();
	}

	@Override
	public void onStop() {
		super.onStop();

		stopScan();

		bluetoothManager.removeStateListener(this);
		bluetoothManager.removeProgressListener(this);
	}

	//
	// Bluetooth scanner
	//-----------------------------------------------------------------------------------------------

	private BluetoothLeScannerCompat bleScanner;
	ScanCallback scanCallback = new ScanCallback() {
		private void processResult(ScanResult result) {
			ScanRecord record = result.getScanRecord();
			// Manual mode adds matching devices to the list. Auto-connect mode only looks for the
			// saved address.
			if (defaultAddress == null) {
				SparseArray<byte[]> manufScanData = record.getManufacturerSpecificData();
				if (manufScanData != null) {
					for (int i = 0; i < manufScanData.size(); i++) {
						int key = manufScanData.keyAt(i);
						// Only list devices that advertise manufacturer id 17474
						if (key == 17474) {
							// The name comes from the scan record. When it is null, the adapter
							// shows its fallback text instead.
							BluetoothDeviceAdapter.BluetoothDeviceItem device = new BluetoothDeviceAdapter.BluetoothDeviceItem(record.getDeviceName(), result.getDevice());
							Timber.v("Found BLE: Name: %s ManufacturerId: %d", record.getDeviceName(), key);
							deviceAdapter.addDevice(device);
						}
					}
				}
			}
			else{
				// connectTo clears scanning through stopScan. Later results for the same address
				// in the same batch therefore don't connect again.
				if (scanning && defaultAddress.equals(result.getDevice().getAddress())) {
					connectTo(result.getDevice());
				}
			}
		}
		
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);

			// Loop through the list of ScanResults received in this batch
			for (ScanResult result : results) {
				processResult(result);
			}
		}

		@Override
		public void onScanFailed(int error) {
			super.onScanFailed(error);

			Timber.e("Scan failed. Error code: %d", error);
			if (getActivity() != null) {
				// Stops the scan and shows the error on the UI thread. The dialog's retry button
				// then starts a new scan.
				getActivity().runOnUiThread(() -> {
					stopScan();
					showDialog(strings.getText("11535"), strings.getText("11529"), true);
				});
			}
		}
		
		// Called when a BLE advertisement has been found.
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Handled the same way as batched results.
			processResult(result);
		}
	};


	//
	// User interface
	//-----------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_select_bluetooth_device, container, false);

		// Modify style and features
		getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
		// requestFeature has to run before the dialog's content is added, which DialogFragment
		// does after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Set here, so startScan, stopScan and the dialogs rely on onCreateView having run first.
		// onStart follows onCreateView in the fragment lifecycle.
		strings = MainApplication.getInstance().getLanguageManager();

		TextView titleText = (TextView)rootView.findViewById(R.id.titleText);
		setAsDefaultCheckBox = (CheckBox) rootView.findViewById(R.id.setAsDefault);

		devicesListView = (ListView) rootView.findViewById(R.id.devicesList);
		devicesListView.setAdapter(deviceAdapter);
		devicesListView.setOnItemClickListener(deviceClickListener);

		scanBusyView = rootView.findViewById(R.id.scanBusy);
		scanBusyView.setVisibility(View.GONE);

		scanTextView = (TextView) rootView.findViewById(R.id.scanText);
		scanTextView.setVisibility(View.GONE);

		TextView defaultNameText = (TextView) rootView.findViewById(R.id.defaultNameText);

		connectionTextView = (TextView) rootView.findViewById(R.id.connectionText);
		connectProgress = (ProgressBar) rootView.findViewById(R.id.connectIndicator);

		scanningListLayout	= (RelativeLayout) rootView.findViewById(R.id.scanningList);

		Button backBtn 		= (Button) rootView.findViewById(R.id.arrow_back_btn);
		backBtn.setOnClickListener(backClickListener);

		if (loadDefaults) {
			// Must come after setAsDefaultCheckBox and devicesListView are looked up, because
			// applyDefaultDevice changes their visibility. If no address is saved, the dialog
			// stays in manual mode.
			applyDefaultDevice(getDefaultAddress());
		}

		if (defaultAddress == null) {
			titleText.setText(strings.getText("11519"));
			setAsDefaultCheckBox.setText(strings.getText("11523"));
			rootView.findViewById(R.id.defaultContainer).setVisibility(View.GONE);
		} else {
			titleText.setText(strings.getText("11525"));
			rootView.findViewById(R.id.setAsDefault).setVisibility(View.GONE);
			scanningListLayout.setVisibility(View.GONE);

			defaultNameText.setText(getDefaultName());
		}

		return rootView;
	}

	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			BluetoothDeviceAdapter.BluetoothDeviceItem device = (BluetoothDeviceAdapter.BluetoothDeviceItem) parent.getItemAtPosition(position);
			// The default is saved before connecting, so it is stored even if the connection later
			// fails.
			if (setAsDefaultCheckBox.isChecked())
			{
				saveDefaultAddress(device.getDevice().getAddress());
				saveDefaultName(device.getName());
			}
			// Disables the list and stops the scan before the connection starts.
			showScanProgress(true);
			connectTo(device.getDevice());
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		Analytics.logScreenView(SelectBluetoothDeviceFragment.class.getSimpleName());
	}

	@Override
	public void onFailure() {
		Timber.v("ON BONDING FAILED!");
		// The retry button is delayed, as it is after a scan failure.
		showDialog(strings.getText("11531"), strings.getText("11532"), true);
	}

	@Override
	public void onProgress(ProgressState progress) {
		Timber.v("CURRENT EVENT: %s", progress);
		// DONE and BONDING_FAILED clear the text and hide the overlay. Any other state shows its
		// translated text, looked up by progress.getCode().
		if ((progress != ProgressState.DONE) && (progress != ProgressState.BONDING_FAILED)) {
			String text = strings.getText(progress.getCode());
			if (getActivity() != null)
				getActivity().runOnUiThread(() -> connectionTextView.setText(text));
			showScanProgress(true);
		} else {
			if (getActivity() != null)
				getActivity().runOnUiThread(() -> connectionTextView.setText(""));
			showScanProgress(false);
		}
	}

	@Override
	public void onDisconnected() {
		Timber.v("DISCONNECTED!");
		// Unlike the failure dialogs, retry is available at once here.
		showDialog(strings.getText("11546"), strings.getText("11547"), false);
	}

	@Override
	public void onUnlocked() {
		Timber.v("ON CONNECTED!");
		// The connection is ready, so the dialog closes. onStop then stops the scan and removes
		// both listeners.
		dismiss();
	}
}
