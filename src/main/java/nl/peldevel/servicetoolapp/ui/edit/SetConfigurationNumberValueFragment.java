/*
 * Lets the user edit two configuration numbers, CN1 and CN2, in a dialog and push them to the
 * device through the shared Controller. onCreateView fills the fields from the controller's
 * current configuration number data and registers the fragment for connection, processing, failure
 * and configuration-number callbacks, which onDestroyView removes again. Pressing Set parses both
 * fields and asks for confirmation. Confirming locks the dialog, sends the new values and starts a
 * 10-second reboot timer. A processed send freezes the fields and requests fresh data and
 * discovery, while a failed request or connection unlocks the dialog and shows an error; three
 * boolean flags carry this state between the callbacks.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.ConfigurationNumberListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.Controller;
import nl.peldevel.servicetoolapp.business.controller.DidProcessDataModelListener;
import nl.peldevel.servicetoolapp.business.controller.RequestFailedListener;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConfigurationNumberData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class SetConfigurationNumberValueFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener, ConnectionStatusListener, DidProcessDataModelListener, RequestFailedListener, ConfigurationNumberListener {
	/**
	 * Bundle keys under which onSaveInstanceState stores two of the flags and onCreate reads them
	 * back.
	 */
	private static final String IS_READY_FOR_USERINPUT = "ready_for_input";
	private static final String SETTING_CONFIGURATION_NR = "setting_configuration_number";

	private EditText m_cn1Value, m_cn2Value;
	/**
	 * The current pair holds what the fields last showed or what Set parsed; the Old pair is a
	 * snapshot taken when Set is pressed, so requestFailed can write the previous numbers back.
	 */
	private Long m_cn1Data, m_cn2Data, m_OldCn1Data, m_OldCn2Data;
	private TextView m_errorText;
	private Button m_cancelButton, m_setButton;
	private LanguageParser m_languageParser;
	private View m_waitScreen;
	/**
	 * Built with no arguments, so it posts to the looper of the thread that constructs the
	 * fragment; waitForReboot schedules on it and onDestroyView drops anything still pending.
	 */
	private Handler handler = new Handler();
	/**
	 * m_isReadyForUserInput mirrors the state set by allowUserInput; m_settingConfigurationNumber
	 * runs from the confirm button until a failure clears it; m_configurationNumberSet turns true
	 * once the send is processed and stops newConfigurationNumberData from overwriting the fields.
	 */
	private boolean m_isReadyForUserInput = true, m_settingConfigurationNumber = false, m_configurationNumberSet = false;
	private ConfigurationNumberData m_configurationNumberData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_languageParser = MainApplication.getMainApplication().getLanguageParser();

		// Without a saved bundle the dialog starts unlocked and idle, and the getBoolean defaults
		// give the same values when a key is missing.
		if(savedInstanceState == null) {
			m_isReadyForUserInput = true;
			m_settingConfigurationNumber = false;
		} else {
			m_isReadyForUserInput = savedInstanceState.getBoolean(IS_READY_FOR_USERINPUT, true);
			m_settingConfigurationNumber = savedInstanceState.getBoolean(SETTING_CONFIGURATION_NR, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// requestFeature has to run before the dialog's content is set, which is why it comes
		// first here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.fragment_edit_df_du, container, false);

		m_cn1Value = view.findViewById(R.id.value1Field);
		m_cn1Value.setOnEditorActionListener(this);
		m_cn2Value = view.findViewById(R.id.value2Field);
		m_cn2Value.setOnEditorActionListener(this);

		((TextView)view.findViewById(R.id.titleText)).setText(m_languageParser.textForId("5057"));
		((TextView)view.findViewById(R.id.descriptionLabel)).setText(m_languageParser.textForId("5054"));
		((TextView)view.findViewById(R.id.warningLabel)).setText(m_languageParser.textForId("5055"));
		((TextView)view.findViewById(R.id.warningSubLabel)).setText(m_languageParser.textForId("2055"));
		((TextView)view.findViewById(R.id.value1Label)).setText(m_languageParser.textForId("11502"));
		((TextView)view.findViewById(R.id.value2Label)).setText(m_languageParser.textForId("11504"));

		m_cancelButton = view.findViewById(R.id.cancelButton);
		m_cancelButton.setText(m_languageParser.textForId("819"));
		m_cancelButton.setOnClickListener(this);

		m_setButton = view.findViewById(R.id.setButton);
		m_setButton.setText(m_languageParser.textForId("1963"));
		m_setButton.setOnClickListener(this);

		m_errorText = view.findViewById(R.id.errorText);

		m_waitScreen = view.findViewById(R.id.coverView);

		// Must follow the view lookups because allowUserInput touches every control; it reapplies
		// the restored flag, so a dialog rebuilt during a send shows the wait screen again.
		allowUserInput(m_isReadyForUserInput);

		// From here the controller can call into this fragment; each of the four registrations is
		// undone in onDestroyView.
		MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
		MainApplication.getMainApplication().getController().setDidProcessDataModelListener(this);
		MainApplication.getMainApplication().getController().setRequestFailedListener(this);
		MainApplication.getMainApplication().getController().setConfigurationNumberListener(this);

		// Fills the fields at once from whatever data the controller already holds.
		newConfigurationNumberData();

		return view;
	}

	@Override
	public void onDestroyView() {
		MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
		MainApplication.getMainApplication().getController().removeDidProcessDataModelListener(this);
		MainApplication.getMainApplication().getController().removeRequestFailedListener(this);
		MainApplication.getMainApplication().getController().removeConfigurationNumberListener(this);
		handler.removeCallbacksAndMessages(null);

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only these two flags are kept across recreation; m_configurationNumberSet and the parsed
		// numbers are not saved here.
		savedInstanceState.putBoolean(IS_READY_FOR_USERINPUT, m_isReadyForUserInput);
		savedInstanceState.putBoolean(SETTING_CONFIGURATION_NR, m_settingConfigurationNumber);
	}

	@Override
	public void connectionHasSucceeded() {

	}

	@Override
	public void newConfigurationNumberData() {
		// After a processed send, later data updates leave the fields as they are.
		if(!m_configurationNumberSet) {
			Controller controller = MainApplication.getMainApplication().getController();
			m_configurationNumberData = controller.getCurrentConfigurationNumberData();
			// Stale or empty data triggers a priority refresh, but the current values are still
			// shown now, with a null value shown as empty text; this method is also the
			// ConfigurationNumberListener callback registered in onCreateView.
			if(m_configurationNumberData.isOldData() || m_configurationNumberData.isEmpty()) {
				controller.requestWithPriorty("configuration.nr");
			}

			m_cn1Data = m_configurationNumberData.getCN1Value();
			m_cn2Data = m_configurationNumberData.getCN2Value();

			Activity activity = getActivity();
			// runOnUiThread keeps the view updates on the UI thread whichever thread calls this;
			// with no activity attached the fields are left untouched.
			if(activity != null) activity.runOnUiThread(() -> {
				m_cn1Value.setText(m_cn1Data == null ? "" : String.valueOf(m_cn1Data));
				m_cn2Value.setText(m_cn2Data == null ? "" : String.valueOf(m_cn2Data));
			});
		}
	}

	@Override
	public void requestFailed(ActionRequest request) {
		Activity activity = getActivity();
		if(activity != null) activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Failures count only while a send is pending; any other failed request is
				// ignored.
				if(m_settingConfigurationNumber) {
					m_settingConfigurationNumber = false;

					// When both old values are known they are written back into the data object
					// and the fields are reloaded from the controller.
					if(m_OldCn1Data != null && m_OldCn2Data != null) {
						m_configurationNumberData.setConfigurationNumbers(m_OldCn1Data, m_OldCn2Data);
						newConfigurationNumberData();
					}

					allowUserInput(true);

					// allowUserInput(true) has just made the error label visible, so the message
					// shows straight away.
					m_errorText.setText(m_languageParser.textForId("1972"));
				}
			}
		});
	}

	@Override
	public void didProcessDataModel(ActionRequest request) {
		// Reacts only to the processed SEND_DATA request carrying "configuration.nr" data, and
		// only while a send from this dialog is pending.
		if(!m_settingConfigurationNumber) return;
		if(!request.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA)) return;
		if(!((BoilerData)(request.getRequestParams().get("data.to.send"))).getDataIdentifier().equals("configuration.nr")) return;

		// The flag stays set, so the reboot timeout closes the dialog and rediscovers the device.
		m_configurationNumberSet = true;

		// Re-reads the configuration number and reruns discovery with priority after the device
		// has taken the new values.
		MainApplication.getMainApplication().getController().requestWithPriorty("configuration.nr");
		MainApplication.getMainApplication().getController().requestWithPriorty("discovery");
	}

	@Override
	public void connectionHasFailed(ConnectionState connectionState) {
		Activity activity = getActivity();
		if(activity != null) activity.runOnUiThread(() -> {
			// Unlike requestFailed, no old values are written back, so the fields keep what the
			// user entered.
			if(m_settingConfigurationNumber) {
				m_settingConfigurationNumber = false;

				allowUserInput(true);

				m_errorText.setText(m_languageParser.textForId("1972"));
			}
		});
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean invalid;
		try {
			// Empty text counts as too low, and so does any negative number; text parseLong cannot
			// read, such as "abc" or a number beyond the long range, throws and is treated as
			// invalid too.
			invalid = valueLowerThanMin(view) || valueGreaterThanMax(view);
		} catch (NumberFormatException e) {
			invalid = true;
		}
		if (invalid) {
			// Invalid entries turn red and valid ones black; returning false lets the editor go on
			// with its default handling of the action.
			view.setTextColor(Color.parseColor("#cc0000"));
		} else {
			view.setTextColor(Color.parseColor("#000000"));
		}
		return false;
	}

	// Listener(s)
	@Override
	public void onClick(View view) {
		if(view.equals(m_cancelButton)) {
			this.getDialog().dismiss();

		} else if(view.equals(m_setButton)) {
			// Snapshot taken before parsing, used by requestFailed to restore the previous
			// numbers.
			m_OldCn1Data = m_cn1Data;
			m_OldCn2Data = m_cn2Data;
			// Empty or non-numeric text, or a value beyond the long range, makes Set do nothing.
			// If only the second field fails, m_cn1Data is put back to its previous value.
			try {
				// Negative numbers still parse here, so only the red colour from onEditorAction
				// marks them.
				m_cn1Data = Long.parseLong(m_cn1Value.getText().toString());
				m_cn2Data = Long.parseLong(m_cn2Value.getText().toString());
			} catch (NumberFormatException e) {
				m_cn1Data = m_OldCn1Data;
				return;
			}

			if(m_cn1Data == null || m_cn2Data == null) return;

			// Nothing is sent until the confirmation dialog's positive button is pressed.
			showAlert();
		}
	}

	// Private method(s)
	private void showAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(m_languageParser.textForId("2058"));
		alert.setMessage(m_languageParser.textForId("5056"));

		alert.setPositiveButton(m_languageParser.textForId("1003"), (dialog, which) -> {
			// Locks the dialog and marks the send pending before sendDataObject, so callbacks it
			// triggers find the flag set; clearing m_configurationNumberSet lets the fields
			// refresh again for a new attempt.
			allowUserInput(false);
			m_settingConfigurationNumber = true;
			m_configurationNumberSet = false;

			Controller controller = MainApplication.getMainApplication().getController();
			// The parsed numbers are written into the controller's current data object, and that
			// same object is sent.
			m_configurationNumberData = controller.getCurrentConfigurationNumberData();
			m_configurationNumberData.setConfigurationNumbers(m_cn1Data, m_cn2Data);
			MainApplication.getMainApplication().getController().sendDataObject(m_configurationNumberData);
			dialog.cancel();

			waitForReboot();
		});

		// Cancelling the confirmation leaves the fields and flags unchanged.
		alert.setNegativeButton(m_languageParser.textForId("1004"), (dialog, which) -> dialog.cancel());

		alert.show();
	}

	/**
	 * 10000 ms after the send, unless a failure has cleared the flag, the dialog closes and device
	 * discovery starts.
	 */
	private void waitForReboot() {
		handler.postDelayed(() -> {
			Dialog dialog = getDialog();

			// A failure in the meantime clears the flag and the timer does nothing; a null dialog
			// also skips the dismissal and the discovery.
			if (m_settingConfigurationNumber && dialog != null) {
				dialog.dismiss();

				MainApplication.getMainApplication().getController().discoverDevice();
			}
		}, 10000L);
	}

	private void allowUserInput(boolean allow) {
		// Locking also blocks dismissal by back-press or outside touch.
		getDialog().setCancelable(allow);

		m_cn1Value.setEnabled(allow);
		m_cn2Value.setEnabled(allow);
		m_cancelButton.setEnabled(allow);
		m_setButton.setEnabled(allow);

		// The wait screen and the error label are never visible together.
		if (allow) {
			m_waitScreen.setVisibility(View.INVISIBLE);
			m_errorText.setVisibility(View.VISIBLE);
		} else {
			m_waitScreen.setVisibility(View.VISIBLE);
			m_errorText.setVisibility(View.INVISIBLE);
		}

		// Recorded so onSaveInstanceState can persist it.
		m_isReadyForUserInput = allow;
	}

	private boolean valueLowerThanMin(TextView view) {
		String cn = view.getText().toString();
		if(cn.length() == 0) return true;
		Long val = Long.valueOf(Long.parseLong(cn));
		return val < 0;
	}

	private boolean valueGreaterThanMax(TextView view) {
		String cn = view.getText().toString();
		// Empty text is left to valueLowerThanMin, which already reports it; parseLong throws for
		// text it cannot read.
		if(cn.length() == 0) return false;
		Long val = Long.valueOf(Long.parseLong(cn));
		return val > Long.MAX_VALUE;
	}
}
