/*
 * Edits a numeric or text product parameter and writes it to the connected device. onCreateView
 * fills the field from the current Value, shows the configured range and unit, and picks the
 * keyboard type. The editor action and the set button both run the range and precision checks and
 * colour the text red when one fails. A valid set builds a one-parameter ParameterModel, parsing
 * Double values with a Locale.US NumberFormat and sending other values as raw text, then queues it
 * with this dialog as callback. A write counts as pending only while both submitting and waiting
 * are true; onStored dismisses, and onCancelled, onError and onStateChanged show the error text
 * and unlock the controls.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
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

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.ParameterModel;
import nl.peldevel.servicetoolapp.model.Value;
import nl.peldevel.servicetoolapp.service.task.DeviceUpdateTask.DeviceCallback;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Acts as the editor listener, connection observer and device callback itself, so one instance is
 * registered with the field, the view model hub and the request queue.
 */
public class ValueParameterDialog extends DialogFragment implements View.OnClickListener, EditText.OnEditorActionListener, ConnectionObserver, DeviceCallback {
    /**
     * True from queueing the request until a callback ends the write; onCreateView uses it to
     * restore the cover after the view is recreated.
     */
    private boolean submitting = false;
    /**
     * Set when a pending write ends without being stored; onCreateView reads it to show the error
     * text again.
     */
    private boolean failed = false;
    /**
     * Set at the start of a valid set click, before parsing, and cleared again if parsing fails.
     * It can therefore be true while submitting is still false.
     */
    private boolean waiting;
    private TextView titleView;
    private LinearLayout colorBar;
    private TextView configurationIdView;
    private TextView descriptionView;
    private TextView rangeView;
    private EditText valueField;
    private TextView unitView;
    private Button setButton;
    private Button cancelButton;
    private RelativeLayout coverView;
    private ProgressBar indicatorView;
    private TextView errorView;
    /**
     * Created in onCreateView, so the checks and the set click depend on the view having been
     * built first.
     */
    private NumberFormat numberFormat;

    private LanguageManager translator;
    private BrandingConfig colorScheme;
    private ProductRecord config;
    /**
     * Current parameter value. The runtime type of getValue() decides between numeric parsing and
     * sending text.
     */
    private Value value;

    public ValueParameterDialog() {
    }

    /**
     * Stores config and value directly on the instance. onCreateView dereferences config and
     * value, so neither may be null.
     */
    public static ValueParameterDialog newInstance(ProductRecord config, Value value) {
        ValueParameterDialog f = new ValueParameterDialog();

        f.setConfig(config);
        f.setValue(value);

        return f;
    }

    /**
     * A comma becomes a dot, so "12,5" gives "12.5". numberFormat uses Locale.US,
     * where a comma would be read as a grouping separator.
     */
    private String getInputText() {
        String inText = valueField.getText().toString();
        inText = inText.replace(",", ".");
        return inText;
    }

    @SuppressLint("DefaultLocale")
    private String formatRange() {
        String range = null;

        if(config.getMaxValue() != null && config.getMinValue() != null && config.getIndex() != null) {
            range = String.format(Locale.US,"%." + config.getIndex() + "f ... %." + config.getIndex() + "f", config.getMaxValue(), config.getMinValue());
        } else if(config.getMaxValue() != null && config.getMinValue() == null && config.getIndex() != null) {
            range = String.format(Locale.US,"%." + config.getIndex() + "f ...", config.getMaxValue());
        } else if(config.getMaxValue() == null && config.getMinValue() != null && config.getIndex() != null) {
            range = String.format(Locale.US,"... %." + config.getIndex() + "f", config.getMinValue());
        }

        if(range == null) {
            range = "";
        }

        return range;
    }

    private boolean isPrecisionInvalid() {
        // Returns false for text fields (the input type onCreateView picks for String values),
        // missing config or precision, empty input and non-Double values. Only otherwise does it
        // count decimals.
        if(valueField.getInputType() == InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS){
            return false;
        }

        if(config == null) {
            return false;
        }

        if(config.getIndex() == null) {
            Log.i(getTag(), "No parameter precision value specified in the configuration");
            return false;
        } else {
            if ((valueField.getText() == null) || valueField.getText().toString().isEmpty()) {
                return false;
            }

            if (! (value.getValue() instanceof Double)) {
                return false;
            }

            // Splits on dots after comma conversion. E.g. with index 1, "12,55" gives ["12","55"],
            // two decimals, so it is invalid, and "1.2.3" has three parts. "12." splits to ["12"]
            // because split drops trailing empties, so it passes.
            String[] values = getInputText().split("\\.");
            if (values.length > 2) {  // Only a single decimal point is allowed
                return true;
            }

            // Check the maximum number of allowed decimal places
            return (values.length == 2) && (values[1].length() > config.getIndex());
        }
    }

