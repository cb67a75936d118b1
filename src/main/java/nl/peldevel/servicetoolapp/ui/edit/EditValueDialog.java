/*
 * Lets the user edit the two whole-number values DF and DU from the shared DF/DU status, confirm
 * them, and send them to the device as a queued write. refreshValues reads the status from the
 * view model hub and asks for "df.du" when the status is empty or stale. It then shows each value,
 * or a progress bar while the value is still null. Set parses both fields, keeps the old values
 * and opens a confirm dialog; confirming disables input, sets settingDfDu and queues the write.
 * onStored sets closing and asks for fresh data, so the next refreshValues call dismisses the
 * dialog; onCancelled, onError and onStateChanged re-enable input and show an error while a write
 * is pending.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.DfDuListener;
import nl.peldevel.servicetoolapp.model.DfDuStatus;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.service.task.DeviceUpdateTask.DeviceCallback;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * The dialog for editing DF and DU values.
 */
public class EditValueDialog extends DialogFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, ConnectionObserver,
        DeviceCallback, DfDuListener {

    /**
     * Set in onCreate; every visible text is looked up through it by numeric key.
     */
    private LanguageManager translations;

    /**
     * Status object taken from the view model hub; it is fetched again in refreshValues and on
     * confirm, and receives new or restored values through setDfDu.
     */
    private DfDuStatus dfDuSettings;
    /**
     * DF and DU as currently shown; null means not known yet, which showValue draws as a progress
     * bar.
     */
    private Long value1, value2;
    /**
     * Values captured when Set is pressed, so the status can be put back after a declined confirm,
     * a parse failure or a failed write.
     */
    private Long previousValue1, previousValue2;

    private EditText value1Field, value2Field;
    private ProgressBar value1Progress, value2Progress;

    private TextView titleText, descriptionLabel, warningLabel, warningSubLabel;
    private TextView value1Label, value2Label;
    private Button setButton, cancelButton;
    private TextView errorText;
    private View coverView;

    /**
     * Mirrors the last setInputEnabled call and is saved in the instance state, so a recreated
     * view starts with the same enabled state.
     */
    private boolean readyForInput = true;
    /**
     * True from the confirm until the write is stored or fails; the callbacks ignore results while
     * it is false.
     */
    private boolean settingDfDu = false;
    /**
     * Set by onStored; while it is true, refreshValues dismisses instead of redrawing.
     */
    private boolean closing = false;

    /**
     * The status holds DF and DU as whole numbers; it is written as Double values.
     */
    private static Double toDouble(Long value) {
        // Null passes through unchanged; for example 12L becomes 12.0.
        return value == null ? null : value.doubleValue();
    }

    private void showConfirmDialog() {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
        confirmDialog.setTitle(translations.getText("2058"));
        confirmDialog.setMessage(translations.getText("2057"));

        confirmDialog.setPositiveButton(translations.getText("1003"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Input is locked and the flag set before the request is queued, so a
                        // callback that arrives early already sees a pending write.
                        setInputEnabled(false);
                        settingDfDu = true;
                        closing = false;

                        // The status is fetched again so the new values go into the hub's current
                        // object.
                        dfDuSettings = MainApplication.getInstance().getViewModelHub().getDfDuStatus();
                        dfDuSettings.setDfDu(toDouble(value1), toDouble(value2));

                        // This dialog is passed as the callback, so onStored, onCancelled or
                        // onError report how the write ended.
                        MainApplication.getInstance().getDeviceConnectionController().queueDeviceRequest(dfDuSettings, EditValueDialog.this);
                        dialog.cancel();
                    }
                });

        confirmDialog.setNegativeButton(translations.getText("1004"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining writes the captured values back into the status, and
                        // refreshValues then redraws both fields from it, which throws away the
                        // typed edits.
                        dfDuSettings.setDfDu(toDouble(previousValue1), toDouble(previousValue2));

                        refreshValues();
                        dialog.cancel();
                    }
                });

        confirmDialog.show();
    }

    /**
     * Check whether the value in the given TextView is higher than what we can set.
     *
     * @param textBox the text box
     * @return true if too large, false otherwise
     */
    private boolean isTooLarge(TextView textBox) {
        // The only caller, onEditorAction, reaches this method only after isNegative returned
        // false, so the text here already parses as a long.
        String input = textBox.getText().toString();
        if (input.length() == 0) {
            return false;
        }

        Long value = Long.valueOf(Long.parseLong(input));
        return (value > Long.MAX_VALUE);
    }

    /**
     * Check whether the value in the given TextView is negative.
     *
     * @param textBox the text box
     * @return true if negative, empty or not a number, false otherwise
     */
    private boolean isNegative(TextView textBox) {
        String input = textBox.getText().toString();
        // An empty field counts as invalid, so it is coloured red like a negative number.
        if (input.length() == 0) {
            return true;
        }

        try {
            Long value = Long.valueOf(Long.parseLong(input));
            return (value < 0);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private void setInputEnabled(boolean enabled) {
        // While a write runs, back and outside taps cannot dismiss the dialog either.
        getDialog().setCancelable(enabled);
        value1Field.setEnabled(enabled);
        value2Field.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        setButton.setEnabled(enabled);

        // The cover view lies over the form during a write; the error text is hidden then and
        // shown again when input returns, holding whatever the failure paths last set.
        if (enabled) {
            coverView.setVisibility(View.INVISIBLE);
            errorText.setVisibility(View.VISIBLE);
        } else {
            coverView.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.INVISIBLE);
        }

        readyForInput = enabled;
    }

    private void showValue(EditText field, ProgressBar progress, Long value) {
        // Null means the value is still loading: the field is hidden and the spinner is shown
        // instead.
        if (value == null) {
            field.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            field.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);

            field.setText(String.valueOf(value));
        }
    }

    @Override
    public void onCancelled() {
        // Callbacks can arrive off the UI thread, so view work is posted to it; if the fragment is
        // detached, nothing happens.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancellations that do not belong to this dialog's own write are ignored.
                    if (settingDfDu) {
                        // The old values are written back only when both are known.
                        if (previousValue1 != null && previousValue2 != null) {
                            dfDuSettings.setDfDu(toDouble(previousValue1), toDouble(previousValue2));
                            refreshValues();
                        }
                        setInputEnabled(true);
                        settingDfDu = false;
                        errorText.setText(translations.getText("1972"));
                    }
                }
            });
        }
    }

    @Override
    public void refreshValues() {
        if (closing) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        } else {
            // Values are read right away even when a request was just sent; they may be null,
            // which keeps the progress bars up until a later refresh.
            dfDuSettings = MainApplication.getInstance().getViewModelHub().getDfDuStatus();
            if (dfDuSettings.hasNoItems() || dfDuSettings.isStale()) {
                MainApplication.getInstance().getDeviceConnectionController().sendWithListener("df.du", this);
            }

            value1 = dfDuSettings.getDf();
            value2 = dfDuSettings.getDu();

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showValue(value1Field, value1Progress, value1);
                        showValue(value2Field, value2Progress, value2);
                    }
                });
            }
        }
    }

    @Override
    public void onStateChanged(GatewayStatus state) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (settingDfDu) {
                        setInputEnabled(true);
                        settingDfDu = false;
                        errorText.setText(translations.getText("1972"));
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(cancelButton)) {
            getDialog().dismiss();
        } else if (view.equals(setButton)) {
            // The old values are captured before parsing, so both the failure branch and the
            // confirm dialog can restore them.
            previousValue1 = value1;
            previousValue2 = value2;

            // An empty or non-numeric field makes parseLong throw; the status is then reset to the
            // old values and no confirm dialog opens.
            try {
                value1 = Long.parseLong(value1Field.getText().toString());
                value2 = Long.parseLong(value2Field.getText().toString());
            } catch (NumberFormatException e) {
                dfDuSettings.setDfDu(toDouble(previousValue1), toDouble(previousValue2));
                refreshValues();
                return;
            }

            showConfirmDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        translations = MainApplication.getInstance().getLanguageManager();

        // The flags are restored after recreation; onCreateView applies readyForInput through
        // setInputEnabled.
        if (savedInstanceState == null) {
            readyForInput = true;
            settingDfDu = false;
        } else {
            readyForInput = savedInstanceState.getBoolean("ready_for_input", true);
            settingDfDu = savedInstanceState.getBoolean("setting_dfdu", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set on the window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_edit_df_du, container, false);

        // Initialize fields
        value1Field = (EditText) view.findViewById(R.id.value1Field);
        value1Field.setOnEditorActionListener(this);
        value1Progress = (ProgressBar) view.findViewById(R.id.value1Progress);
        // Both fields start as progress bars, and refreshValues at the end of this method fills
        // them in.
        showValue(value1Field, value1Progress, null);

        value2Field = (EditText) view.findViewById(R.id.value2Field);
        value2Field.setOnEditorActionListener(this);
        value2Progress = (ProgressBar) view.findViewById(R.id.value2Progress);
        showValue(value2Field, value2Progress, null);

        // Initialize labels
        titleText = (TextView) view.findViewById(R.id.titleText);
        titleText.setText(translations.getText("2059"));

        descriptionLabel = (TextView) view.findViewById(R.id.descriptionLabel);
        descriptionLabel.setText(translations.getText("2053"));

        warningLabel = (TextView) view.findViewById(R.id.warningLabel);
        warningLabel.setText(translations.getText("2054"));

        warningSubLabel = (TextView) view.findViewById(R.id.warningSubLabel);
        warningSubLabel.setText(translations.getText("2055"));

        // Initialize value labels
        value1Label = (TextView) view.findViewById(R.id.value1Label);
        value1Label.setText(translations.getText("1789"));

        value2Label = (TextView) view.findViewById(R.id.value2Label);
        value2Label.setText(translations.getText("1790"));

        // Initialize button(s)
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setText(translations.getText("819"));
        cancelButton.setOnClickListener(this);

        setButton = (Button) view.findViewById(R.id.setButton);
        setButton.setText(translations.getText("1963"));
        setButton.setOnClickListener(this);

        errorText = (TextView) view.findViewById(R.id.errorText);
        coverView = view.findViewById(R.id.coverView);

        // Reapplies the saved input state, so a dialog recreated mid-write stays locked.
        setInputEnabled(readyForInput);

        // Registers for item and DF/DU callbacks; onDestroyView removes both.
        MainApplication.getInstance().getViewModelHub().addItemListener(this);
        MainApplication.getInstance().getViewModelHub().addDfDuListener(this);

        refreshValues();
        return view;
    }

    @Override
    public void onDestroyView() {
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        MainApplication.getInstance().getViewModelHub().removeDfDuListener(this);

        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // isNegative runs first and catches empty or unparseable text before isTooLarge parses it.
        // Returning false leaves the editor's default action handling in place.
        if (isNegative(v) || isTooLarge(v)) {
            v.setTextColor(Color.parseColor("#cc0000"));
        } else {
            v.setTextColor(Color.parseColor("#000000"));
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(EditValueDialog.class.getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ready_for_input", readyForInput);
        outState.putBoolean("setting_dfdu", settingDfDu);
    }

    @Override
    public void onStored() {
        // A stored write only counts here when this dialog started it.
        if (!settingDfDu) {
            return;
        }

        // closing is set before the requests, so the refresh caused by the "df.du" reply dismisses
        // the dialog.
        closing = true;
        MainApplication.getInstance().getDeviceConnectionController().sendWithListener("df.du", this);
        MainApplication.getInstance().getDeviceConnectionController().sendWithListener("discovery", this);
    }

    @Override
    public void onFinished() {
        // Intentionally empty
    }

    @Override
    public void onReset() {
        // Intentionally empty
    }

    @Override
    public void onError(String message) {
        // A failed write ends like a cancelled one.
        onCancelled();
    }
}
