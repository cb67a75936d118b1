/*
 * Builds a dialog with two choices, and because it can't be cancelled the user has to pick one:
 * open the system Bluetooth settings, or dismiss it and show ConnectionTypeFragment again.
 */
package nl.peldevel.servicetoolapp.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.ui.settings.bluetooth.ConnectionTypeFragment;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;

/**
 * Shown instead of the Bluetooth device selection while Bluetooth is off: opens the system
 * Bluetooth settings, or goes back to the connection type chooser.
 */
public class BluetoothSettingsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LanguageManager texts = MainApplication.getInstance().getLanguageManager();

        return new AlertDialog.Builder(getActivity()).setMessage(texts.getText("11529"))
                .setCancelable(false)
                .setPositiveButton(texts.getText("818"), (dialog, id) ->
                        getActivity().startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)))
                .setNegativeButton(texts.getText("819"), (dialog, id) -> {
                    dialog.dismiss();
                    DialogFragment connectionDialog = new ConnectionTypeFragment();
                    // Retained instance, so the chooser fragment survives configuration changes
                    // such as rotation.
                    connectionDialog.setRetainInstance(true);
                    // Shown with the tag "connection_dialog" on the hosting activity's fragment
                    // manager.
                    connectionDialog.show(getActivity().getSupportFragmentManager(), "connection_dialog");
                })
                .create();
    }
}