    private void setConfig(ProductRecord config) {
        this.config = config;
    }

    private void setValue(Value value) {
        this.value = value;
    }

    /**
     * Returns true when the parsed input is greater than config.getMinValue(). A missing
     * getMinValue, empty input, String values and parse failures give false, while a value of any
     * other type gives true.
     */
    private boolean isAboveMaximum() {
        if(config == null) {
            return false;
        }

        if(config.getMinValue() == null) {
            Log.i(getTag(), "No parameter maximum value specified in the configuration");
            return false;
        } else {
            if ((valueField.getText() == null) || valueField.getText().toString().isEmpty()) {
                return false;
            }
            try {
                if(value.getValue() instanceof Double) {
                    // NumberFormat.parse reads only the leading number, so "12abc" parses as 12.
                    // Commas become dots first, so "1,000" parses as 1.0, not 1000.
                    return Double.valueOf(numberFormat.parse(getInputText()).doubleValue()).compareTo(config.getMinValue()) > 0;
                } else if (value.getValue() instanceof String) {
                    return false;
                }
            } catch(ParseException e) {
                Log.e(getTag(), "ParseException whilst sending value parameter", e);
                return false;
            }
            return true;
        }
    }

    /**
     * Returns true when the parsed input is less than config.getMaxValue(). It has the same false
     * cases as isAboveMaximum, and likewise gives true for other value types.
     */
    private boolean isBelowMinimum() {
        if(config == null) {
            return false;
        }

        if(config.getMaxValue() == null) {
            Log.i(getTag(), "No parameter minimum value specified in the configuration");
            return false;
        } else {
            if ((valueField.getText() == null) || valueField.getText().toString().isEmpty()) {
                return false;
            }
            try {
                if(value.getValue() instanceof Double) {
                    return Double.valueOf(numberFormat.parse(getInputText().replace(",", ".")).doubleValue()).compareTo(config.getMaxValue()) < 0;
                } else if (value.getValue() instanceof String) {
                    return false;
                }
            } catch(ParseException e) {
                Log.e(getTag(), "ParseException whilst sending value parameter", e);
                return false;
            }
            return true;
        }
    }

