/*
 * Shows a dialog for editing one configured parameter, checks the entry against the item's minimum
 * and maximum, and sends it to the application's controller. The static factory supplies the
 * configuration item and current value, and onCreateView fills the views from them and registers
 * the dialog for three controller callbacks. Pressing set builds a one-entry parameter list, locks
 * the controls under a cover and progress indicator, and raises two in-flight flags. The callbacks
 * act only while both flags are up, and on the UI thread they either dismiss the dialog or unlock
 * it and show the error text.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DidProcessDataModelListener;
import nl.peldevel.servicetoolapp.business.controller.RequestFailedListener;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * The dialog serves as its own click and editor listener as well as the controller's listener, so
 * button presses and send results all reach this one instance and its shared flags.
 */
public class SetValueParameterFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener, ConnectionStatusListener, DidProcessDataModelListener, RequestFailedListener {

    /**
     * Supplies precision, range, code, texts, unit and the id that is sent; it is used without a
     * null check in onCreateView, so it must be set through the factory first.
     */
    private ConfigurationItem m_configurationItem;
    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;
    private TextView m_titleText;
    private LinearLayout m_colorBar;
    private TextView m_configurationId;
    private TextView m_descriptionText;
    private EditText m_valueField;
    private TextView m_unitText;
    private TextView m_rangeText;
    private Button m_setButton;
    private Button m_cancelButton;
    private RelativeLayout m_coverView;
    private ProgressBar m_indicatorView;
    private TextView m_errorText;

    /**
     * Created only in onCreateView, so the range checks and the set path depend on the view having
     * been built. The US locale makes the dot the decimal separator.
     */
    private NumberFormat m_numberFormat;
    /**
     * True from the moment a send starts until a callback answers it; onCreateView reads it to
     * decide whether the cover and indicator start out visible.
     */
    private boolean m_resettingCounters = false;
    /**
     * Records that the last send failed, so a rebuilt view shows the error text again.
     */
    private boolean m_errorOccured = false;
    /**
     * Raised and cleared together with m_resettingCounters; every callback returns early unless
     * both are true.
     */
    private boolean m_sendingParameter;

    /**
     * The original type of this value picks the path: Double is parsed and range-checked, while
     * String is sent as typed.
     */
    private Value m_value;

    /**
     * Stores the item and value directly in the new instance through the private setters rather
     * than in an arguments bundle.
     */
    public static SetValueParameterFragment createSetValueParameterFragment(ConfigurationItem _configurationItem, Value _parameter) {
        SetValueParameterFragment fragment = new SetValueParameterFragment();
        fragment.setConfigurationItem(_configurationItem);
        fragment.setValue(_parameter);
        return fragment;
    }

    private void setConfigurationItem(ConfigurationItem _configurationItem){
        m_configurationItem = _configurationItem;
    }

