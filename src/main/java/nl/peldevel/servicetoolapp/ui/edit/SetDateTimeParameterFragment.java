/*
 * Edits one timestamp configuration parameter in a dialog and sends the new value to the device
 * through the shared Controller. The factory method hands in the configuration item and its
 * current LVALDate before the view is built. Tapping the value field opens a date picker and then
 * a time picker; both write into one UTC Calendar, and the result is stored in the LVALDate as
 * epoch milliseconds. Set wraps the item's id and the value in a ParametersData and sends it,
 * covering the dialog until the controller reports the parameter send as processed, which
 * dismisses it, or as failed, which shows an error and unlocks the controls.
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

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class SetDateTimeParameterFragment extends DialogFragment
		implements View.OnClickListener, ConnectionStatusListener,
		DidProcessDataModelListener, RequestFailedListener,
		DateTimePickedListener,
		com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener,
		com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener
{
	private TextView m_titleText;
	private LinearLayout m_colorBar;
	private TextView m_configurationId;
	private TextView m_descriptionText;
	private TextView m_valueField;
	private Button m_setButton;
	private Button m_cancelButton;

	/**
	 * Set only through the factory method; onCreateView reads it without a null check, so it has
	 * to be present before the view is built.
	 */
	private ConfigurationItem m_configurationItem;
	/**
	 * The value being edited; while it is null the field keeps its layout text and Set does
	 * nothing.
	 */
	private LVALDate lvalDate;
	/**
	 * True from pressing Set until a success or failure callback clears it; onCreateView reads it
	 * to show the cover, and the callbacks ignore events while it is false.
	 */
	private boolean m_sendingParameter = false;
	/**
	 * Lets a rebuilt view show the error label again after a failed send.
	 */
	private boolean m_errorOccured = false;

	private RelativeLayout m_coverView;
	private ProgressBar m_indicatorView;
	private TextView m_errorText;
	/**
	 * Shared by the date and time pickers; it stays null until the value field is first tapped,
	 * and both picker callbacks skip their work while it is null.
	 */
	private Calendar calendar;

	private BrandingParser m_brandingParser;
	private LanguageParser m_languageParser;
	private SimpleDateFormat m_dateFormat;

	public SetDateTimeParameterFragment() { }

	/**
	 * Use this instead of the bare constructor, since a fragment built without it has no
	 * configuration item for onCreateView.
	 */
	public static SetDateTimeParameterFragment createSetDateTimeParameterFragment(ConfigurationItem configurationItem, LVALDate value) {
		SetDateTimeParameterFragment dialog = new SetDateTimeParameterFragment();
		dialog.setConfigurationItem(configurationItem);
		dialog.setValue(value);
		return dialog;
	}

	private void setConfigurationItem(ConfigurationItem configurationItem) { this.m_configurationItem = configurationItem; }

	private void setValue(LVALDate value) {
		this.lvalDate = value;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_timestamp_parameter, container);
		getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
		m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
		m_titleText = view.findViewById(R.id.titleText);
		m_colorBar = view.findViewById(R.id.colorBar);
		m_configurationId = view.findViewById(R.id.configurationId);
		m_descriptionText = view.findViewById(R.id.descriptionText);
		m_valueField = view.findViewById(R.id.valueField);
		m_setButton = view.findViewById(R.id.setButton);
		m_cancelButton = view.findViewById(R.id.cancelButton);
		m_coverView = view.findViewById(R.id.coverView);
		m_indicatorView = view.findViewById(R.id.indicatorView);
		m_errorText = view.findViewById(R.id.errorText);

		// Restores the cover and error label from the flags, so a view rebuilt during or after a
		// send matches the state.
		if(m_sendingParameter) {
			m_indicatorView.setVisibility(View.VISIBLE);
			m_coverView.setVisibility(View.VISIBLE);
		} else {
			m_indicatorView.setVisibility(View.INVISIBLE);
			m_coverView.setVisibility(View.INVISIBLE);
		}

		if(m_errorOccured) {
			m_errorText.setVisibility(View.VISIBLE);
		} else {
			m_errorText.setVisibility(View.INVISIBLE);
		}

		// The branding's "secondary" entry must be a string Color.parseColor accepts.
		m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));

		m_titleText.setText(m_configurationItem.getLocalizedName().translateValue(m_languageParser));
		m_descriptionText.setText(m_configurationItem.getDescription().translateValue(m_languageParser));
		// A code such as "P12" shows as "ID: P12"; without a code the ID row is removed from the
		// layout.
		if(m_configurationItem.getCode() != null) {
			m_configurationId.setText(String.format("ID: %s", m_configurationItem.getCode()));
		} else {
			m_configurationId.setVisibility(View.GONE);
		}
		m_setButton.setText(m_languageParser.textForId("1963"));
		m_setButton.setOnClickListener(this);
		m_cancelButton.setText(m_languageParser.textForId("819"));
		m_cancelButton.setOnClickListener(this);
		m_valueField.setOnClickListener(this);

		if(lvalDate != null) {
			m_valueField.setText(lvalDate.format());
		}

		// The error text is filled in now but becomes visible only after a failure.
		m_errorText.setText(m_languageParser.textForId("1972"));

		// From here the controller delivers connection, processing and failure events to this
		// fragment.
		MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
		MainApplication.getMainApplication().getController().setDidProcessDataModelListener(this);
		MainApplication.getMainApplication().getController().setRequestFailedListener(this);

		return view;
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();

		// Keep a retained dialog from being dismissed along with its view
		if(dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public void connectionHasSucceeded() {

	}

	// Listener(s)
	@Override
	public void onClick(View view) {
		if(view.equals(m_cancelButton)) {
			this.getDialog().dismiss();

		} else if(view.equals(m_setButton)) {
			// Without a value there is nothing to send.
			if(lvalDate == null) return;
			// Raised before sendDataObject, so callbacks it triggers are accepted.
			m_sendingParameter = true;
			m_valueField.setTextColor(Color.parseColor("#000000"));
			// Back-press and outside-touch dismissal are blocked while the send is pending.
			getDialog().setCancelable(false);

			// The payload is a list with a single map: the item's configuration id under "id" and
			// the value's parameter object under "trending.value".
			Map<String, Object> parameter = new HashMap<>();
			parameter.put("id", m_configurationItem.getConfigurationId());
			parameter.put("trending.value", lvalDate.getParameterObject());
			List<Map<String, Object>> parameters = new ArrayList<>();
			parameters.add(parameter);
			ParametersData parametersData = new ParametersData();
			parametersData.setParameters(parameters);

			// These controls stay disabled until didProcessDataModel or a failure callback
			// re-enables them.
			m_cancelButton.setEnabled(false);
			m_setButton.setEnabled(false);
			m_valueField.setEnabled(false);

			m_coverView.setVisibility(View.VISIBLE);
			m_indicatorView.setVisibility(View.VISIBLE);

			MainApplication.getMainApplication().getController().sendDataObject(parametersData);
		} else if(view.equals(m_valueField)) {
			// A fresh UTC calendar on each tap, seeded with the stored epoch, or with the current
			// time when there is no value.
			calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			if(lvalDate != null) calendar.setTimeInMillis(lvalDate.getEpoch());
			// Calendar months are zero-based and the picker is seeded with that form, so onDateSet
			// can set the month it returns back unchanged.
			DatePickerDialog dpd = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dpd.setAccentColor(ResourcesCompat.getColor(getResources(), R.color.secondary, null));
			dpd.show(getFragmentManager(), "set_date_time");
		}
	}

	@Override
	public void dateTimePicked(Date date) {
		// The calendar's instant in epoch milliseconds replaces the stored value, and the field is
		// redrawn with LVALDate's own formatting.
		lvalDate.setEpoch(date.getTime());
		m_valueField.setText(lvalDate.format());
	}

	@Override
	public void didProcessDataModel(ActionRequest request) {
		// Only a SEND_DATA request whose data identifier is "parameter" counts, and only while
		// this dialog's send is pending and the fragment is added.
		if(!m_sendingParameter) return;
		if(!request.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA)) return;
		if(!((BoilerData)(request.getRequestParams().get("data.to.send")))
				.getDataIdentifier().equals("parameter")) return;
		if(!isAdded()) return;

		Activity activity = getActivity();
		if(activity != null) activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Flags and controls are reset to idle before the successful send closes the
				// dialog.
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

	@Override
	public void requestFailed(ActionRequest request) {
		// Uses the same filter as didProcessDataModel; on failure the dialog stays open with the
		// error shown and the controls enabled, so the user can retry or cancel.
		if(!m_sendingParameter) return;
		if(!request.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA)) return;
		if(!((BoilerData)(request.getRequestParams().get("data.to.send")))
				.getDataIdentifier().equals("parameter")) return;
		if(!isAdded()) return;

		Activity activity = getActivity();
		if(activity != null) activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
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

	@Override
	public void connectionHasFailed(ConnectionState connectionState) {
		// Any connection failure during a pending send counts as a failed send, whatever request
		// was running.
		if(!m_sendingParameter) return;
		if(!isAdded()) return;

		Activity activity = getActivity();
		if(activity != null) activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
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

	@Override
	public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog timePickerDialog, int hour, int minute, int second) {
		if(calendar != null) {
			// Only hour and minute are set, so seconds and milliseconds keep the seed from
			// onClick: picking 14:30 on a calendar seeded at 09:15:42 gives 14:30:42.
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			dateTimePicked(calendar.getTime());
		}
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		if(calendar != null) {
			// Once the date is stored, the time picker opens with the calendar's hour and minute
			// in 24-hour mode, and onTimeSet completes the pick.
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			TimePickerDialog tpd = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
			tpd.setAccentColor(ResourcesCompat.getColor(getResources(), R.color.secondary, null));
			// Shown under the same fragment tag as the date picker.
			tpd.show(getFragmentManager(), "set_date_time");
		}
	}
}
