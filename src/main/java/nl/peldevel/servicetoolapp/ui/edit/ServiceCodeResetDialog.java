/*
 * Shows the current service code and a second value from the view-model hub's service-code state,
 * and on set queues a "reset.servicecode" request. onClick disables input and sets resetting.
 * onSuccess swaps that flag for serviceCodeReset and requests "service.code" again, and the next
 * onServiceCodeChanged dismisses the dialog. During either stage, onCancelled, onError or any
 * gateway state change shows the error and re-enables input. The four flags and two strings are
 * saved and read back in onCreate, and onCreateView rebuilds the controls from them.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.ServiceCodeListener;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.ServiceCodeModel;
import nl.peldevel.servicetoolapp.service.task.TaskCallback;
import nl.peldevel.servicetoolapp.service.task.JsonRequestTask.JsonCallback;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public class ServiceCodeResetDialog extends DialogFragment implements View.OnClickListener, ConnectionObserver, JsonCallback, TaskCallback, ServiceCodeListener {

    private LanguageManager settings;

    private TextView titleText;
    private TextView value1Label;
    private TextView value1Field;
    private TextView value2Label;
    private TextView value2Field;
    private TextView descriptionLabel;
    private TextView descriptionSubLabel;

    private View coverView;
    private Button setButton, cancelButton;
    private TextView errorText;

    private ServiceCodeModel service;
    private String serviceCode;
    private String noYesCode;

    /**
     * Mirrors the last argument passed to setInputEnabled, so a rebuilt view gets the same enabled
     * state.
     */
    private boolean readyForInput = true;

    /* resetting service code is true after reset button is clicked and until
     * the reset action has succeeded
     */
    private boolean resetting = false;
    // If true an error has occurred which needs to be reported to the user
    private boolean errorOccurred = false;
    // If true the service code has been reset and only a refresh is needed
    private boolean serviceCodeReset = false;

    /**
     * Needs the views from onCreateView and a live dialog. Disabling input also blocks back and
     * outside-touch cancel. INVISIBLE keeps the cover's layout space. Error visibility follows
     * errorOccurred, not the enabled argument.
     */
    private void setInputEnabled(boolean enabled) {
        getDialog().setCancelable(enabled);
        cancelButton.setEnabled(enabled);

        setButton.setEnabled(enabled);

        if( enabled ) {
            coverView.setVisibility(View.INVISIBLE);
        } else {
            coverView.setVisibility(View.VISIBLE);
        }

        if(errorOccurred) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.INVISIBLE);
        }

        readyForInput = enabled;
    }

    /**
     * Acts only while a reset is pending or its service code update is awaited. Input is enabled
     * again and the error is shown, but resetting stays set.
     */
    @Override
    public void onCancelled() {

        // The flags are checked inside the posted Runnable, so they are read on the UI thread,
        // after whatever ran before it there.
        Activity activity = this.getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resetting || serviceCodeReset) {
                        errorOccurred = true;

                        setInputEnabled(true);
                        // Rewrites the same text that onCreateView set on the error view.
                        errorText.setText(settings.getText("1972"));
                    }
                }
            });
        }
    }

    @Override
    public void onError(String message) {
        // A failed reset ends like a cancelled one.
        onCancelled();
    }

    /**
     * Runs from the hub listener and once from onCreateView. Dismissing does not return early, so
     * the fields are still refreshed. A view rebuilt with serviceCodeReset set is therefore
     * dismissed right away.
     */
    @Override
    public void onServiceCodeChanged() {
        if(serviceCodeReset) {
            // The service code has been reset, so the dialog can be closed
            getDialog().dismiss();
        }

        // Always update service code model from session
        this.service = MainApplication.getInstance().getViewModelHub().getServiceCodeState();

        // Refresh the service code parameters if needed
        if( this.service.isStale() || this.service.hasNoEntries() ) {
            // Fetches again when the model is stale or has no entries. This dialog receives the
            // result as its TaskCallback.
            MainApplication.getInstance().getDeviceConnectionController().sendWithListener("service.code", this);
        }

        // A missing resource or value leaves the string as it was: the saved-state value, the
        // previous update, or null on a fresh start.
        Map<String, Object> serviceCodeResource = this.service.getServiceCode();
        if(serviceCodeResource != null) {
            Object value = serviceCodeResource.get("trending.value");

            if(value != null) {
                // The stored value is cast to LocalizedText and resolved with the current language
                // manager.
                this.serviceCode = ((LocalizedText) value).resolve(this.settings);
            }
        }

        Map<String, Object> otherEntryResource = this.service.findOtherEntry();
        if(otherEntryResource != null) {
            Object value = otherEntryResource.get("trending.value");

            if(value != null) {
                this.noYesCode = ((LocalizedText) value).resolve(this.settings);
            }
        }

        // The text is posted to the UI thread only while attached; the fields above were already
        // updated in any case.
        Activity activity = this.getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    value1Field.setText(serviceCode);
                    value2Field.setText(noYesCode);
                }
            });
        }
    }

    /**
     * While resetting or awaiting the refresh, any state change counts as a failure, whatever the
     * state value.
     */
    @Override
    public void onStateChanged(final GatewayStatus state) {

        Activity activity = this.getActivity();

        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resetting || serviceCodeReset) {
                        errorOccurred = true;

                        setInputEnabled(true);
                        errorText.setText(settings.getText("1972"));
                    }
                }
            });
        }
    }

    /**
     * Success sets serviceCodeReset so that the next onServiceCodeChanged() call dismisses the dialog, then
     * starts a refresh.
     */
    @Override
    public void onSuccess() {

        Activity activity = this.getActivity();

        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first success after a click acts. The refresh below also reports to
                    // this dialog, and by then resetting is false, so that report does nothing.
                    if (resetting) {
                        resetting = false;
                        // Set before the refresh is sent, so the service-code update it brings
                        // finds the flag and dismisses the dialog.
                        serviceCodeReset = true;

                        MainApplication.getInstance().getDeviceConnectionController().sendWithListener("service.code", ServiceCodeResetDialog.this);
                    }
                }
            });
        }
    }

    @Override
    public void onReset() {
        //no-op
    }

    @Override
    public void onClick(View v) {
        if( v.equals(this.cancelButton) ) {
            getDialog().dismiss();
        } else if( v.equals(this.setButton) ) {
            // Input goes off before the request is queued, so a second press cannot queue another
            // reset.
            this.setInputEnabled(false);

            resetting = true;
            errorOccurred = false;

            MainApplication.getInstance().getDeviceConnectionController().queueRequestWithCallback("reset.servicecode", ServiceCodeResetDialog.this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Look up shared instances
        this.settings = MainApplication.getInstance().getLanguageManager();

        // A fresh start uses the idle defaults and leaves both strings null until the first
        // service-code update.
        if( savedInstanceState == null ) {

            readyForInput = true;
            resetting = false;
            errorOccurred = false;
            serviceCodeReset = false;
        } else {

            // Restores what onSaveInstanceState wrote; a missing key falls back to an empty string
            // or to the idle default.
            serviceCode = savedInstanceState.getString("service.code", "");
            noYesCode = savedInstanceState.getString("no.yes.code", "");

            readyForInput = savedInstanceState.getBoolean("ready_for_input", true);
            resetting = savedInstanceState.getBoolean("resetting_service_code", false);
            errorOccurred = savedInstanceState.getBoolean("error_occured", false);
            serviceCodeReset = savedInstanceState.getBoolean("service_code_reset", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Requested before the layout is inflated and the dialog window gets its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_reset_servicecode, container, false);

        // View lookups
        titleText = (TextView) view.findViewById(R.id.titleText);
        value1Label = (TextView) view.findViewById(R.id.value1Label);
        value1Field = (TextView) view.findViewById(R.id.value1Field);
        value2Label = (TextView) view.findViewById(R.id.value2Label);
        value2Field = (TextView) view.findViewById(R.id.value2Field);
        descriptionLabel = (TextView) view.findViewById(R.id.descriptionLabel);
        descriptionSubLabel = (TextView) view.findViewById(R.id.descriptionSubLabel);


        // Set the labels for the parameters
        value1Label.setText(this.settings.getText("2040"));
        value2Label.setText(this.settings.getText("2060"));
        descriptionLabel.setText(this.settings.getText("2043"));
        descriptionSubLabel.setText(this.settings.getText("2044"));

        titleText.setText(this.settings.getText("2042"));

        this.cancelButton = (Button) view.findViewById(R.id.cancelButton);
        this.cancelButton.setText(this.settings.getText("819"));
        this.cancelButton.setOnClickListener(this);

        this.setButton = (Button) view.findViewById(R.id.setButton);
        this.setButton.setText(this.settings.getText("1983"));
        this.setButton.setOnClickListener(this);

        this.errorText = (TextView) view.findViewById(R.id.errorText);
        this.errorText.setText(this.settings.getText("1972"));
        this.coverView = view.findViewById(R.id.coverView);

        // Update GUI based on state var
        setInputEnabled(readyForInput);

        // Both listeners pair with the removals in onDestroyView, so callbacks stop once the view
        // is gone.
        MainApplication.getInstance().getViewModelHub().addItemListener(this);
        MainApplication.getInstance().getViewModelHub().addServiceCodeListener(this);

        // Pass along onServiceCodeChanged directly for updating the GUI
        onServiceCodeChanged();

        return view;
    }

    @Override
    public void onDestroyView() {

        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        MainApplication.getInstance().getViewModelHub().removeServiceCodeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(ServiceCodeResetDialog.class.getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate exactly, including "error_occured". A key
        // changed on one side only is lost and falls back to its default.
        super.onSaveInstanceState(outState);
        // Save fields to be able to repopulate, if needed
        outState.putString("service.code", serviceCode);
        outState.putString("no.yes.code", noYesCode);

        outState.putBoolean("ready_for_input", readyForInput);
        outState.putBoolean("resetting_service_code", resetting);
        outState.putBoolean("error_occured", errorOccurred);
        outState.putBoolean("service_code_reset", serviceCodeReset);
    }

    @Override
    public void onFinished() {}
}
