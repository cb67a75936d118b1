/*
 * Shows a dialog that cannot be cancelled and offers three ways to connect: Bluetooth, WiFi or
 * offline. The Bluetooth path runs through connectBluetooth, which first makes sure the adapter is
 * on and then that permissions are granted. It asks the system for each one, and the answers come
 * back through onActivityResult or onRequestPermissionsResult, which retry without asking again.
 * Once both checks pass, it stores the default choice and hands over to
 * DeviceListFragment.createConnectionDialog. The radio group, read by isDefaultSelected, decides
 * whether the chosen connection is saved as the default or the default is cleared to NONE.
 */
package nl.peldevel.servicetoolapp.ui.settings.bluetooth;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import nl.peldevel.ble.ChecksKt;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp.util.permission.PermissionHelper;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * A dialog to choose a type of connection.
 */
public class ConnectionTypeFragment extends DialogFragment {

    /**
     * Request code for the Bluetooth-enable intent; onActivityResult compares against it, and
     * DeviceListFragment.onActivityResult tests the same literal 2.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Fetched in the constructor so every later callback can look texts up by their numeric keys.
     */
    private LanguageManager texts;
    /**
     * Assigned in onCreateView; isDefaultSelected reads it, so both click handlers depend on the
     * view having been created.
     */
    private RadioGroup radioGroup;
    /**
     * Stays false unless the arguments set it; it is passed on to createConnectionDialog.
     */
    private boolean loadDefaults;

    /**
     * DialogFragment needs a public no-argument constructor so the framework can recreate it.
     */
    public ConnectionTypeFragment() {
        this.texts = MainApplication.getInstance().getLanguageManager();
    }

