/*
 * Edits a time-of-day product parameter and writes it to the connected device. Tapping the value
 * field opens a 24-hour time picker whose limits and step come from the ProductRecord, and
 * onTimeSet stores the picked time in date. The set button converts date to seconds since midnight
 * in UTC and queues a one-parameter ParameterModel with this dialog as callback. While that write
 * is pending, waiting is true and the view is covered and locked. onStored ends the write by
 * dismissing, while onCancelled, onError and onStateChanged end it by showing the error text and
 * unlocking; the waiting and failed flags outlive the view so onCreateView can restore that state.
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

import androidx.core.content.res.ResourcesCompat;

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
import nl.peldevel.servicetoolapp.service.task.DeviceUpdateTask.DeviceCallback;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Implements the connection, device and time-picker callbacks itself, so the same instance is
 * registered with the view model hub, passed to queueDeviceRequest and handed to the picker.
 */
public class TimestampParameterDialog extends DialogFragment implements View.OnClickListener, ConnectionObserver, DeviceCallback, TimePickerDialog.OnTimeSetListener {
    /**
     * The value being edited, shown in valueView and sent on set. The set button does nothing
     * while it is null.
     */
    private Date date;
    private TextView titleView;
    private LinearLayout colorBar;
    private TextView configurationIdView;
    private TextView descriptionView;
    private TextView valueView;
    private Button setButton;
    private Button cancelButton;
    private RelativeLayout coverView;
    private ProgressBar indicatorView;
    private TextView errorView;
    /**
     * True from a set click until a store, cancel, error or state callback ends the write. Every
     * callback returns early when it is false, so callbacks arriving after the write ended change
     * nothing.
     */
    private boolean waiting = false;
    /**
     * Set when a pending write ends without being stored; onCreateView reads it to show the error
     * text again after the view is recreated.
     */
    private boolean failed = false;
    private LanguageManager translator;
    private BrandingConfig colorScheme;
    private ProductRecord config;
    /**
     * Built in onCreateView with the UTC zone, so the shown text matches the UTC calendar fields
     * read on set.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Picker calendar, created anew on each value-field click; onTimeSet ignores picks until it
     * exists.
     */
    private Calendar calendar;

    public TimestampParameterDialog() {
    }

    /**
     * Stores config and date directly on the instance. onCreateView dereferences config, so it
     * must not be null.
     */
    public static TimestampParameterDialog newInstance(ProductRecord config, Date date) {
        TimestampParameterDialog f = new TimestampParameterDialog();
        f.setConfig(config);
        f.setDate(date);

        return f;
    }

    private void setConfig(ProductRecord config) {
        this.config = config;
    }

    private void setDate(Date date) {
        this.date = date;
    }

