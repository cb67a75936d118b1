/*
 * Shows a non-cancelable dialog where the user picks Bluetooth, Wi-Fi or offline, and uses a radio
 * group to choose whether that choice becomes the default. Wi-Fi switches the app mode at once,
 * and offline only closes the dialog. Bluetooth first runs doBleChecks, which asks to enable
 * Bluetooth or grant missing permissions. The check is run again, without making new requests,
 * from onActivityResult and onRequestPermissionsResult. Once it passes, the dialog records the
 * default and opens the Bluetooth device selection.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import nl.peldevel.ble.ChecksKt;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class SelectConnectionTypeFragment extends DialogFragment {
    // Request codes for Bluetooth permissions and enabling Bluetooth
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_BLUETOOTH = 2;

    /**
     * Read in onCreate and passed on when the device-selection dialog is created.
     */
    public static final String ARG_LOAD_DEFAULT_DEVICE = "ConnectionType.load.defaults";
    private static final String CONNECTIONTYPE_PREFERENCES = "connection.type.preferences";

    // Views
    private RadioGroup m_defaultRadioGroup;

    // Variables
    private boolean mloadDefaultDevice;

    /**
     * Initialised at construction, so the application object must already exist when this fragment
     * is created.
     */
    private LanguageParser m_languageParser = MainApplication.getMainApplication().getLanguageParser();

    private View.OnClickListener onBluetoothClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Requests are allowed here; the re-checks that follow the request callbacks run
            // without requesting again.
            doBleChecks(true);
        }
    };

    private View.OnClickListener onwifiClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The mode is switched first. The default is then set to WIFI, or to NONE when the ask
            // option is chosen, which clears any remembered type.
            final AppModeController appModeController = MainApplication.getMainApplication().getAppModeController();
            appModeController.goToWifiMode();

            if (isDefaultSelected()) {
                appModeController.setDefaultConnectionType(AppModeController.ConnectionType.WIFI);
            } else {
                appModeController.setDefaultConnectionType(AppModeController.ConnectionType.NONE);
            }

            dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mloadDefaultDevice = getArguments().getBoolean(ARG_LOAD_DEFAULT_DEVICE, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout to be inflated for this fragment
        setCancelable(false);
        View view = inflater.inflate(R.layout.fragment_select_connection_type, container, false);

        TextView title = view.findViewById(R.id.titleText);
        title.setText(m_languageParser.textForId("11519"));

        TextView description = view.findViewById(R.id.descriptionText);
        description.setText(m_languageParser.textForId("11521"));

        TextView radioIsDefault = view.findViewById(R.id.radio_ask);
        radioIsDefault.setText(m_languageParser.textForId("11522"));

        TextView defaultText = view.findViewById(R.id.radio_default);
        defaultText.setText(m_languageParser.textForId("11523"));

        m_defaultRadioGroup = view.findViewById(R.id.radio_group_default);

        Button bluetooth = view.findViewById(R.id.button_bluetooth);
        bluetooth.setText(m_languageParser.textForId("11524"));
        bluetooth.setOnClickListener(onBluetoothClick);

        Button wifi = view.findViewById(R.id.button_wifi);
        wifi.setText(m_languageParser.textForId("1990"));
        wifi.setOnClickListener(onwifiClick);

        Button offline = view.findViewById(R.id.button_offline);
        offline.setText(m_languageParser.textForId("1986"));
        // Offline leaves the app mode and the stored default unchanged.
        offline.setOnClickListener(v -> dismiss());

        return view;
    }


    @RequiresApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void doBleChecks(boolean requestPermissions) {
        // Check if bluetooth is enabled
        if (!ChecksKt.isBluetoothEnabled()) {
            if (requestPermissions) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
            }
        } else {
            // Check if all permissions are in place
            String[] neededPermissions = ChecksKt.getMissingPermissions(getActivity());
            if (neededPermissions.length > 0) {
                if (requestPermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Requesting through the fragment routes the result to this fragment's
                    // onRequestPermissionsResult. Below API 23 nothing is requested and the dialog
                    // stays open.
                    requestPermissions(neededPermissions, REQUEST_PERMISSIONS);
                }
            }
            else {
                AppModeController appModeController = MainApplication.getMainApplication().getAppModeController();
                // Bluetooth mode is entered here only when the default option is selected. Without
                // it only NONE is stored, and the device dialog still follows.
                if (isDefaultSelected()) {
                    appModeController.gotoMode(AppModeController.ApplicationMode.BLUETOOTH_MODE, null);
                    appModeController.setDefaultConnectionType(AppModeController.ConnectionType.BLUETOOTH);
                } else {
                    appModeController.setDefaultConnectionType(AppModeController.ConnectionType.NONE);
                }
                dismiss();
                // Continue with selecting a Bluetooth device
                DialogFragment selectBluetoothDeviceFragment = SelectDeviceFragment.getBluetoothSelectFragment(getActivity(), mloadDefaultDevice);
                selectBluetoothDeviceFragment.show(getFragmentManager(),"connection_dialog");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code is not checked; any permission result triggers a fresh check of the
        // actual state.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // check permissions again, do not request permission again, because the method is also called when the
        // user denies the request
        doBleChecks(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, because doBleChecks reads the current Bluetooth state; a
        // refusal leaves this dialog open.
        if (requestCode == REQUEST_BLUETOOTH){
            doBleChecks(false);
        }
    }

    /**
     * True only when the default radio is checked; the ask option or no selection both give false.
     */
    private boolean isDefaultSelected() {
        return m_defaultRadioGroup.getCheckedRadioButtonId() == R.id.radio_default;
    }
}
