package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DidProcessDataModelListener;
import nl.peldevel.servicetoolapp.business.controller.RequestFailedListener;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.Data;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Dialog for picking one option of a selection-type configuration item and sending it as a single
 * parameter write. It stays open until the send succeeds or the user cancels.
 */
public class SetSelectionParameterFragment extends DialogFragment implements View.OnClickListener, ConnectionStatusListener, DidProcessDataModelListener, RequestFailedListener {

    private ConfigurationItem m_configurationItem;
    private LocalizedString m_value;

    private List<String> m_selections = new ArrayList<>();

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private TextView m_titleText;
    private LinearLayout m_colorBar;
    private TextView m_descriptionText;
    private TextView m_configurationId;
    private Spinner m_selectionSpinner;
    private Button m_setButton;
    private Button m_cancelButton;

    private RelativeLayout m_coverView;
    private ProgressBar m_indicatorView;
    private TextView m_errorText;

    private boolean m_resettingCounters = false;
    private boolean m_errorOccured = false;
    private boolean m_sendingParameter;

    /**
     * Values are passed through setters rather than an argument bundle. The item must be non-null,
     * because onCreateView reads it without a check.
     */
    public static SetSelectionParameterFragment createSetSelectionParameterFragment(ConfigurationItem configurationItem, LocalizedString value) {
        SetSelectionParameterFragment fragment = new SetSelectionParameterFragment();
        fragment.setConfigurationItem(configurationItem);
        fragment.setValue(value);
        return fragment;
    }
    private void setConfigurationItem(ConfigurationItem configurationItem) {

        m_configurationItem = configurationItem;
    }
    private void setValue(LocalizedString value) {

        m_value = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_selection_parameter, container);

        // If the fragment hasn't been added (yet), then return
        if (!isAdded()) {
            // Without an attached fragment, no window settings, texts or listeners are set up.
            return view;
        }

        // @todo: Change hardcoded color string to dynamic color string derived from dynamic branding asset.
        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // requestFeature must run before the dialog's content is set, and DialogFragment sets that
        // content after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Retrieve the language parser.
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();

        // Retrieve the branding parser.
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        // Retrieve the user interface elements.
        m_titleText = (TextView)view.findViewById(R.id.titleText);
        m_colorBar = (LinearLayout)view.findViewById(R.id.colorBar);

        m_descriptionText = (TextView)view.findViewById(R.id.descriptionText);
        m_configurationId = (TextView)view.findViewById(R.id.configurationId);

        m_selectionSpinner = (Spinner)view.findViewById(R.id.selectionSpinner);

        m_setButton = (Button)view.findViewById(R.id.setButton);
        m_cancelButton = (Button)view.findViewById(R.id.cancelButton);

        m_coverView = (RelativeLayout)view.findViewById(R.id.coverView);
        m_indicatorView = (ProgressBar)view.findViewById(R.id.indicatorView);
        m_errorText = (TextView)view.findViewById(R.id.errorText);

        // Set the visibility of the cover view, indicator view, and the error text.
        if (m_resettingCounters) {
            m_indicatorView.setVisibility(View.VISIBLE);
            m_coverView.setVisibility(View.VISIBLE);
        } else {
            m_indicatorView.setVisibility(View.INVISIBLE);
            m_coverView.setVisibility(View.INVISIBLE);
        }
        // Like the cover above, the error text follows a field, so a rebuilt view still shows an
        // in-progress send or a previous failure.
        if (m_errorOccured) {
            m_errorText.setVisibility(View.VISIBLE);
        } else {
            m_errorText.setVisibility(View.INVISIBLE);
        }

