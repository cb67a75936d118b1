package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import nl.peldevel.servicetoolapp.connection.ConfigurationNumberListener;
import nl.peldevel.servicetoolapp.model.ConfigViewModel;
import nl.peldevel.servicetoolapp.service.task.DeviceUpdateTask;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Dialog for editing two configuration values. Set parses both fields and asks for confirmation,
 * then writes through the diagnostics controller. Stored, cancelled and configuration events
 * arrive through the implemented callbacks.
 */
public class ValueEditDialog extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener, DeviceUpdateTask.DeviceCallback, ConfigurationNumberListener
{
    private LanguageManager strings;

    private ConfigViewModel configuration;
    /**
     * A null value means no data yet, and its field is hidden behind a progress bar.
     */
    private Long value1;
    private Long value2;

    /**
     * These are taken when Set is pressed and written back on revert or on a cancelled write.
     */
    private Long previousValue1;
    private Long previousValue2;

    private EditText value1Field;
    private EditText value2Field;
    private ProgressBar value1Progress;
    private ProgressBar value2Progress;

    private Button cancelButton;
    private Button setButton;
    private TextView errorText;
    private View coverView;

    /**
     * Bound to the looper of the creating thread; onDestroyView removes its pending timeout.
     */
    private Handler handler = new Handler();

    /**
     * Only readyForInput and settingConfiguration are saved across recreation, so
     * configurationWritePending starts false again.
     */
    private boolean readyForInput = true;
    private boolean settingConfiguration = false;
    private boolean configurationWritePending = false;

    /**
     * The view model holds the configuration numbers as whole numbers; they are written as Double
     * values.
     */
    private static Double toDouble(Long value)
    { return value == null ? null : value.doubleValue(); }

    // De 'dismiss()' functionaliteit van deze dialog, als gebaseerd op de waarde van 'settingConfiguration'
    private void scheduleDismiss()
    { handler.postDelayed(() -> dismissIfSettled(), 10000); }

    // Instellen invoerbaarheid van de dialog
    private void setInputEnabled(boolean enabled)
    {
        // While disabled, back and outside taps cannot close the dialog.
        getDialog().setCancelable(enabled);
        value1Field.setEnabled(enabled);
        value2Field.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        setButton.setEnabled(enabled);

        // The error text is hidden under the cover and shown again only when input returns, which
        // is how the cancel message becomes visible.
        if(enabled)
        {
            coverView.setVisibility(View.INVISIBLE);
            errorText.setVisibility(View.VISIBLE);
        }
        else
        {
            coverView.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.INVISIBLE);
        }

