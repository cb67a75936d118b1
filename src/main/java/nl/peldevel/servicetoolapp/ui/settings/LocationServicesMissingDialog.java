/*
 * Shows an alert with localized texts that offers two ways on: the positive button opens the
 * system location settings screen, and the negative one closes the alert and shows the connection
 * type dialog instead.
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

public class LocationServicesMissingDialog extends DialogFragment {

    public LocationServicesMissingDialog() {
        // Empty constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LanguageManager languageParser = MainApplication.getInstance().getLanguageManager();

        // setCancelable(false) keeps the back key from closing the alert, so the user has to pick
        // one of the two buttons.
        return new AlertDialog.Builder(getActivity()).setMessage(languageParser.getText("11528"))
                .setCancelable(false)
                .setPositiveButton(languageParser.getText("818"), (dialog, id) -> {
                    getActivity().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton(languageParser.getText("819"), (dialog, id) -> {
                    dialog.dismiss();

                    // The connection dialog is added to the activity's support fragment manager
                    // under the tag "connection_dialog".
                    DialogFragment connectionDialog = new ConnectionTypeFragment();
                    connectionDialog.setRetainInstance(true); // Prevent it from being destroyed when changing the orientation
                    connectionDialog.show(getActivity().getSupportFragmentManager(), "connection_dialog");
                })
                .create();
    }
}