        // Set the color of the color bar.
        m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));

        // Set the title, description, and configuration ID.
        m_titleText.setText(m_configurationItem.getLocalizedName().translateValue(m_languageParser));
        m_descriptionText.setText(m_configurationItem.getDescription().translateValue(m_languageParser));
        if (m_configurationItem.getCode() != null) {
            // The ID line is hidden when the item has no code.
            m_configurationId.setText(String.format("ID: %s", m_configurationItem.getCode()));
        } else {
            m_configurationId.setVisibility(View.GONE);
        }

        // Set the text, and click listeners of set and cancel buttons.
        m_setButton.setText(m_languageParser.textForId("1963"));
        m_setButton.setOnClickListener(this);
        m_cancelButton.setText(m_languageParser.textForId("819"));
        m_cancelButton.setOnClickListener(this);

        // First select the first item in the selection spinner.
        m_selectionSpinner.setSelection(0);

        // Set the static text.
        m_errorText.setText(m_languageParser.textForId("1972"));

        // Create the selections.
        createSelections();

        // Create an array adapter, and add a list of selections to the configuration item selection spinner.
        ArrayAdapter dataAdapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, m_selections.toArray());
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
        m_selectionSpinner.setAdapter(dataAdapter);

        // If the value is set, then...
        if (m_value != null) {

            // ... select the corresponding item in the selection spinner.
            int index = m_selections.indexOf(m_value.translateValue(m_languageParser));
            if (index >= 0) {
                m_selectionSpinner.setSelection(index);
            }
        }

        // Listeners are registered only after every view is bound, since the callbacks update
        // those views.
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setDidProcessDataModelListener(this);
        MainApplication.getMainApplication().getController().setRequestFailedListener(this);

        return view;
    }

    private void createSelections() {

        // Clear the selections list.
        m_selections.clear();

        // Retrieve the selections.
        Map<String, Object> selections = m_configurationItem.getSelections();

        // Retrieve the minimum and maximum value of the configuration item.
        Double minValue = m_configurationItem.getMinValue();
        // A missing bound becomes the widest double, so that side of the range never excludes an
        // option.
        Double maxValue = m_configurationItem.getMaxValue();

        // If the minimum value is null, then...
        if (minValue == null) {

            // ... then use the lowest value for a double.
            minValue = -Double.MAX_VALUE;
        }

        // If the maximum value is null, then...
        if (maxValue == null) {

            // ... then use the maximum value for a double.
            maxValue = Double.MAX_VALUE;
        }

        // Add the selections to the selections list, based on the minimum and maximum values.
        // It is possible that a selection provides an option that is outside the allowable minimum and maximum range, therefore there is the possibility to exclude selections.
        for (String value : selections.keySet()) {

            // Try to parse the value, do not use the option when it is outside the allowable range.
            Integer intValue = Data.tryParse(value);
            // Only keys that parse as integers are range-checked, and a key that does not parse is
            // always kept. With bounds 0 and 2, key "3" is dropped while "1" and a non-numeric key
            // stay.
            if (intValue != null && (!(intValue >= minValue && intValue <= maxValue))) {
                continue;
            }

            // If the selection is within the allowable range, then...
            // ... update the selections list with translated values.
            m_selections.add(((LocalizedString)selections.get(value)).translateValue(m_languageParser));
        }
    }

    @Override
    public void onDestroyView() {
        {
            Dialog dialog = getDialog();

            // For a retained instance, clearing the dismiss message stops the dialog from being
            // dismissed when only its view is torn down, such as on rotation.
            if ((dialog != null) && getRetainInstance())
                dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public void onClick(View view) {

        // If the view is the cancel button, then...
        if (view.equals(m_cancelButton)) {

            // ... then dismiss the dialog fragment.
            getDialog().dismiss();
        } else if (view.equals(m_setButton)) {

            m_sendingParameter = true;
            // Back presses and outside touches cannot close the dialog once a send has started.
            getDialog().setCancelable(false);
            Map<String, Object> parameters = new HashMap<>();

            // Create the parameter object.
            parameters.put("id", m_configurationItem.getConfigurationId());
            String value = m_selections.get(m_selectionSpinner.getSelectedItemPosition());
            for (String valueKey : m_configurationItem.getSelections().keySet()) {
                // The chosen entry is mapped back to its key by comparing translated text. If two
                // keys translate to the same text, the last match in iteration order wins. A
                // matching key that is not an integer string sends no value.
                if (((LocalizedString)m_configurationItem.getSelections().get(valueKey)).translateValue(m_languageParser).equals(value) == true) {
                    Integer intValue = Data.tryParse(valueKey);
                    if (intValue != null) parameters.put("trending.value", intValue);
                }
            }

            List<Map<String, Object>> parametersArray = new ArrayList<>();

            parametersArray.add(parameters);

            ParametersData parametersData = new ParametersData();

            parametersData.setParameters(parametersArray);

            // The flags are set before sendDataObject so that a reply arriving immediately still
            // passes the guards in the callbacks.
            m_resettingCounters = true;

            m_cancelButton.setEnabled(false);
            m_setButton.setEnabled(false);

            m_coverView.setVisibility(View.VISIBLE);
            m_indicatorView.setVisibility(View.VISIBLE);

            // Send the data object.
            MainApplication.getMainApplication().getController().sendDataObject(parametersData);
        }
    }

    @Override
    public void didProcessDataModel(ActionRequest lastRequest) {
        // Both flags are set only while a send from this dialog is in progress, so results for
        // other requests reported to this listener are ignored.
        if (!m_resettingCounters) return;
        if (!m_sendingParameter) return;

        if (lastRequest.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA)) {
            // The "data.to.send" parameter is expected to be a BoilerData, and only "parameter"
            // data is handled here.
            BoilerData boilerData = (BoilerData)lastRequest.getRequestParams().get("data.to.send");
            if (boilerData.getDataIdentifier().equals("parameter")) {
                if (isAdded()) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // View changes are posted to the UI thread, whichever thread delivers the
                        // callback. The isAdded and null activity checks skip this once the
                        // fragment is detached.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_resettingCounters = false;
                                m_errorOccured = false;
                                m_sendingParameter = false;

                                // Hide the indicator, the cover view and the error text.
                                m_indicatorView.setVisibility(View.INVISIBLE);
                                m_coverView.setVisibility(View.INVISIBLE);
                                m_errorText.setVisibility(View.INVISIBLE);

                                // Enable the cancel and set button, the cancel button is disabled while the request is running.
                                m_cancelButton.setEnabled(true);
                                m_setButton.setEnabled(true);

                                // Only success closes the dialog. The failure paths keep it open
                                // with the error text, so the user can retry or cancel.
                                getDialog().dismiss();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void requestFailed(ActionRequest lastRequest) {
        if (!m_resettingCounters) return;
        if (!m_sendingParameter) return;

        if (lastRequest.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA)) {
            BoilerData boilerData = (BoilerData) lastRequest.getRequestParams().get("data.to.send");
            if (boilerData.getDataIdentifier().equals("parameter")) {
                if (isAdded()) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_resettingCounters = false;
                                m_errorOccured = true;
                                m_sendingParameter = false;

                                m_coverView.setVisibility(View.INVISIBLE);
                                m_indicatorView.setVisibility(View.INVISIBLE);
                                m_errorText.setVisibility(View.VISIBLE);

                                // Enable the cancel and set button, the cancel button is disabled while the request is running.
                                m_cancelButton.setEnabled(true);
                                m_setButton.setEnabled(true);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void connectionHasSucceeded() {

    }

    /**
     * Unlike the request callbacks, a connection failure is not matched to a request type, so any
     * failure during a send shows the error text.
     */
    @Override
    public void connectionHasFailed(ConnectionState connectionState) {
        if (!m_resettingCounters) return;
        if (!m_sendingParameter) return;

        if (isAdded()) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_resettingCounters = false;
                        m_errorOccured = true;
                        m_sendingParameter = false;

                        m_coverView.setVisibility(View.INVISIBLE);
                        m_indicatorView.setVisibility(View.INVISIBLE);
                        m_errorText.setVisibility(View.VISIBLE);

                        // Enable the cancel and set button, the cancel button is disabled while the request is running.
                        m_cancelButton.setEnabled(true);
                        m_setButton.setEnabled(true);
                    }
                });
            }
        }
    }
}