        readyForInput = enabled;
    }

    private void refreshFields()
    {
        showValue(value1Field, value1Progress, value1);
        showValue(value2Field, value2Progress, value2);
    }

    private void onConfirmSet(DialogInterface dialogInterface, int i)
    {
        // Flags are set before the write starts so callbacks fired during the call pass their
        // guards. Clearing configurationWritePending lets onConfigurationNumbersChanged react again until onStored sets
        // it.
        setInputEnabled(false);
        settingConfiguration = true;
        configurationWritePending = false;

        // Values go onto the current session configuration, not an older copy held here.
        configuration = MainApplication.getInstance().getViewModelHub().getConfigViewModel();
        configuration.setConfigValues(toDouble(value1), toDouble(value2));

        MainApplication.getInstance().getDeviceConnectionController().queueDeviceRequest(configuration, this);
        // Only the confirmation closes; the edit dialog stays covered until the write is stored,
        // cancelled or timed out.
        dialogInterface.cancel();
        scheduleDismiss();
    }
    private void onRevertChosen(DialogInterface dialogInterface, int i)
    {
        // Undoes the parsed field values and reloads the fields through onConfigurationNumbersChanged.
        configuration.setConfigValues(toDouble(previousValue1), toDouble(previousValue2));
        onConfigurationNumbersChanged();

        dialogInterface.cancel();
    }

    /**
     * Runs 10000 ms after confirming. It acts only while settingConfiguration is still true and a
     * dialog exists, and it clears the flag first so a repeated call does nothing.
     */
    private void dismissIfSettled()
    {
        Dialog dialog = getDialog();

        // Als de configuratie na de wachttijd nog steeds verzonden wordt (als 'settingConfiguration'
        // op 'true' staat), dan wordt de dialog beëindigd
        if(settingConfiguration && dialog != null)
        {
            settingConfiguration = false;
            dialog.dismiss();

            MainApplication.getInstance().getViewModelHub().requestRefresh();
        }
    }

    private void showValue(EditText valueField, ProgressBar progressBar, Long value)
    {
        if (value == null)
        {
            // Als nog geen data beschikbaar is voor een parameter, wordt de
            // ProgressBar zichtbaar gemaakt (tot er wél data beschikbaar is)
            valueField.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            valueField.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            valueField.setText(String.valueOf(value));
        }
    }

    private void showConfirmation()
    {
        // Bevestigingsscherm, om verzending van de waarden te bevestigen
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(strings.getText("2058"));
        builder
                .setMessage(strings.getText("5056"))
                .setPositiveButton(strings.getText("1003"), (dialogInterface, entry) -> onConfirmSet(dialogInterface, entry))
                .setNegativeButton(strings.getText("1004"), (dialogInterface, entry) -> onRevertChosen(dialogInterface, entry));

        builder.show();
    }

    /**
     * Empty text is accepted. Text that Long.parseLong rejects counts as too large, e.g.
     * "9223372036854775808" (one above Long.MAX_VALUE) or non-digits.
     */
    private boolean isValueTooLarge(TextView valueField)
    {
        String value = valueField.getText().toString();
        if (value.length() == 0)
        { return false; }

        // Een waarde buiten het bereik van een Long kan niet geparsed worden
        try
        { return Long.valueOf(Long.parseLong(value)) > Long.MAX_VALUE; }
        catch (NumberFormatException e)
        { return true; }
    }

    /**
     * Empty text counts as negative, so an empty field turns red. Unparseable text returns false
     * here and is caught by isValueTooLarge.
     */
    private boolean isValueNegative(TextView valueField)
    {
        String value = valueField.getText().toString();
        if (value.length() == 0)
        { return true; }

        try
        { return Long.valueOf(Long.parseLong(value)) < 0; }
        catch (NumberFormatException e)
        { return false; }
    }

    // DeviceCallback-functionaliteit van de dialog, voor het reageren op het verzenden, opslaan,
    // of foutief verwerken van de gemaakte wijzigingen
    @Override
    public void onStored()
    {
        // Als er geen schrijfactie verwacht wordt, negeer dit event
        if(!settingConfiguration)
        { return; }

        // Nu wordt het ConfigViewModel opnieuw opgevraagd
        configurationWritePending = true;
        // From here on onConfigurationNumbersChanged ignores every event, because only the next confirmation clears this
        // flag.
        MainApplication.getInstance().getDeviceConnectionController().sendWithListener("configuration.nr", this);
    }

    @Override
    public void onFinished()
    { }

    @Override
    public void onError(String errorKey)
    {
        // Deze callback wordt in deze context niet gebruikt
    }

    @Override
    public void onCancelled()
    {
        // Het bijhouden van de annulatie-condities vindt plaats op de GUI-thread
        Activity activity = getActivity();
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Als er geen schrijfactie verwacht wordt, negeer dit event
                    if(!settingConfiguration)
                    { return; }

                    // Cleared first so the pending timeout no longer dismisses the dialog.
                    settingConfiguration = false;

                    // De verzonden waarden zijn niet overgenomen, dus worden de vorige waarden weer geladen
                    if(previousValue1 != null && previousValue2 != null)
                    {
                        configuration.setConfigValues(toDouble(previousValue1), toDouble(previousValue2));
                        onConfigurationNumbersChanged();
                    }

                    // Herstellen van de invoer-gereedheid van dit dialog
                    setInputEnabled(true);

                    // .. terwijl er een foutmelding getoond wordt
                    errorText.setText(strings.getText("1972"));
                }
            });
        }
    }

    // ConfigurationNumberListener-functionaliteit voor de update van het ConfigViewModel
    @Override
    public void onConfigurationNumbersChanged()
    {
        // Zolang de geschreven configuratie opnieuw opgevraagd wordt, wordt dit event genegeerd
        if(!configurationWritePending)
        {
            // Vraag zo nodig het configuratienummer op
            configuration = MainApplication.getInstance().getViewModelHub().getConfigViewModel();
            // A stale or empty configuration triggers a read of "configuration.nr", with this
            // dialog passed as callback.
            if(configuration.isStale() || configuration.isEmpty())
            {
                MainApplication.getInstance().getDeviceConnectionController().sendWithListener("configuration.nr", this);
            }

            // Either value may still be null, and showValue then shows a progress bar.
            value1 = configuration.getConfig1();
            value2 = configuration.getConfig2();

            Activity listener = getActivity();
            // The fields are touched only on the UI thread and only while an activity is attached.
            if(listener != null)
            {
                // (ververs de weergave op de UI-thread)
                listener.runOnUiThread(() -> refreshFields());
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view.equals(cancelButton))
        {
            // Verbreek de dialog -- er wordt niets geschreven
            getDialog().dismiss();
        }
        else if (view.equals(setButton))
        {
            // Taken before parsing so a failed parse or a revert can restore it.
            previousValue1 = value1;
            previousValue2 = value2;

            // Haal voor de veldinhoud de getypte invoer op
            try
            {
                // Empty or out-of-range text throws. With fields "5" and "abc", value1 is already
                // overwritten when value2 fails, so the catch reloads both from the configuration.
                value1 = Long.parseLong(value1Field.getText().toString());
                value2 = Long.parseLong(value2Field.getText().toString());
            }
            catch(NumberFormatException e)
            {
                // Als er een fout in de conversie optreedt, worden de vorige waarden
                // teruggezet en opnieuw geladen
                configuration.setConfigValues(toDouble(previousValue1), toDouble(previousValue2));
                onConfigurationNumbersChanged();
                return;
            }

            showConfirmation();
        }
    }

    @Override
    public void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        strings = MainApplication.getInstance().getLanguageManager();

        if(inState == null)
        {
            // Standaardwaarden bij het openen van het dialog
            readyForInput = true;
            settingConfiguration = false;
        }
        else
        {
            readyForInput = inState.getBoolean("ready_for_input", true);
            settingConfiguration = inState.getBoolean("setting_configuration_number", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Zodat er geen titelbalk getoond wordt
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Ophalen alle views die op het dialog van toepassing zijn
        View view = inflater.inflate(R.layout.fragment_edit_df_du, container, false);

        // Initialiseer de tekstvelden, caption en progressbars voor de 2 waardes
        value1Field = (EditText) view.findViewById(R.id.value1Field);
        value1Field.setOnEditorActionListener(this);
        value1Progress = (ProgressBar) view.findViewById(R.id.value1Progress);
        showValue(value1Field, value1Progress, null);

        value2Field = (EditText) view.findViewById(R.id.value2Field);
        value2Field.setOnEditorActionListener(this);
        value2Progress = (ProgressBar) view.findViewById(R.id.value2Progress);
        value2Progress.setVisibility(View.VISIBLE);
        showValue(value2Field, value2Progress, null);

        ((TextView) view.findViewById(R.id.titleText)).setText(strings.getText("5057"));
        ((TextView) view.findViewById(R.id.descriptionLabel)).setText(strings.getText("5054"));
        ((TextView) view.findViewById(R.id.warningLabel)).setText(strings.getText("5055"));
        ((TextView) view.findViewById(R.id.warningSubLabel)).setText(strings.getText("2055"));
        ((TextView) view.findViewById(R.id.value1Label)).setText(strings.getText("11502"));
        ((TextView) view.findViewById(R.id.value2Label)).setText(strings.getText("11504"));

        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setText(strings.getText("819"));
        cancelButton.setOnClickListener(this);
        setButton = (Button) view.findViewById(R.id.setButton);
        setButton.setText(strings.getText("1963"));
        setButton.setOnClickListener(this);

        errorText = (TextView) view.findViewById(R.id.errorText);
        coverView = view.findViewById(R.id.coverView);

        setInputEnabled(readyForInput);
        // A write that was still in progress when the dialog was recreated gets its timeout again.
        if(settingConfiguration)
        { scheduleDismiss(); }

        // Registered here and removed in onDestroyView; the direct onConfigurationNumbersChanged call fills the fields
        // at once.
        MainApplication.getInstance().getViewModelHub().addConfigurationNumberListener(this);
        onConfigurationNumbersChanged();
        return view;
    }

    @Override
    public void onDestroyView()
    {
        MainApplication.getInstance().getViewModelHub().removeConfigurationNumberListener(this);
        // Drops the pending timeout so it cannot fire after the view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Het evenement van een verlaten tekstveld, voor het evaluatie van de wijzigingen
        boolean fieldIstoLarge = isValueTooLarge(v);
        boolean fieldIsNegative = isValueNegative(v);

        // Red marks an empty, negative or unparseable entry; returning false keeps the keyboard's
        // default action.
        if (fieldIsNegative || fieldIstoLarge)
        {
            v.setTextColor(Color.parseColor("#cc0000"));
        }
        else
        {
            v.setTextColor(Color.parseColor("#000000"));
        }

        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Analytics.logScreenView(ValueEditDialog.class
                                        .getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ready_for_input", readyForInput);
        outState.putBoolean("setting_configuration_number", settingConfiguration);
    }
}
