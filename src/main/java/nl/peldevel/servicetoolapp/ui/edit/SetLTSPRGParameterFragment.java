/*
 * Dialog that edits a schedule of up to four timed phases for one configuration item and sends it
 * to the device through the application controller. A PhaseChart holds the phase data; each
 * visible phase row gets a PhasePresenter that keeps its start and end spinners and its planned
 * switch in step with the chart. Pressing Set wraps the chart's phases into a parameter list,
 * covers the dialog with a progress indicator and sends it. Controller callbacks are posted to the
 * UI thread: a success dismisses the dialog, while a failure shows the error text and re-enables
 * the buttons. The two flags carry the send state between the click, the callbacks and any later
 * rebuild of the view.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.IdRes;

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
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class SetLTSPRGParameterFragment extends DialogFragment implements View.OnClickListener, ConnectionStatusListener, DidProcessDataModelListener, RequestFailedListener
{
	/**
	 * True from the Set click until a success or failure callback handles the reply; every
	 * callback returns at once while it is false, so replies not started by this dialog are
	 * ignored.
	 */
	private boolean m_sendingParameter = false;
	/**
	 * Set on failure and cleared on success; onCreateView reads it so a rebuilt view shows the
	 * error text again.
	 */
	private boolean m_errorOccured = false;

	private ConfigurationItem m_configurationItem;

	private TextView m_titleText;
	private LinearLayout m_colorBar;
	private TextView m_descriptionText;
	private TextView m_configurationId;

	private Button m_setButton;
	private Button m_cancelButton;

	private PhaseChart chart;
	/**
	 * One entry per phase, handed to the chart; its size decides how many of the layout's four
	 * phase rows are shown.
	 */
	private ArrayList<HashMap<String,HashMap<String,Integer>>> phases;

	private RelativeLayout m_coverView;
	private ProgressBar m_indicatorView;
	private TextView m_errorText;

	private LanguageParser m_languageParser;
	private BrandingParser m_brandingParser;

	/**
	 * Fields are set directly on the new instance, and onCreateView uses both without null checks,
	 * so neither argument may be null.
	 */
	public static SetLTSPRGParameterFragment createSetLTSPRGParameterFragment(ConfigurationItem configurationItem, ArrayList<HashMap<String,HashMap<String,Integer>>> p)
	{
		SetLTSPRGParameterFragment fragment = new SetLTSPRGParameterFragment();
		fragment.m_configurationItem = configurationItem;
		fragment.phases = p;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// No title
		final View view = inflater.inflate(R.layout.fragment_edit_ltsprg, container);
		getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
		// Removes the window title so only the layout's own titleText appears as a heading.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
		m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

		// Get references from UI
		m_titleText = (TextView) view.findViewById(R.id.titleText);
		m_colorBar = (LinearLayout) view.findViewById(R.id.colorBar);
		m_descriptionText = (TextView) view.findViewById(R.id.descriptionText);
		m_configurationId = (TextView) view.findViewById(R.id.configurationId);

		m_setButton = (Button) view.findViewById(R.id.setButton);
		m_cancelButton = (Button) view.findViewById(R.id.cancelButton);

		m_coverView = (RelativeLayout) view.findViewById(R.id.coverView);
		m_indicatorView = (ProgressBar) view.findViewById(R.id.indicatorView);
		m_errorText = (TextView) view.findViewById(R.id.errorText);

		// Set initial states
		if (m_sendingParameter)
		{
			m_indicatorView.setVisibility(View.VISIBLE);
			m_coverView.setVisibility(View.VISIBLE);
		}
		else
		{
			m_indicatorView.setVisibility(View.INVISIBLE);
			m_coverView.setVisibility(View.INVISIBLE);
		}

		if (m_errorOccured)
		{
			m_errorText.setVisibility(View.VISIBLE);
		}
		else
		{
			m_errorText.setVisibility(View.INVISIBLE);
		}

		// Set texts
		String colorString = m_brandingParser.getColorString("secondary");
		// The branding secondary colour is used for both the colour bar and the chart phases;
		// Color.parseColor throws IllegalArgumentException if the string cannot be parsed.
		int color = Color.parseColor(colorString);

		m_colorBar.setBackgroundColor(color);

		m_titleText.setText(m_configurationItem.getLocalizedName().translateValue(m_languageParser));

		m_descriptionText.setText(m_languageParser.textForId("5045"));

		// With a code of "A12" the label reads "ID: A12"; with no code the label is removed from
		// the layout.
		if (m_configurationItem.getCode() != null)
		{
			m_configurationId.setText(String.format("ID: %s", m_configurationItem.getCode()));
		}
		else
		{
			m_configurationId.setVisibility(View.GONE);
		}

		m_setButton.setText(m_languageParser.textForId("1963"));
		m_setButton.setOnClickListener(this);
		m_cancelButton.setText(m_languageParser.textForId("819"));
		m_cancelButton.setOnClickListener(this);
		m_errorText.setText(m_languageParser.textForId("1972"));


		// The chart owns the phase data from here on; presenters read and change it only through
		// the chart's getters and setters.
		chart = (PhaseChart)view.findViewById(R.id.chart);
		chart.setPhaseColor(color);
		chart.setPhases(phases);
		int[] phases_ids = new int[]{R.id.phase1,R.id.phase2,R.id.phase3,R.id.phase4};
		// The presenter is not stored; it stays in use because it registers itself as a listener
		// on its row's views.
		for(int i=0;i<phases.size();i++) {

			PhasePresenter presenter = new PhasePresenter(view.findViewById(phases_ids[i]),i);
		}
		// Hides unused rows, e.g. with two phases the loop starts at 2 and sets phase3 and phase4
		// to GONE.
		for(int i=phases.size();i<phases_ids.length;i++) {

			view.findViewById(phases_ids[i]).setVisibility(View.GONE);
		}



		// Registered last, after every view field is assigned, because the callbacks touch these
		// views.
		MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
		MainApplication.getMainApplication().getController().setDidProcessDataModelListener(this);
		MainApplication.getMainApplication().getController().setRequestFailedListener(this);

		return view;
	}

	@Override
	public void onDestroyView()
	{
		Dialog dialog = getDialog();

		// Keep a retained dialog from being dismissed when its view is destroyed
		if ((dialog != null) && (getRetainInstance()))
			dialog.setDismissMessage(null);

		super.onDestroyView();
	}

	@Override
	public void onClick(View view)
	{
		// After Set both buttons stay disabled until a callback arrives, so Cancel only works
		// while no send is running.
		if (view.equals(m_cancelButton))
		{
			getDialog().dismiss();
		}
		else if (view.equals(m_setButton))
		{
			// The flag is raised before sending so the reply passes the callbacks' checks; making
			// the dialog not cancelable stops Back or an outside tap from closing it during the
			// send.
			m_sendingParameter = true;
			getDialog().setCancelable(false);


			// Builds a list of one map: {"id": configuration id, "trending.value": {"TSP": chart
			// phases}}.
			Map<String,Object> parameters = new HashMap<>();
			parameters.put("id",m_configurationItem.getConfigurationId());
			Map<String, Object> value = new HashMap<>();
			value.put("TSP",chart.getPhases());
			parameters.put("trending.value",value);
			List<Map<String,Object>> paramlist =new ArrayList<>();
			paramlist.add(parameters);
			ParametersData parametersData = new ParametersData();
			parametersData.setParameters(paramlist);

			// Start sending operation
			m_cancelButton.setEnabled(false);
			m_setButton.setEnabled(false);

			m_coverView.setVisibility(View.VISIBLE);
			m_indicatorView.setVisibility(View.VISIBLE);

			MainApplication.getMainApplication().getController().sendDataObject(parametersData);

		}
	}

	/**
	 * A reply is handled only when all three checks pass: a send is running, the action is
	 * SEND_DATA, and the data identifier is "parameter". The cast assumes "data.to.send" holds a
	 * BoilerData.
	 */
	@Override
	public void didProcessDataModel(final ActionRequest request)
	{
		// Ignore if we are not sending a parameter
		if (!m_sendingParameter)
			return;

		// Only bother when the request regards data
		if (!request.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA))
			return;

		// Get the boiler data object
		BoilerData boilerData = (BoilerData) request.getRequestParams().get("data.to.send");

		// Only bother when this was a parameter request
		if (!boilerData.getDataIdentifier().equals("parameter"))
			return;

		// A detached fragment has no activity or dialog to update, so the reply is dropped.
		if(!isAdded())
			return;

		Activity activity = getActivity();

		if(activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Clears both flags and restores the controls before dismissing, so the state
					// is consistent if the view is rebuilt.
					m_errorOccured = false;
					m_sendingParameter = false;

					m_indicatorView.setVisibility(View.INVISIBLE);
					m_coverView.setVisibility(View.INVISIBLE);
					m_errorText.setVisibility(View.INVISIBLE);

					m_cancelButton.setEnabled(true);
					m_setButton.setEnabled(true);

					getDialog().dismiss();
				}
			});
		}
	}

	/**
	 * Uses the same checks as didProcessDataModel, but keeps the dialog open, showing the error
	 * and re-enabling both buttons so the user can retry or cancel.
	 */
	@Override
	public void requestFailed(final ActionRequest request)
	{
		// Ignore if we are not sending a parameter
		if (!m_sendingParameter)
			return;

		// Only bother when the request regards data
		if (!request.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA))
			return;

		// Get the boiler data object
		BoilerData boilerData = (BoilerData) request.getRequestParams().get("data.to.send");

		// Only bother when this was a parameter request
		if (!boilerData.getDataIdentifier().equals("parameter"))
			return;

		if(!isAdded())
			return;

		Activity activity = getActivity();

		if(activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_errorOccured = true;
					m_sendingParameter = false;

					m_coverView.setVisibility(View.INVISIBLE);
					m_indicatorView.setVisibility(View.INVISIBLE);
					m_errorText.setVisibility(View.VISIBLE);

					m_cancelButton.setEnabled(true);
					m_setButton.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Only the sending flag is checked here, so any connection loss during a send is shown as a
	 * failed send.
	 */
	@Override
	public void connectionHasFailed(ConnectionState connectionState)
	{
		// Ignore if we are not sending a parameter
		if (!m_sendingParameter)
			return;

		if(!isAdded())
			return;

		Activity activity = getActivity();

		if(activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_errorOccured = true;
					m_sendingParameter = false;

					m_coverView.setVisibility(View.INVISIBLE);
					m_indicatorView.setVisibility(View.INVISIBLE);
					m_errorText.setVisibility(View.VISIBLE);

					m_cancelButton.setEnabled(true);
					m_setButton.setEnabled(true);

				}
			});
		}
	}

	/**
	 * A restored connection needs no change to this dialog.
	 */
	@Override
	public void connectionHasSucceeded()
	{

	}

	/**
	 * Binds one phase row to the chart; position is the phase index used in every chart call.
	 */
	private class PhasePresenter implements AdapterView.OnItemSelectedListener,View.OnTouchListener,CompoundButton.OnCheckedChangeListener
	{
		private final int position;
		private final Spinner spinnerStart;
		private final Spinner spinnerEnd;
		private final Switch planned;

        /**
         * Each spinner starts with one entry holding the current time, and no item-selected
         * listener is attached yet. Full lists and the listener arrive only through a touch or the
         * switch. setChecked runs before the switch listener is registered, so the first sync does
         * not call onCheckedChanged.
         */
        @SuppressLint("NewApi")
        PhasePresenter(View layout, int phase)
		{
			position = phase;
			String phase_title[] = new String[]{m_languageParser.textForId("5046"),m_languageParser.textForId("5047"),m_languageParser.textForId("5048"),m_languageParser.textForId("5049")};

			// Guards the title array, which holds four entries.
			if(phase >= 0 && phase < 4)
				setText(layout,R.id.phase,phase_title[phase]);

			setText(layout,R.id.planned,m_languageParser.textForId("5050"));

			setText(layout,R.id.start_text,m_languageParser.textForId("5051"));
			setText(layout,R.id.end_text,m_languageParser.textForId("5052"));
			spinnerStart = (Spinner)layout.findViewById(nl.peldevel.ble.R.id.start);
			setAdapter(spinnerStart,new ArrayAdapter<>(spinnerStart.getContext(),android.R.layout.simple_spinner_item,new String[]{chart.getTimeFormat(chart.getPhaseStart(phase))}));
			spinnerStart.setOnTouchListener(this);

			spinnerEnd = (Spinner)layout.findViewById(nl.peldevel.ble.R.id.end);
			setAdapter(spinnerEnd,new ArrayAdapter<>(spinnerEnd.getContext(),android.R.layout.simple_spinner_item,new String[]{chart.getTimeFormat(chart.getPhaseEnd(phase))}));
			spinnerEnd.setOnTouchListener(this);

			planned = (Switch)layout.findViewById(R.id.planned);
			setChecked(chart.isPhaseEnabled(phase));
			planned.setOnCheckedChangeListener(this);

		}

		/**
		 * The position parameter hides the field, so this.position is used for the phase index.
		 * Items have the form "HH:MM"; "06:30" splits into 6 and 30.
		 */
		@Override
		public void onItemSelected(AdapterView<?> view, View layout, int position, long id)
		{
			if(view.getId() == nl.peldevel.ble.R.id.start) {

				String time_str = (String)view.getAdapter().getItem(position);
				String time[] = time_str.split(":");
				chart.setPhaseStart(this.position, Integer.valueOf(time[0]), Integer.valueOf(time[1]));

				// Refresh the possible end times for the new start time
				ArrayList<String> list_end = chart.getPossibleEnd(this.position);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(layout.getContext(),android.R.layout.simple_spinner_item,list_end);
				adapter.setDropDownViewResource(R.layout.list_item_time);
				setAdapter(spinnerEnd,adapter);
				int index = list_end.indexOf(chart.getTimeFormat(chart.getPhaseEnd(this.position)));
				if(index == -1)
					setAdapterSelection(spinnerEnd,0);
				else
					setAdapterSelection(spinnerEnd,index);
				chart.invalidate();
			} else
				if(view.getId() == nl.peldevel.ble.R.id.end) {

					String time_str = (String)view.getAdapter().getItem(position);
					String time[] = time_str.split(":");
					chart.setPhaseEnd(this.position,Integer.valueOf(time[0]),Integer.valueOf(time[1]));
					chart.invalidate();
				}
		}

		@Override
		public void onNothingSelected(AdapterView<?> view)
		{

		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			// Reacts only to the finger lifting. It returns false so the spinner still handles the
			// touch and opens its dropdown with the freshly built list.
			if(motionEvent.getAction() != MotionEvent.ACTION_UP)
				return false;

			switch(view.getId())
			{

				case nl.peldevel.ble.R.id.start://Start time
				{
					// The list is rebuilt on each tap because the allowed start times come from
					// the chart and can change when other phases are edited.
					ArrayList<String> list_start = chart.getPossibleStart(this.position);
					ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(),android.R.layout.simple_spinner_item,list_start);
					adapter.setDropDownViewResource(R.layout.list_item_time);
					setAdapter(spinnerStart,adapter);
					setAdapterSelection(spinnerStart,list_start.indexOf(chart.getTimeFormat(chart.getPhaseStart(this.position))));
				}break;

				case nl.peldevel.ble.R.id.end://End time
				{
					ArrayList<String> list_end = chart.getPossibleEnd(this.position);
					ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(),android.R.layout.simple_spinner_item,list_end);
					adapter.setDropDownViewResource(R.layout.list_item_time);
					setAdapter(spinnerEnd,adapter);
					setAdapterSelection(spinnerEnd,list_end.indexOf(chart.getTimeFormat(chart.getPhaseEnd(this.position))));
				}break;
			}

			return false;
		}

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b)
		{
			// Turning a phase on picks the first allowed start, e.g. "05:00", and sets both start
			// and end to 05:00. The end list is then read from the chart and its first entry is
			// selected. If no start is allowed, the switch is forced back off.
			if(b)
			{
				ArrayList<String> list = chart.getPossibleStart(this.position);
				if(list.size() != 0) {

					spinnerStart.setEnabled(true);
					spinnerEnd.setEnabled(true);

					ArrayAdapter<String> adapter = new ArrayAdapter<>(compoundButton.getContext(),
							android.R.layout.simple_spinner_item, list);

					adapter.setDropDownViewResource(R.layout.list_item_time);

					setAdapter(spinnerStart, adapter);
					String first_start = list.get(0);
					setAdapterSelection(spinnerStart, list.indexOf(first_start));
					String start_time[] = first_start.split(":");
					chart.setPhaseStart(this.position, Integer.valueOf(start_time[0]), Integer.valueOf(start_time[1]));
					chart.setPhaseEnd(this.position, Integer.valueOf(start_time[0]), Integer.valueOf(start_time[1]));
					ArrayList<String> list_end = chart.getPossibleEnd(this.position);
					ArrayAdapter<String> adapter_end = new ArrayAdapter<>(compoundButton.getContext(),
							android.R.layout.simple_spinner_item, list_end);
					adapter_end.setDropDownViewResource(R.layout.list_item_time);
					setAdapter(spinnerEnd, adapter_end);
					setAdapterSelection(spinnerEnd, 0);
					// The switch is already on here, so setChecked(true) does not fire the check
					// listener again; CompoundButton only notifies on a change.
					setChecked(true);
				} else
					setChecked(false);
			} else
				setChecked(false);
		}

		/**
		 * Keeps the switch, both spinners and the chart's enabled state in step. Turning a phase
		 * off also shrinks both spinners to a single "00:00" entry.
		 */
		private void setChecked(boolean b)
		{
			if(b) {

				spinnerStart.setEnabled(true);
				spinnerEnd.setEnabled(true);
				planned.setChecked(true);
				chart.enablePhase(this.position,true);
			}else{

				spinnerStart.setEnabled(false);
				spinnerEnd.setEnabled(false);
				planned.setChecked(false);
				chart.enablePhase(this.position,false);
				ArrayAdapter adapter = new ArrayAdapter<>(spinnerStart.getContext(),android.R.layout.simple_spinner_item,new String[]{"00:00"});
				setAdapter(spinnerStart,adapter);
				setAdapter(spinnerEnd,adapter);
			}
		}

		private void setAdapter(Spinner spinner,ArrayAdapter<String> adapter)
		{
			// The listener is removed first so a new adapter does not call onItemSelected; only
			// setAdapterSelection attaches it again.
			spinner.setOnItemSelectedListener(null);
			spinner.setAdapter(adapter);
		}

		private void setAdapterSelection(Spinner spinner,int position)
		{
			// The selection is set while no listener is attached, so a selection made in code does
			// not write back to the chart; the listener is attached again afterwards for user
			// choices.
			spinner.setOnItemSelectedListener(null);
			spinner.setSelection(position);
			spinner.setOnItemSelectedListener(PhasePresenter.this);
		}

		private void setText(View layout,@IdRes int id,String text)
		{
			((TextView)layout.findViewById(id)).setText(text);
		}
	}
}
