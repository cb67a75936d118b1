/*
 * A dialog for editing one product record's timestamp and writing it to the device. Tapping the
 * value field opens a date picker and then a time picker, which both write into one shared UTC
 * calendar; the result is stored in `date` and shown in the field. Set locks the dialog behind a
 * cover and progress bar and queues a one-entry request with this fragment as callback. onStored
 * closes the dialog, while onCancelled, onError and any gateway state change unlock it and show
 * the error text. The `sending` and `sendFailed` flags gate those callbacks and restore the
 * overlay when the view is rebuilt.
 */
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.ParameterModel;
import nl.peldevel.servicetoolapp.service.task.DeviceUpdateTask;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;

/**
 * One fragment serves as its own click listener, connection observer, device callback and listener
 * for both pickers, so all UI and network events end up in the methods below.
 */
public class TimestampEditDialog extends DialogFragment
                                 implements View.OnClickListener, ConnectionObserver, DeviceUpdateTask.DeviceCallback,
                                            TimePickerDialog.OnTimeSetListener,
                                            DatePickerDialog.OnDateSetListener
{
    private LanguageManager strings;
    private BrandingConfig colors;
    /**
     * Value being edited, in epoch milliseconds. It is null until passed in or picked, and Set
     * does nothing while it is null.
     */
    private Date date;

    /**
     * Its product code is sent as the "id" of the write, and its primary and secondary values
     * label the dialog, so it must be set before onCreateView runs.
     */
    private ProductRecord parameter;
    private TextView titleText;
    private LinearLayout colorBar;
    private TextView configurationId;
    private TextView descriptionText;
    private TextView valueField;
    private Button setButton;
    private Button cancelButton;

    private RelativeLayout coverView;
    private ProgressBar indicatorView;
    private TextView errorText;

    /**
     * Created anew in UTC on each tap of the value field. It stays null before the first tap, so
     * both picker callbacks then do nothing.
     */
    private Calendar calendar;
    /**
     * True from a Set tap until a callback handles the outcome. While it is false, every device
     * and connection callback returns at once.
     */
    private boolean sending = false;
    /**
     * Kept outside the views so that onCreateView can show the error text again after the view is
     * rebuilt.
     */
    private boolean sendFailed = false;

    // *********************************************************************************************
    //  Initialiseer deze dialog en stel de te dienen waarde naar de klasse in.
    // *********************************************************************************************
    public static TimestampEditDialog newInstance(ProductRecord parameter, Date value)
    {
        // Both values are put straight into fields, so this factory is the way to get a dialog
        // whose parameter is present for onCreateView.
        TimestampEditDialog fragment = new TimestampEditDialog();
        fragment.setParameter(parameter);
        fragment.setDate(value);

        return fragment;
    }

    // *********************************************************************************************
    //  Private code
    // *********************************************************************************************

    // Formatteer de opgegeven datum in een acceptabele string
    private String formatDate(Date date)
    {
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        // The pattern shows minutes but not seconds, in 24-hour time. The epoch start (0 ms)
        // prints as "01/01/1970 00:00" because the zone is UTC, the same zone the pickers'
        // calendar uses.
        SimpleDateFormat timestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        timestampFormat.setTimeZone(utcTimeZone);

        return timestampFormat.format(date);
    }

    // Stel de parameter in die dienend is voor deze dialog
    private void setParameter(ProductRecord parameter)
    { this.parameter = parameter; }

    // Stel de waarde die dienend is voor deze dialog in
    private void setDate(Date value)
    { this.date = value; }

    // Verzend de ingestelde tijdstempel voor het opslaan van de wijzigingen
    private void sendTimestamp()
    {
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("id", parameter.getProductCode());
        // The timestamp travels as a decimal string of epoch milliseconds; one minute past the
        // epoch is sent as "60000".
        parameterMap.put("trending.value", String.valueOf(date.getTime()));

        List<Map<String, Object>> parameters = new ArrayList<>();
        parameters.add(parameterMap);

        ParameterModel parameterModel = new ParameterModel();
        parameterModel.setParameters(parameters);

        // This fragment receives the outcome. The callbacks below switch to the UI thread
        // themselves before touching views.
        MainApplication.getInstance().getDeviceConnectionController().queueDeviceRequest(parameterModel, this);
    }

    // *********************************************************************************************
    //  Callback-functies voor de DeviceCallback
    // *********************************************************************************************

    // Callback: De eerder opgegeven handelingsoptie is geannuleerd
    @Override
    public void onCancelled()
    {
        // Onderneem acties specifiek op de UI-thread
        if (!sending)
        { return; }

        // A detached fragment has no activity or dialog to update, so the result is dropped.
        if (!isAdded())
        { return; }

        Activity objectInstantiator = getActivity();
        if (objectInstantiator != null)
        {
            objectInstantiator.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Failure unlocks every control and makes the dialog cancelable again, but
                    // keeps it open with the error visible so the user can retry.
                    sendFailed = true;
                    sending = false;
                    coverView.setVisibility(View.INVISIBLE);
                    indicatorView.setVisibility(View.INVISIBLE);
                    errorText.setVisibility(View.VISIBLE);
                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    valueField.setEnabled(true);
                    getDialog().setCancelable(true);
                }
            });
        }
    }

    // Callback: Het "setten" van de opgegeven waarde is geslaagd
    @Override
    public void onStored()
    {
        // Onderneem acties specifiek op de UI-thread
        if (!sending)
        { return; }

        if (!isAdded())
        { return; }

        Activity objectInstantiator = getActivity();
        if (objectInstantiator != null)
        {
            objectInstantiator.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // On success both flags are cleared before dismissing, so a late second
                    // callback finds `sending` false and is ignored.
                    sendFailed = false;
                    sending = false;

                    indicatorView.setVisibility(View.INVISIBLE);
                    coverView.setVisibility(View.INVISIBLE);
                    errorText.setVisibility(View.INVISIBLE);
                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    valueField.setEnabled(true);
                    getDialog().dismiss();
                }
            });
        }
    }
    /**
     * Only onStored ends a send successfully; this event changes nothing.
     */
    @Override
    public void onFinished()
    { }
    /**
     * Errors take the same path as a cancellation, including the `sending` guard, and the message
     * is not shown.
     */
    @Override
    public void onError(String s)
    { onCancelled(); }

    @Override
    public void onReset()
    { }

    // *********************************************************************************************
    //  Callback-functies van de ConnectionObserver
    // *********************************************************************************************
    @Override
    public void onStateChanged(GatewayStatus status)
    {
        // Onderneem acties specifiek op de UI-thread
        if (!sending)
        { return; }

        if (!isAdded())
        { return; }

        Activity objectInstantiator = getActivity();
        if (objectInstantiator != null)
        {
            objectInstantiator.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Any gateway status change during a send counts as a failure, whatever the
                    // status is, and resets the UI exactly as onCancelled does.
                    sendFailed = true;
                    sending = false;
                    coverView.setVisibility(View.INVISIBLE);
                    indicatorView.setVisibility(View.INVISIBLE);
                    errorText.setVisibility(View.VISIBLE);
                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    valueField.setEnabled(true);
                    getDialog().setCancelable(true);
                }
            });
        }
    }

    // *********************************************************************************************
    //  Callback-functies van de DatePickerDialog Dateset Listener
    // *********************************************************************************************
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int month, int day)
    {
        // Null when no tap on the value field has created the calendar yet.
        if (calendar != null)
        {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            // The hour and minute from the calendar seed the time picker, which opens in 24-hour
            // mode (the last argument).
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this,
                                                                             calendar.get(Calendar.HOUR_OF_DAY),
                                                                             calendar.get(Calendar.MINUTE),
                                                                             true);
            timePickerDialog.setAccentColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), nl.peldevel.servicetoolapp_android_peldevel.R.color.secondary, null));

            // The host activity must be a FragmentActivity for this cast to succeed. The picker
            // reuses the tag the date picker had.
            timePickerDialog.show(((androidx.fragment.app.FragmentActivity) getActivity()).getSupportFragmentManager(), "set_date_time");
        }
    }

    // *********************************************************************************************
    //  Callback-functies van de TimePickerDialog Listener
    // *********************************************************************************************
    @Override
    public void onTimeSet(TimePickerDialog view, int hour, int minute, int second)
    {
        if (calendar != null)
        {
            // The picker's seconds are ignored, so the seconds and milliseconds already in the
            // calendar stay. Seeding from 10:15:42.500 and picking 11:00 sends 11:00:42.500, while
            // the field shows only "11:00".
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            // This only stores and shows the value; nothing is sent until Set is tapped.
            updateDateField(calendar.getTime());
        }
    }

    // *********************************************************************************************
    //  Callback-functies voor de OnClickListener-interface
    // *********************************************************************************************
    @Override
    public void onClick(View view)
    {
        if (view.equals(cancelButton))
        {
            getDialog().dismiss();
        }
        else if (view.equals(setButton))
        {
            if (date == null)
            { return; }

            // The flag is raised before the request is queued, so a callback that arrives during
            // or right after the call passes its guard.
            sending = true;
            valueField.setTextColor(Color.parseColor("#000000"));
            // Cancel, Set and field editing are disabled and the dialog cannot be cancelled, so
            // the user cannot leave or send again while a write is in flight.
            getDialog().setCancelable(false);
            cancelButton.setEnabled(false);
            setButton.setEnabled(false);
            valueField.setEnabled(false);
            coverView.setVisibility(View.VISIBLE);
            indicatorView.setVisibility(View.VISIBLE);
            sendTimestamp();
        }
        else if (view.equals(valueField))
        {
            // When there is no date yet, the calendar starts at the current time in UTC.
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            if (date != null)
            { calendar.setTime(date); }

            // The date picker opens on the calendar's date, and onDateSet then chains to the time
            // picker.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
                                                                             calendar.get(Calendar.YEAR),
                                                                             calendar.get(Calendar.MONTH),
                                                                             calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setAccentColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), nl.peldevel.servicetoolapp_android_peldevel.R.color.secondary, null));

            datePickerDialog.show(((androidx.fragment.app.FragmentActivity) getActivity()).getSupportFragmentManager(), "set_date_time");
        }
    }

    // *********************************************************************************************
    //  Specifiek voor de Android Dialog
    // *********************************************************************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(nl.peldevel.servicetoolapp_android_peldevel.R.layout.fragment_edit_timestamp_parameter, container);
        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // Removes the standard dialog title bar so that only the inflated layout is shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        strings = MainApplication.getInstance().getLanguageManager();
        colors = MainApplication.getInstance().getBrandingConfig();

        titleText = (TextView) view.findViewById(nl.peldevel.servicetoolapp_android_peldevel.R.id.titleText);
        colorBar = (LinearLayout) view.findViewById(nl.peldevel.servicetoolapp_android_peldevel.R.id.colorBar);
        configurationId = (TextView) view.findViewById(nl.peldevel.servicetoolapp_android_peldevel.R.id.configurationId);
        descriptionText = (TextView) view.findViewById(nl.peldevel.servicetoolapp_android_peldevel.R.id.descriptionText);
        valueField = (TextView) view.findViewById(nl.peldevel.servicetoolapp_android_peldevel.R.id.valueField);
        setButton = (Button) view.findViewById(nl.peldevel.servicetoolapp_android_peldevel.R.id.setButton);
        cancelButton = (Button) view.findViewById(nl.peldevel.servicetoolapp_android_peldevel.R.id.cancelButton);

        coverView = (RelativeLayout) view.findViewById(nl.peldevel.servicetoolapp_android_peldevel.R.id.coverView);
        indicatorView = (ProgressBar) view.findViewById(nl.peldevel.servicetoolapp_android_peldevel.R.id.indicatorView);
        errorText = (TextView) view.findViewById(nl.peldevel.servicetoolapp_android_peldevel.R.id.errorText);

        // Restores the overlay and error visibility from the flags, so a view rebuilt during or
        // after a send matches its state.
        if (sending)
        {
            indicatorView.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.VISIBLE);
        }
        else
        {
            indicatorView.setVisibility(View.INVISIBLE);
            coverView.setVisibility(View.INVISIBLE);
        }

        if (sendFailed)
        { errorText.setVisibility(View.VISIBLE); }
        else
        { errorText.setVisibility(View.INVISIBLE); }

        // The colour bar takes the branding's "secondary" hex colour.
        colorBar.setBackgroundColor(Color.parseColor(colors.getHexColor("secondary")));
        titleText.setText(parameter.getPrimaryValue().resolve(strings));
        descriptionText.setText(parameter.getSecondaryValue().resolve(strings));

        // The version is shown as "ID: …" when present; otherwise the row is removed from the
        // layout.
        if (parameter.getVersion() != null)
        { configurationId.setText(String.format("ID: %s", parameter.getVersion())); }
        else
        { configurationId.setVisibility(View.GONE); }

        // Button and error texts come from the language manager by key.
        setButton.setText(strings.getText("1963"));
        setButton.setOnClickListener(this);
        cancelButton.setText(strings.getText("819"));
        cancelButton.setOnClickListener(this);

        valueField.setOnClickListener(this);

        // Without a date the field keeps its layout text until a value is picked.
        if (date != null)
        { valueField.setText(formatDate(date)); }

        errorText.setText(strings.getText("1972"));

        // Ontvang connectiestatus
        MainApplication.getInstance().getViewModelHub().addItemListener(this);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance())
        { dialog.setDismissMessage(null); }

        // Pairs with the registration in onCreateView, so status changes stop reaching views that
        // have been torn down.
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logs the screen view each time the dialog resumes.
        Analytics.logScreenView(TimestampEditDialog.class.getSimpleName());
    }

    /**
     * Also called by onTimeSet. The view must exist first, because this writes to valueField.
     */
    public void updateDateField(Date date)
    {
        this.date = date;
        valueField.setText(formatDate(date));
    }
}