    @Override
    public void onCancelled() {
        // Ignores the callback unless a write started by the set button is pending.
        if(!waiting) {
            return;
        }

        // Stops once the fragment is detached, since the posted code touches views and the dialog.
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
                    failed = true;
                    waiting = false;

                    coverView.setVisibility(View.INVISIBLE);
                    indicatorView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    valueView.setEnabled(true);
                    // Cancellable again so the user can retry or close after the failure.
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
    public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute, int second) {
        if (calendar != null) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            updateDisplayedDate(calendar.getTime());
        }
    }

    @Override
    public void onStateChanged(final GatewayStatus status) {
        // Any gateway state change while a write is pending is treated as a failed write, with the
        // same screen changes as onCancelled.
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
                    failed = true;
                    waiting = false;

                    coverView.setVisibility(View.INVISIBLE);
                    indicatorView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    valueView.setEnabled(true);
                    getDialog().setCancelable(true);
                }
            });
        }
    }

    /**
     * Stores time even when null, but only a non-null time replaces the shown text, so a null
     * leaves the previous text visible.
     */
    public void updateDisplayedDate(Date time) {
        date = time;
        if(time != null) {
            valueView.setText(timeFormat.format(time));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(cancelButton)) {
            getDialog().dismiss();

        } else if (view.equals(setButton)) {
            if (date == null) {
                return;
            }
            // Set before the request is queued so callbacks arriving during the write are not
            // dropped.
            waiting = true;
            valueView.setTextColor(Color.parseColor("#000000"));
            // Blocks back-press and outside-tap dismissal while the write is pending.
            getDialog().setCancelable(false);

            // Initialize
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime(date);

            // Generate parameters
            Long value = (long) (c.get(Calendar.SECOND) + (c.get(Calendar.MINUTE) * 60) + (c.get(Calendar.HOUR_OF_DAY) * 3600));
            Map<String, Object> parameter = new HashMap<>();
            // The record's product code is the parameter id, and the number goes under
            // "trending.value".
            parameter.put("id", config.getProductCode());
            parameter.put("trending.value", value);
            List<Map<String, Object>> parameters = new ArrayList<>();
            parameters.add(parameter);
            ParameterModel model = new ParameterModel();
            model.setParameters(parameters);

            // Set screen
            cancelButton.setEnabled(false);
            setButton.setEnabled(false);
            valueView.setEnabled(false);

            // Start indication
            coverView.setVisibility(View.VISIBLE);
            indicatorView.setVisibility(View.VISIBLE);

            // The outcome comes back to this dialog through onStored, onCancelled or onError.
            MainApplication.getInstance().getDeviceConnectionController().queueDeviceRequest(model, this);

        } else if (view.equals(valueView)) {
            // Get default calendar
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            if(date != null) {
                calendar.setTime(date);
            }

            TimePickerDialog tp = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

            // Apply the configured limits
            if(config.getMaxValue() != null) {
                int maxSeconds = config.getMaxValue().intValue();
                tp.setMaxTime(maxSeconds / 3600, maxSeconds / 60 % 60, 0);
            }

            if(config.getMinValue() != null) {
                int minSeconds = config.getMinValue().intValue();
                tp.setMinTime(minSeconds / 3600, minSeconds / 60 % 60, 0);
            }

            // Set the selection interval from the configured step ("Step", held as default value)
            if(config.getDefaultValue() != null) {
                int defSeconds = config.getDefaultValue().intValue();
                int defHours = Math.max(1, defSeconds / 3600);
                int defMinutes = defSeconds >= 3600 ? 60 : Math.max(1, defSeconds / 60 % 60);
                defSeconds = defSeconds >= 60 ? 60 : Math.max(1, defSeconds);
                tp.setTimeInterval(defHours, defMinutes, defSeconds);
            }

            // Show Picker
            tp.setAccentColor(ResourcesCompat.getColor(getResources(), R.color.secondary, null));
            // The host activity must be an androidx FragmentActivity, since the picker is shown
            // through its support fragment manager.
            tp.show(((androidx.fragment.app.FragmentActivity) getActivity()).getSupportFragmentManager(), "set_date_time");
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_timestamp_parameter, container);

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // Must run before the dialog's content view is set, which DialogFragment does after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Retrieve translator and colors
        translator = MainApplication.getInstance().getLanguageManager();
        colorScheme = MainApplication.getInstance().getBrandingConfig();

        // Initialize view
        titleView = view.findViewById(R.id.titleText);
        colorBar = view.findViewById(R.id.colorBar);
        configurationIdView = view.findViewById(R.id.configurationId);
        descriptionView = view.findViewById(R.id.descriptionText);
        valueView = view.findViewById(R.id.valueField);
        setButton = view.findViewById(R.id.setButton);
        cancelButton = view.findViewById(R.id.cancelButton);
        coverView = view.findViewById(R.id.coverView);
        indicatorView = view.findViewById(R.id.indicatorView);
        errorView = view.findViewById(R.id.errorText);

        // Restores the pending and failed states when the view is recreated during or after a
        // write.
        if(waiting) {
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
        descriptionView.setText(config.getSecondaryValue().resolve(translator));

        if(config.getVersion() != null) {
            configurationIdView.setText(String.format("%s", "ID: " + config.getVersion()));
        } else {
            configurationIdView.setVisibility(View.GONE);
        }

        // Button and error labels come from the language manager by text key.
        setButton.setText(translator.getText("1963"));
        setButton.setOnClickListener(this);
        cancelButton.setText(translator.getText("819"));
        cancelButton.setOnClickListener(this);
        valueView.setOnClickListener(this);

        TimeZone tz = TimeZone.getTimeZone("UTC");
        // "LVALTOD" ranges show only the time. Any other range shows date and time, though the set
        // button still sends only the time of day.
        if(config.getRange().equals("LVALTOD")) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        }
        timeFormat.setTimeZone(tz);
        if(date != null) {
            valueView.setText(timeFormat.format(date));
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
    public void onResume() {
        super.onResume();
        // Logs a screen view each time the dialog resumes.
        Analytics.logScreenView(TimestampParameterDialog.class.getSimpleName());
    }

    @Override
    public void onStored() {
        // Same gate as onCancelled: only a pending write is finished.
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
                    // A stored write clears both flags, unlocks the controls and closes the
                    // dialog.
                    failed = false;
                    waiting = false;

                    indicatorView.setVisibility(View.INVISIBLE);
                    coverView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.INVISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    valueView.setEnabled(true);

                    getDialog().dismiss();
                }
            });
        }
    }
}