    private void setValue(Value _value) {
        m_value = _value;
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {

        View rootView = _inflater.inflate(R.layout.fragment_edit_value_parameter, _container);

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        m_titleText = (TextView) rootView.findViewById( R.id.titleText );
        m_colorBar = (LinearLayout) rootView.findViewById( R.id.colorBar );
        m_configurationId = (TextView) rootView.findViewById( R.id.configurationId );
        m_descriptionText = (TextView) rootView.findViewById( R.id.descriptionText );
        m_rangeText = (TextView) rootView.findViewById( R.id.rangeText );
        m_valueField = (EditText) rootView.findViewById( R.id.valueField );
        m_unitText = (TextView) rootView.findViewById( R.id.unitText );
        m_setButton = (Button)rootView.findViewById( R.id.setButton );
        m_cancelButton = (Button)rootView.findViewById( R.id.cancelButton );
        m_coverView = (RelativeLayout)rootView.findViewById( R.id.coverView );
        m_indicatorView = (ProgressBar)rootView.findViewById( R.id.indicatorView );
        m_errorText = (TextView)rootView.findViewById( R.id.errorText );

        // Both the minimum and maximum fraction digits equal the precision; for example, precision
        // 1 formats 21.5 as "21.5".
        m_numberFormat = NumberFormat.getInstance(Locale.US);
        m_numberFormat.setMaximumFractionDigits(m_configurationItem.getPrecision());
        m_numberFormat.setMinimumFractionDigits(m_configurationItem.getPrecision());

        // Brings the busy and error states back from the flags when the view is created again
        // during or after a send.
        if(m_resettingCounters){
            m_indicatorView.setVisibility(View.VISIBLE);
            m_coverView.setVisibility(View.VISIBLE);
        }else{
            m_indicatorView.setVisibility(View.INVISIBLE);
            m_coverView.setVisibility(View.INVISIBLE);
        }

        if(m_errorOccured){
            m_errorText.setVisibility(View.VISIBLE);
        }else{
            m_errorText.setVisibility(View.INVISIBLE);
        }

        m_colorBar.setBackgroundColor( Color.parseColor( m_brandingParser.getColorString("secondary") ) );

        m_titleText.setText( m_configurationItem.getLocalizedName().translateValue( m_languageParser ) );

        // A missing code hides the ID line with GONE, so the line also takes up no space.
        if( m_configurationItem.getCode() != null) {
            m_configurationId.setText( String.format("ID: %s", m_configurationItem.getCode() ) );
        }else {

            m_configurationId.setVisibility(View.GONE);

        }

        m_descriptionText.setText( m_configurationItem.getDescription().translateValue(m_languageParser) );

        // range
        m_rangeText.setText(getRangeText());

        // set
        m_setButton.setText( m_languageParser.textForId("1963") );
        m_setButton.setOnClickListener(this);

        // cancel
        m_cancelButton.setText( m_languageParser.textForId("819") );
        m_cancelButton.setOnClickListener(this);

        // value
        if(m_value != null){
            m_valueField.setText(m_value.format(null,m_languageParser));
        }

        // Unsigned decimal is the default. A negative minimum such as -10 allows a sign, and it is
        // checked before the String case. A String value gets only the no-suggestions flag,
        // without a number class.
        int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        if(m_configurationItem.getMinValue() != null && m_configurationItem.getMinValue() < 0) {
            inputType = InputType.TYPE_CLASS_NUMBER |  InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        }else if(m_value != null && m_value.originalValue() instanceof String){
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        // The key listener is set before the input type, and it allows no minus sign and no comma.
        if(m_configurationItem.getPrecision() > 0){
            // Restrict input to digits and a dot for values with decimals
            m_valueField.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        }

        m_valueField.setInputType(inputType);

        m_valueField.setOnEditorActionListener(this);

        if(m_configurationItem != null && m_configurationItem.getUnit() != null) {
            m_unitText.setText(m_configurationItem.getUnit().translateValue(m_languageParser));
        }

        m_errorText.setText( m_languageParser.textForId("1972") );

        // The three listeners carry the result of a send started by the set button back to this
        // dialog.
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setDidProcessDataModelListener(this);
        MainApplication.getMainApplication().getController().setRequestFailedListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keeps a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView _view, int _actionId, KeyEvent _keyEvent) {
        // Recolors the text after each editor action, red when out of range and black otherwise.
        if( valueLowerThanMin() || valueGreaterThanMax() ){
            m_valueField.setTextColor(Color.parseColor("#cc0000"));
        }else{
            m_valueField.setTextColor(Color.parseColor("#000000"));
        }

        // Returning false leaves the event unconsumed, so the editor's default action still runs.
        return false;
    }

    @Override
    public void onClick( View _view ) {

        if(_view.equals(m_cancelButton)){
            getDialog().dismiss();
        } else if( _view.equals(m_setButton ) ){
            // An out-of-range value is only marked red, and nothing is sent.
            if(valueLowerThanMin() || valueGreaterThanMax()) {
                m_valueField.setTextColor(Color.parseColor("#cc0000"));
            }else {
                // The dialog is made non-cancelable before parsing, so a running send cannot be
                // closed with back or an outside touch.
                m_sendingParameter = true;
                getDialog().setCancelable(false);
                m_valueField.setTextColor(Color.parseColor("#000000"));
                // The controller receives a map with "id" set to the configuration id and
                // "trending.value" set to the new value.
                Map parameterMap = new HashMap<String, Object>();
                parameterMap.put("id", m_configurationItem.getConfigurationId());
                try {
                    // For a Double, a typed "21,5" becomes "21.5" and is sent as the double 21.5;
                    // any other type is sent as the raw text of the field.
                    if (m_value.originalValue() instanceof Double) {
                        parameterMap.put("trending.value", m_numberFormat.parse(getDoubleValue().replace(",",".")).doubleValue());
                    } else {
                        parameterMap.put("trending.value", m_valueField.getText().toString());
                    }
                }catch(ParseException exception){
                    Log.e(getTag(),"ParseException whilst sending value parameter",exception);
                    m_valueField.setTextColor(Color.parseColor("#cc0000"));
                    getDialog().setCancelable(true);
                    return;
                }

                List parametersList = new ArrayList<Map<String, Object>>();
                parametersList.add(parameterMap);

                ParametersData parametersData = new ParametersData();
                parametersData.setParameters(parametersList);

                // All controls are locked and both flags are up before the send starts, so a
                // callback that arrives early still passes the flag checks.
                m_cancelButton.setEnabled(false);
                m_setButton.setEnabled(false);
                m_valueField.setEnabled(false);
                m_resettingCounters = true;
                m_coverView.setVisibility(View.VISIBLE);
                m_indicatorView.setVisibility(View.VISIBLE);
                MainApplication.getMainApplication().getController().sendDataObject(parametersData);
            }
        }

    }

    @Override
    public void connectionHasFailed(ConnectionState connectionState) {
        // Without an active send from this dialog, a connection failure is ignored.
        if( !m_resettingCounters){
            return;
        }

        if(!m_sendingParameter){
            return;
        }

        // A detached fragment has no dialog or activity to update.
        if( !isAdded() ){
            return;
        }

        Activity activity = getActivity();
        if(activity != null){
            // The UI changes are posted to the activity's UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On failure the dialog stays open and unlocked with the error text showing,
                    // so the user can retry or cancel.
                    getDialog().setCancelable(true);
                    m_resettingCounters = false;
                    m_errorOccured = true;
                    m_sendingParameter = false;
                    m_coverView.setVisibility(View.INVISIBLE);
                    m_indicatorView.setVisibility(View.INVISIBLE);
                    m_errorText.setVisibility(View.VISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_setButton.setEnabled(true);
                    m_valueField.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void connectionHasSucceeded(){
        // ignore
    }

    @Override
    public void didProcessDataModel(ActionRequest _actionRequest) {

        if(!m_resettingCounters){
            return;
        }

        if(!m_sendingParameter){
            return;
        }

        // Only completed SEND_DATA requests count, and only when the data sent under
        // "data.to.send" has the identifier "parameter".
        if(!(_actionRequest.getRequestedAction()).equals(ActionRequest.RequestedAction.SEND_DATA)){
            return;
        }

        Map<String,Object> params = _actionRequest.getRequestParams();
        BoilerData dataToConfigure = (BoilerData) params.get("data.to.send");
        if (!dataToConfigure.getDataIdentifier().equals("parameter")) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears both flags and the error before dismissing, so the dialog closes only
                    // after the controller reports the parameter as processed.
                    m_resettingCounters = false;
                    m_errorOccured = false;
                    m_sendingParameter = false;
                    m_indicatorView.setVisibility(View.INVISIBLE);
                    m_coverView.setVisibility(View.INVISIBLE);
                    m_errorText.setVisibility(View.INVISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_setButton.setEnabled(true);
                    m_valueField.setEnabled(true);
                    getDialog().dismiss();
                }
            });
        }
    }

    @Override
    public void requestFailed(ActionRequest _actionRequest) {

        if(!m_resettingCounters){
            return;
        }

        if(!m_sendingParameter){
            return;
        }

        // Uses the same filters as didProcessDataModel, so failures of unrelated requests leave
        // the dialog locked.
        if(!(_actionRequest.getRequestedAction()).equals(ActionRequest.RequestedAction.SEND_DATA)){
            return;
        }

        Map<String,Object> params = _actionRequest.getRequestParams();
        BoilerData dataToConfigure = (BoilerData) params.get("data.to.send");
        if (!dataToConfigure.getDataIdentifier().equals("parameter")) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlocks the dialog and shows the error, just as after a connection failure.
                    getDialog().setCancelable(true);
                    m_resettingCounters = false;
                    m_errorOccured = true;
                    m_sendingParameter = false;
                    m_coverView.setVisibility(View.INVISIBLE);
                    m_indicatorView.setVisibility(View.INVISIBLE);
                    m_errorText.setVisibility(View.VISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_setButton.setEnabled(true);
                    m_valueField.setEnabled(true);
                }
            });
        }
    }

    /**
     * Returns true only for a non-empty field. With a Double value it compares the parsed number:
     * for example, minimum 10 and "9.5" gives true. A String value, a parse failure, a missing
     * minimum or a missing item give false. An original value of any other type reaches the final
     * true.
     */
    private boolean valueLowerThanMin(){
        if(m_configurationItem == null){
            return false;
        }
        if(m_configurationItem.getMinValue() != null) {
            if(m_valueField.getText() != null && !m_valueField.getText().toString().isEmpty()) {
                try {
                    if (m_value.originalValue() instanceof Double) {
                        // The comma is replaced here as well, so on every SDK version a comma is
                        // parsed as a decimal dot.
                        Double value = m_numberFormat.parse(getDoubleValue().replace(",",".")).doubleValue();
                        return value.compareTo(m_configurationItem.getMinValue()) < 0;

                    } else if (m_value.originalValue() instanceof String){
                        return false;
                    }
                }catch(ParseException exception){
                    Log.e(getTag(),"ParseException whilst sending value parameter",exception);
                    // An unparsable entry does not count as below the minimum; the set path then
                    // fails on the same parse.
                    return false;
                }
                return true;
            }
        }else{
            Log.i(getTag(),"No parameter minimum value specified in the configuration");
        }

        return false;
    }

    @NonNull
    private String getDoubleValue() {
        // Returns the raw text of the field, adjusted only for the SDK version.
        String value = m_valueField.getText().toString();

        // Below SDK 26 a comma is replaced by a dot
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            value = value.replace(",", ".");
        }
        return value;
    }

    /**
     * Mirrors valueLowerThanMin for the maximum. For example, maximum 90 and "95" gives true, and
     * an original value that is neither Double nor String also gives true.
     */
    private boolean valueGreaterThanMax(){
        if(m_configurationItem == null){
            return false;
        }
        if(m_configurationItem.getMaxValue() != null) {
            if(m_valueField.getText() != null && !m_valueField.getText().toString().isEmpty()) {
                try {
                    if (m_value.originalValue() instanceof Double) {
                        Double value = m_numberFormat.parse(getDoubleValue().replace(",",".")).doubleValue();
                        // The values are compared as Double objects, so a value equal to the
                        // maximum is still in range.
                        return value.compareTo(m_configurationItem.getMaxValue()) > 0;
                    } else if (m_value.originalValue() instanceof String){
                        return false;
                    }
                }catch(ParseException exception){
                    Log.e(getTag(),"ParseException whilst sending value parameter",exception);
                    return false;
                }
                return true;
            }
        }else{
            Log.i(getTag(),"No parameter maximum value specified in the configuration");
        }

        return false;
    }

    @SuppressLint("DefaultLocale")
    private String getRangeText() {
        String ret = null;

        if (m_configurationItem.getMinValue() != null && m_configurationItem.getMaxValue() != null) {
            ret = String.format(Locale.US, "%." + m_configurationItem.getPrecision() + "f ... %." + m_configurationItem.getPrecision() + "f", m_configurationItem.getMinValue(), m_configurationItem.getMaxValue());
        } else if (m_configurationItem.getMinValue() != null && m_configurationItem.getMaxValue() == null) {
            ret = String.format(Locale.US, "%." + m_configurationItem.getPrecision() + "f ...", m_configurationItem.getMinValue());
        } else if (m_configurationItem.getMinValue() == null && m_configurationItem.getMaxValue() != null){
            ret = String.format(Locale.US, "... %." + m_configurationItem.getPrecision() + "f", m_configurationItem.getMaxValue());
        }

        // With no bounds at all, ret stays null and an empty string is returned, so the range
        // label is left blank.
        return ret == null ? "" : ret;
    }
}