    @Override
    public void onCancelled() {
        // Both flags must be set, so callbacks arriving before the request is queued, or after the
        // write ended, change nothing.
        if(!submitting) {
            return;
        }

        if(!waiting) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        Activity activity = getActivity();

        if (activity != null) {
            // Posted so the view changes run on the UI thread, whichever thread delivers the
            // callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submitting = false;
                    failed = true;
                    waiting = false;

                    coverView.setVisibility(View.INVISIBLE);
                    indicatorView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    valueField.setEnabled(true);
                    // Cancellable again so the user can correct the value, retry or close.
                    getDialog().setCancelable(true);
                }
            });
        }
    }

    @Override
    public void onStateChanged(GatewayStatus status) {
        if(!submitting) {
            return;
        }

        if(!waiting) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        Activity activity = getActivity();

        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submitting = false;
                    failed = true;
                    waiting = false;

                    coverView.setVisibility(View.INVISIBLE);
                    indicatorView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    valueField.setEnabled(true);
                    getDialog().setCancelable(true);
                }
            });
        }
    }

    @Override
    public void onFinished() {
        // Not implemented
    }

    @Override
    public void onClick(View view) {
        if(view.equals(cancelButton)) {
            getDialog().dismiss();
        } else if(view.equals(setButton)) {
            // Checks run in this order and stop at the first true. A failing value is only
            // coloured red and nothing is sent.
            if(isBelowMinimum() || isAboveMaximum() || isPrecisionInvalid()) {
                valueField.setTextColor(Color.parseColor("#cc0000"));
            } else {
                waiting = true;
                // Blocks back-press and outside-tap dismissal while the write is pending.
                getDialog().setCancelable(false);
                valueField.setTextColor(Color.parseColor("#000000"));

                Map<String,Object> parameter = new HashMap<>();
                parameter.put("id", config.getProductCode());
                try {
                    // Double values are sent parsed, e.g. "12,5" as 12.5. Any other value type is
                    // sent as the field text unchanged, commas included.
                    if(value.getValue() instanceof Double) {
                        parameter.put("trending.value", numberFormat.parse(getInputText()).doubleValue());
                    } else {
                        parameter.put("trending.value", valueField.getText().toString());
                    }
                } catch(ParseException e) {
                    Log.e(getTag(), "ParseException whilst sending value parameter", e);
                    valueField.setTextColor(Color.parseColor("#cc0000"));
                    // A parse failure undoes the pending state set above, leaving the dialog
                    // editable and cancellable.
                    waiting = false;
                    getDialog().setCancelable(true);
                    return;
                }

                List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
                parameters.add(parameter);
                ParameterModel model = new ParameterModel();
                model.setParameters(parameters);

                cancelButton.setEnabled(false);
                setButton.setEnabled(false);
                valueField.setEnabled(false);
                // Set only once the request is built, just before it is queued.
                submitting = true;
                coverView.setVisibility(View.VISIBLE);
                indicatorView.setVisibility(View.VISIBLE);

                // The outcome comes back to this dialog through onStored, onCancelled or onError.
                MainApplication.getInstance().getDeviceConnectionController().queueDeviceRequest(model, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_value_parameter, container);

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Retrieve translator and colors
        translator = MainApplication.getInstance().getLanguageManager();
        colorScheme = MainApplication.getInstance().getBrandingConfig();

        // Initialize view
        titleView = view.findViewById(R.id.titleText);
        colorBar = view.findViewById(R.id.colorBar);
        configurationIdView = view.findViewById(R.id.configurationId);
        descriptionView = view.findViewById(R.id.descriptionText);
        rangeView = view.findViewById(R.id.rangeText);
        valueField = view.findViewById(R.id.valueField);
        unitView = view.findViewById(R.id.unitText);
        setButton = view.findViewById(R.id.setButton);
        cancelButton = view.findViewById(R.id.cancelButton);
        coverView = view.findViewById(R.id.coverView);
        indicatorView = view.findViewById(R.id.indicatorView);
        errorView = view.findViewById(R.id.errorText);

        // Configure number format
        numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(config.getIndexValue());
        numberFormat.setMinimumFractionDigits(config.getIndexPrimitive());

        // Restores the pending and failed states when the view is recreated during or after a
        // write.
        if(submitting) {
            indicatorView.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.VISIBLE);
        } else {
            indicatorView.setVisibility(View.INVISIBLE);
            coverView.setVisibility(View.INVISIBLE);
        }

        if(failed) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.INVISIBLE);
        }

        colorBar.setBackgroundColor(Color.parseColor(colorScheme.getHexColor("secondary")));
        titleView.setText(config.getPrimaryValue().resolve(translator));

        if(config.getVersion() != null) {
            configurationIdView.setText(String.format("%s", "ID: " + config.getVersion()));
        } else {
            configurationIdView.setVisibility(View.GONE);
        }

        descriptionView.setText(config.getSecondaryValue().resolve(translator));
        rangeView.setText(formatRange());
        // Button and error labels come from the language manager by text key.
        setButton.setText(translator.getText("1963"));
        setButton.setOnClickListener(this);
        cancelButton.setText(translator.getText("819"));
        cancelButton.setOnClickListener(this);

        // Populate value field
        int fieldInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        if(value != null) {
            valueField.setText(value.format(null, translator));
        }

        // Set value field input type
        if (config.getMaxValue() != null && config.getMaxValue() < 0) {
            fieldInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (value.getValue() instanceof String) {
            fieldInputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        // With decimal places configured, typed keys are limited to digits and the dot.
        if (config.getIndex() != null && config.getIndex() > 0) {
            valueField.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        }
        valueField.setInputType(fieldInputType);

        // Set Action listener
        valueField.setOnEditorActionListener(this);

        // The unit label is filled only when the record has a tertiary value.
        if(config != null && config.getTertiaryValue() != null) {
            unitView.setText(config.getTertiaryValue().resolve(translator));
        }

        // Update the labels
        errorView.setText(translator.getText("1972"));

        // Make sure we get the updates on time
        MainApplication.getInstance().getViewModelHub().addItemListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        // Unregister from session callbacks; onCreateView registers again
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);

        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(isBelowMinimum() || isAboveMaximum() || isPrecisionInvalid()) {
            valueField.setTextColor(Color.parseColor("#cc0000"));
        } else {
            valueField.setTextColor(Color.parseColor("#000000"));
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view each time the dialog resumes.
        Analytics.logScreenView(ValueParameterDialog.class.getSimpleName());
    }

    @Override
    public void onStored() {
        // Same two-flag gate as onCancelled: only a pending write is finished.
        if(!submitting) {
            return;
        }

        if(!waiting) {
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
                    // A stored write clears all three flags, unlocks the controls and closes the
                    // dialog.
                    submitting = false;
                    failed = false;
                    waiting = false;

                    indicatorView.setVisibility(View.INVISIBLE);
                    coverView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.INVISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    valueField.setEnabled(true);

                    getDialog().dismiss();
                }
            });
        }
    }

    @Override
    public void onReset() {
        // Not implemented
    }

    @Override
    public void onError(String message) {
        // A failed write ends like a cancelled one.
        onCancelled();
    }
}
