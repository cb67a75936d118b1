/*
 * A dialog for editing one configuration item whose value is a time of day. It shows the item's
 * name, description and code, and displays the current value formatted in UTC. Tapping the value
 * field opens a time picker whose picked hour and minute go into a UTC Calendar and then into
 * m_date. Pressing set turns m_date into seconds since midnight and sends it through the
 * application controller. The controller callbacks act only while m_sendingParameter is true:
 * success dismisses the dialog, while a failure re-enables the controls and shows the error text.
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
import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DidProcessDataModelListener;
import nl.peldevel.servicetoolapp.business.controller.RequestFailedListener;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Serves as its own click, picker and controller listener, so every callback ends up reading and
 * writing the same fields below.
 */
public class SetTimeOfDayParameterFragment
        extends DialogFragment
        implements View.OnClickListener, ConnectionStatusListener,
        DidProcessDataModelListener, RequestFailedListener, DateTimePickedListener, TimePickerDialog.OnTimeSetListener {

    private TextView m_titleText;
    private LinearLayout m_colorBar;
    private TextView m_configurationId;
    private Button m_setButton;
    private TextView m_descriptionText;
    private TextView m_valueField;
    private Button m_cancelButton;
    private ConfigurationItem m_configurationItem;
    private RelativeLayout m_coverView;
    private ProgressBar m_indicatorView;
    private TextView m_errorText;
    /**
     * Set true only when set is pressed, and cleared on the UI thread by the success or failure
     * callbacks. onCreateView reads it to restore the busy overlay if the view is rebuilt
     * mid-send.
     */
    private boolean m_sendingParameter = false;
    /**
     * Read by onCreateView so a rebuilt view still shows the error text from the last failed send.
     */
    private boolean m_errorOccured = false;
    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;
    /**
     * The value shown and sent. It stays null until the factory supplies a date or the user picks
     * one, and while null the set button does nothing.
     */
    private Date m_date;
    /**
     * Created on each value-field tap and seeded from m_date. onTimeSet writes the picked time
     * into it, so it is null until the picker has been opened once.
     */
    private Calendar calendar;
    /**
     * Chosen by item type in onCreateView. dateTimePicked depends on it, so it must exist before
     * any pick arrives.
     */
    private SimpleDateFormat m_dateFormat;


    /**
     * The only place the item and initial date are assigned. onCreateView dereferences
     * m_configurationItem without a null check, so instances must be built through this method.
     */
    public static SetTimeOfDayParameterFragment createSetTimeOfDayParameterFragment(ConfigurationItem configurationItem, Date date) {
        SetTimeOfDayParameterFragment setTimeOfDayParameterFragment =
                new SetTimeOfDayParameterFragment();
        setTimeOfDayParameterFragment.setConfigurationItem(configurationItem);
        setTimeOfDayParameterFragment.setValue(date);

        return setTimeOfDayParameterFragment;
    }

    private void setConfigurationItem(ConfigurationItem configurationItem) {
        m_configurationItem = configurationItem;
    }

    private void setValue(Date date) {
        m_date = date;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_edit_timestamp_parameter,
                        container);
        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_languageParser =
                MainApplication.getMainApplication().getLanguageParser();

        m_brandingParser =
                MainApplication.getMainApplication()
                        .getBrandingParser();

        m_titleText = (TextView) view.findViewById(R.id.titleText);
        m_colorBar = (LinearLayout) view.findViewById(R.id.colorBar);
        m_configurationId =
                (TextView) view.findViewById(R.id.configurationId);
        m_descriptionText =
                (TextView) view.findViewById(R.id.descriptionText);
        m_valueField = (TextView) view.findViewById(R.id.valueField);
        m_setButton = (Button) view.findViewById(R.id.setButton);
        m_cancelButton = (Button) view.findViewById(R.id.cancelButton);
        m_coverView = (RelativeLayout) view.findViewById(R.id.coverView);
        m_indicatorView =
                (ProgressBar) view.findViewById(R.id.indicatorView);
        m_errorText = (TextView) view.findViewById(R.id.errorText);

        // Restores overlay and error visibility from the flags, so a recreated view matches a send
        // already in flight.
        if (m_sendingParameter) {
            m_indicatorView.setVisibility(View.VISIBLE);
            m_coverView.setVisibility(View.VISIBLE);
        } else {
            m_indicatorView.setVisibility(View.INVISIBLE);
            m_coverView.setVisibility(View.INVISIBLE);
        }

        if (m_errorOccured) {
            m_errorText.setVisibility(View.VISIBLE);
        } else {
            m_errorText.setVisibility(View.INVISIBLE);
        }

        // Color.parseColor throws IllegalArgumentException if the branding string is not a valid
        // color.
        m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));
        m_titleText.setText(m_configurationItem.getLocalizedName()
                .translateValue(m_languageParser));

        m_descriptionText.setText(m_configurationItem.getDescription()
                .translateValue(m_languageParser));

        // Items without a code hide the ID row entirely instead of showing an empty label.
        if (m_configurationItem.getCode() != null) {
            m_configurationId.setText(String.format("ID: %s",
                    m_configurationItem.getCode()));
        } else {
            m_configurationId.setVisibility(View.GONE);
        }

        m_setButton.setText(m_languageParser.textForId("1963"));
        m_setButton.setOnClickListener(this);
        m_cancelButton.setText(m_languageParser.textForId("819"));
        m_cancelButton.setOnClickListener(this);

        m_valueField.setOnClickListener(this);

        TimeZone utc = TimeZone.getTimeZone("UTC");

        // Items of type LVALTOD show only hours and minutes; all other types also show the date.
        if (m_configurationItem.getType().equals("LVALTOD")) {
            m_dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            m_dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        }

        // The formatter uses UTC, like the calendars in onClick, so the displayed time matches the
        // seconds that get sent.
        m_dateFormat.setTimeZone(utc);

        if (m_date != null) {
            m_valueField.setText(m_dateFormat.format(m_date));
        }

        m_errorText.setText(m_languageParser.textForId("1972"));

        // Registers this fragment with the controller. Each callback moves its view changes onto
        // runOnUiThread, so views are only touched on the main thread.
        MainApplication.getMainApplication().getController()
                .setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController()
                .setDidProcessDataModelListener(this);
        MainApplication.getMainApplication().getController()
                .setRequestFailedListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained instance, clearing the dismiss message keeps the view teardown from
        // dispatching a dismissal of the dialog.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(m_cancelButton)) {
            getDialog().dismiss();
        } else if (view.equals(m_setButton)) {
            // Nothing is sent until a time has been picked or given.
            if (m_date == null) {
                return;
            }

            // Raised before the send so the controller callbacks accept the result; they ignore
            // everything while it is false.
            m_sendingParameter = true;
            m_valueField.setTextColor(Color.parseColor("#000000"));

            // Blocks back-press and outside-touch dismissal while the request is outstanding.
            getDialog().setCancelable(false);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(m_date);

            // Only the time of day counts and the date part is dropped. For example, 07:30:15 UTC
            // gives 15 + 30*60 + 7*3600 = 27015.
            Long secondsOfDay = new Long(calendar.get(Calendar.SECOND) +
                    (calendar.get(Calendar.MINUTE) * 60) + (calendar.get(Calendar.HOUR_OF_DAY) * 3600));

            // The payload is one parameter map holding the item id and the seconds value.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", m_configurationItem.getConfigurationId());
            map.put("trending.value", secondsOfDay);

            List<Map<String, Object>> parameters =
                    new ArrayList<Map<String, Object>>();
            parameters.add(map);
            ParametersData dataObject = new ParametersData();
            dataObject.setParameters(parameters);

            // Controls stay disabled under the cover until a success or failure callback
            // re-enables them.
            m_cancelButton.setEnabled(false);
            m_setButton.setEnabled(false);
            m_valueField.setEnabled(false);
            m_coverView.setVisibility(View.VISIBLE);
            m_indicatorView.setVisibility(View.VISIBLE);
            MainApplication.getMainApplication().getController()
                    .sendDataObject(dataObject);
        } else if (view.equals(m_valueField)) {
            // A fresh UTC calendar is made on every tap. Without a stored date it starts at the
            // current time.
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            if (m_date != null) {
                calendar.setTime(m_date);
            }

            // The final true opens the picker in 24-hour mode, matching the HH:mm display.
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

            if (m_configurationItem.getMinValue() != null) {
                int minimumDate = m_configurationItem.getMinValue().intValue();
                // Minimum and maximum values are seconds since midnight, split into hours and
                // minutes with any leftover seconds dropped. For example, 23400 gives 6 hours and
                // (390 % 60) = 30 minutes, so 06:30.
                timePickerDialog.setMinTime(minimumDate / 3600, (minimumDate / 60) % 60, 0);
            }

            if (m_configurationItem.getMaxValue() != null) {
                int maximumDate = m_configurationItem.getMaxValue().intValue();
                timePickerDialog.setMaxTime(maximumDate / 3600, (maximumDate / 60) % 60, 0);
            }

            if (m_configurationItem.getStep() != null) {
                int step = m_configurationItem.getStep().intValue();
                // The step in seconds becomes per-field intervals. A step of 900 gives 1 hour, 15
                // minutes and 60 seconds; 7200 gives 2, 60 and 60; 30 gives 1, 1 and 30.
                int hourInterval = Math.max(1, step / 3600);
                int minuteInterval = step >= 3600 ? 60 : Math.max(1, (step / 60) % 60);
                int secondInterval = step >= 60 ? 60 : Math.max(1, step % 60);
                timePickerDialog.setTimeInterval(hourInterval, minuteInterval, secondInterval);
            }

            timePickerDialog.setAccentColor(ResourcesCompat.getColor(getResources(), R.color.secondary, null));
            // The picker reports back through onTimeSet on this fragment.
            timePickerDialog.show(getFragmentManager(), "set_date_time");
        }
    }


    @Override
    public void dateTimePicked(Date date) {
        m_date = date;

        if (m_date != null) {
            m_valueField.setText(m_dateFormat.format(m_date));
        }
    }

    @Override
    public void connectionHasFailed(ConnectionState connectionState) {
        // Connection drops are ignored unless a send started by this dialog is in flight.
        if (!m_sendingParameter) {
            return;
        }

        // Once detached, the view fields may be stale, so nothing is updated.
        if (!isAdded()) {
            return;
        }

        final Activity activity = this.getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Puts the dialog back in its editable state with the error text visible; the
                    // flags are reset here on the UI thread.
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
    public void connectionHasSucceeded() {
        // Do nothing if the connection is successful
    }

    @Override
    public void didProcessDataModel(ActionRequest dataProcessor) {
        // Only SEND_DATA results whose data identifier is "parameter" count. Any such result
        // arriving while the flag is set is taken as this dialog's send.
        if (!m_sendingParameter) {
            return;
        }
        if (!dataProcessor.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA)) {
            return;
        }
        // Assumes the "data.to.send" entry holds a BoilerData; any other type fails the cast.
        BoilerData sentData = (BoilerData) dataProcessor.getRequestParams().get("data.to.send");

        if (!sentData.getDataIdentifier().equals("parameter")) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        final Activity activity = this.getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Resets the state before dismissing so a reused instance starts clean.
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
    public void requestFailed(ActionRequest request) {
        // Uses the same filter as didProcessDataModel, so only a failed parameter send from this
        // dialog shows the error.
        if (!m_sendingParameter) {
            return;
        }

        if (!request.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA)) {
            return;
        }

        BoilerData sentData = (BoilerData) request.getRequestParams().get("data.to.send");

        if (!sentData.getDataIdentifier().equals("parameter")) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        final Activity activity = this.getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Has the same effect as connectionHasFailed: the controls come back and the
                    // error text is shown so the user can retry.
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
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Only hour and minute are written. The date and seconds keep the values the calendar was
        // seeded with in onClick, and the picker's second argument is not applied.
        if (calendar != null) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            dateTimePicked(calendar.getTime());
        }
    }
}