    private View.OnClickListener bluetoothClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passing true lets a disabled adapter or missing permissions trigger the system
            // prompts.
            connectBluetooth(true);
        }
    };

    private View.OnClickListener wifiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Connect to the WiFi gateway
            AppModeManager modeMgr = MainApplication.getInstance().getAppModeManager();
            modeMgr.switchToWifiMode();
            Analytics.logEvent(new Analytics.GatewayEvent("GTW_05"));
            Analytics.logEvent(new Analytics.ConnectionStartedEvent());
            // Saves WIFI as the default only when the default radio button is checked; otherwise
            // NONE overwrites any earlier default.
            if (isDefaultSelected())
                modeMgr.setConnectionDefault(AppModeManager.ConnectionDefault.WIFI);
            else
                modeMgr.setConnectionDefault(AppModeManager.ConnectionDefault.NONE);
            dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read whether the device dialog has to load the defaults
        if (getArguments() != null) {
            // When arguments are absent or lack this key, loadDefaults stays false.
            loadDefaults = getArguments().getBoolean("ConnectionType.load.defaults", false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentViewGroup, Bundle savedInstanceState) {
        // Not cancellable, so the back key cannot close the dialog; the user has to press one of
        // the three buttons.
        setCancelable(false);

        // Inflate the layout for this dialog
        View view = inflater.inflate(R.layout.fragment_select_connection_type, parentViewGroup, false);

        // Update the title and description fields with the text
        ((TextView) view.findViewById(R.id.titleText)).setText(texts.getText("11519"));
        ((TextView) view.findViewById(R.id.descriptionText)).setText(texts.getText("11521"));

        // Update the checkbox controls
        ((TextView) view.findViewById(R.id.radio_ask)).setText(texts.getText("11522"));
        ((TextView) view.findViewById(R.id.radio_default)).setText(texts.getText("11523"));
        this.radioGroup = (RadioGroup) view.findViewById(R.id.radio_group_default);

        // Set the text on the buttons
        Button button = (Button) view.findViewById(R.id.button_bluetooth);
        button.setText(texts.getText("11524"));

        // Only enable the Bluetooth LE button if that feature is available
        button.setOnClickListener(bluetoothClickListener);
        // Without a context the button keeps whatever enabled state the layout gives it.
        if (getContext() != null)
            button.setEnabled(getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));

        button = (Button) view.findViewById(R.id.button_wifi);
        button.setText(texts.getText("1990"));
        button.setOnClickListener(wifiClickListener);

        button = (Button) view.findViewById(R.id.button_offline);
        button.setText(texts.getText("1986"));
        // Going offline only closes the dialog and changes neither the mode nor the saved default.
        button.setOnClickListener(v -> onOfflineClick(v));

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 comes from connectBluetooth. An activity is needed to build the
        // follow-up dialogs.
        if (requestCode != 1 || getActivity() == null) return;
        PermissionHelper.handlePermissionResult(
                getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION,
                grantResults,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Passing false means nothing is prompted again; if something is still
                        // missing, the call just returns.
                        connectBluetooth(false);
                    }

                    @Override
                    public void onDenied() {
                        // After a denial the user can open the app's system settings (positive
                        // button) or close the message.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setMessage(texts.getText("11551"));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, texts.getText("819"), (dialog1, which) -> dialog1.dismiss());
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, texts.getText("818"), (dialog1, which) -> openAppSettings(dialog1,which));
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    @Override
                    public void onRationaleNeeded() {
                        // The retry button calls connectBluetooth(true), which asks for the
                        // missing permissions again.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setMessage(texts.getText("11549"));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, texts.getText("11553"), (dialog1, which) -> dialog1.dismiss());
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, texts.getText("11554"), (dialog1, which) -> retryConnectBluetooth(dialog1,which));
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    private void retryConnectBluetooth(DialogInterface dialog, int which) {
                        connectBluetooth(true);
                    }

                    private void openAppSettings(DialogInterface dialog, int which) {
                        // Opens this app's details screen in the system settings, where
                        // permissions can be granted by hand.
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName())
                        );
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // NEW_TASK starts the settings screen as a separate task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
        );
    }

    /**
     * Activity result of the Bluetooth-enable request: retries the connection without asking again
     *
     * @param requestCode The request code passed originally to startActivity..
     * @param resultCode  ..and the result. This is the result of the intent
     * @param data        Any returned data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored. connectBluetooth checks the adapter again itself, so if the
        // user refuses, the dialog simply stays open.
        if (requestCode == REQUEST_ENABLE_BT) {
            connectBluetooth(false);
        }
    }

    /**
     * Handle a click on the offline button
     *
     * @param v The clicked view
     */
    private void onOfflineClick(View v) {
        dismiss();
    }

    /**
     * Connect via Bluetooth
     */
    private void connectBluetooth(boolean enableRequest) {
        // Works in three stages: adapter on, then permissions, then hand-off. When enableRequest
        // is false, an unmet stage returns without prompting, which stops the result callbacks
        // from looping.
        if (!ChecksKt.isBluetoothEnabled()) {
            if (enableRequest) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            String[] missingPermissions = ChecksKt.getMissingPermissions(getActivity());
            if (missingPermissions.length > 0) {
                if (enableRequest) {
                    // Runtime permission requests exist only from API 23; on older versions a
                    // missing permission leaves the call doing nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Request code 1 matches the check in onRequestPermissionsResult.
                        requestPermissions(missingPermissions, 1);
                    }
                }
            } else {
                AppModeManager modeMgr = MainApplication.getInstance().getAppModeManager();
                // Same default rule as the WiFi handler, with BLUETOOTH as the stored value.
                if (isDefaultSelected())
                    modeMgr.setConnectionDefault(AppModeManager.ConnectionDefault.BLUETOOTH);
                else
                    modeMgr.setConnectionDefault(AppModeManager.ConnectionDefault.NONE);

                // Close this dialog and wait for the selection of a Bluetooth device
                dismiss();
                // createConnectionDialog picks the next dialog based on the Bluetooth and location
                // state.
                DialogFragment dialog = DeviceListFragment.createConnectionDialog(getActivity(), loadDefaults);
                dialog.show(getFragmentManager(), "connection_dialog");
            }
        }
    }

    /**
     * Return true when the "default" radio-button is selected
     */
    private boolean isDefaultSelected() {
        // Only radio_default counts; radio_ask or no selection gives false, so the stored default
        // becomes NONE.
        return radioGroup.getCheckedRadioButtonId() == R.id.radio_default;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(ConnectionTypeFragment.class.getSimpleName());
    }
}
