/*
 * Edits the up-to-four time windows, or phases, of one product configuration on a PhaseChart and
 * writes them to the device. newInstance stores the configuration and phase list, and onCreateView
 * builds the labels, the chart and one PhaseRow for each phase, hiding the rest. Each PhaseRow
 * keeps its start and end spinners and its on/off switch in step with the chart, rebuilding
 * spinner lists from the chart's available starts and ends. Set packs the chart's phases into a
 * ParameterModel and queues it, with waiting held true. onStored then dismisses the dialog, while
 * onCancelled, onError and onStateChanged unlock it and show the error text.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * The dialog for editing phase times.
 */
public class PhaseTimesDialog extends DialogFragment implements View.OnClickListener, ConnectionObserver, DeviceCallback {

    /**
     * Supplies the "secondary" accent colour used for the colour bar and the chart's phases.
     */
    private BrandingConfig colors;
    private LanguageManager translations;

    private ProductRecord configuration;
    /**
     * One map for each phase, handed to the chart; its size decides how many rows are shown, with
     * at most four row ids available.
     */
    private ArrayList<HashMap<String, HashMap<String, Integer>>> phases;
    /**
     * waiting is true from Set until a result arrives; finished is true after a failure so that a
     * recreated view shows the error text again.
     */
    private boolean waiting = false;
    private boolean finished = false;

    private PhaseChart phaseChart;

    private TextView titleText, configurationIdText, descriptionText;
    private LinearLayout colorBar;

    private RelativeLayout coverView;
    private ProgressBar indicatorView;
    private TextView errorText;
    private Button setButton, cancelButton;

    /**
     * The configuration and phases are assigned straight onto the new instance, and onCreateView
     * reads both; phases must hold at most four entries.
     */
    public static PhaseTimesDialog newInstance(ProductRecord configuration, ArrayList<HashMap<String, HashMap<String, Integer>>> phases) {
        PhaseTimesDialog d = new PhaseTimesDialog();
        d.configuration = configuration;
        d.phases = phases;

        return d;
    }

    @Override
    public void onCancelled() {
        // Results are handled only while a write from this dialog is pending and the fragment is
        // still attached.
        if (!waiting) {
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
                    // finished stays true so the error text remains visible if the view is
                    // rebuilt.
                    finished = true;
                    waiting = false;

                    coverView.setVisibility(View.INVISIBLE);
                    indicatorView.setVisibility(View.INVISIBLE);
                    errorText.setVisibility(View.VISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    getDialog().setCancelable(true);
                }
            });
        }
    }

    @Override
    public void onStateChanged(GatewayStatus state) {
        // A gateway state change during a pending write ends it the same way as a cancellation.
        if (!waiting) {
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
                    finished = true;
                    waiting = false;

                    coverView.setVisibility(View.INVISIBLE);
                    indicatorView.setVisibility(View.INVISIBLE);
                    errorText.setVisibility(View.VISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                    getDialog().setCancelable(true);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(cancelButton)) {
            getDialog().dismiss();
        } else if (view.equals(setButton)) {
            // The flag is set and cancelling blocked before anything is queued, so a fast callback
            // finds the write pending.
            waiting = true;
            getDialog().setCancelable(false);

            // The payload has the form {"id": product code, "trending.value": {"TSP": chart
            // phases}}, wrapped in a one-element parameter list.
            Map<String, Object> parameter = new HashMap<>();

            parameter.put("id", this.configuration.getProductCode());
            HashMap<String, Object> trendingValue = new HashMap<>();
            trendingValue.put("TSP", phaseChart.getPhases());
            parameter.put("trending.value", trendingValue);

            List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
            parameters.add(parameter);

            ParameterModel parameterModel = new ParameterModel();
            parameterModel.setParameters(parameters);

            cancelButton.setEnabled(false);
            setButton.setEnabled(false);

            // The cover and indicator stay up until onStored, onCancelled, onError or
            // onStateChanged takes them down.
            coverView.setVisibility(View.VISIBLE);
            indicatorView.setVisibility(View.VISIBLE);

            MainApplication.getInstance().getDeviceConnectionController().queueDeviceRequest(parameterModel, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_ltsprg, container);

        // Set window properties
        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // The no-title feature has to be requested before the window gets its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Retrieve application services
        translations = MainApplication.getInstance().getLanguageManager();
        // Services are fetched here, and the PhaseRow labels built further down depend on
        // translations.
        colors = MainApplication.getInstance().getBrandingConfig();

        // Initialize labels
        titleText = (TextView) view.findViewById(R.id.titleText);
        colorBar = (LinearLayout) view.findViewById(R.id.colorBar);
        descriptionText = (TextView) view.findViewById(R.id.descriptionText);
        configurationIdText = (TextView) view.findViewById(R.id.configurationId);

        // Initialize button(s)
        setButton = (Button) view.findViewById(R.id.setButton);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        coverView = (RelativeLayout) view.findViewById(R.id.coverView);
        indicatorView = (ProgressBar) view.findViewById(R.id.indicatorView);
        errorText = (TextView) view.findViewById(R.id.errorText);

        // Cover and indicator are restored from waiting, and the error text from finished, so a
        // rebuilt view matches the pending or failed state.
        if (waiting) {
            indicatorView.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.VISIBLE);
        } else {
            indicatorView.setVisibility(View.INVISIBLE);
            coverView.setVisibility(View.INVISIBLE);
        }

        if (finished) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.INVISIBLE);
        }

        // Set the colors using the custom theming variables
        int accentColor = Color.parseColor(colors.getHexColor("secondary"));
        // One accent colour is shared by the colour bar and the phase drawing in the chart.
        colorBar.setBackgroundColor(accentColor);

        // Fill the text boxes
        titleText.setText(configuration.getPrimaryValue().resolve(translations));
        descriptionText.setText(translations.getText("5045"));

        // The configuration's version is shown as "ID: …" only when present; otherwise the line is
        // removed from the layout.
        if (configuration.getVersion() != null) {
            configurationIdText.setText(String.format("ID: %s", configuration.getVersion()));
        } else {
            configurationIdText.setVisibility(View.GONE);
        }

        setButton.setText(translations.getText("1963"));
        setButton.setOnClickListener(this);
        cancelButton.setText(translations.getText("819"));
        cancelButton.setOnClickListener(this);
        errorText.setText(translations.getText("1972"));

        // Setup the phase chart
        phaseChart = (PhaseChart) view.findViewById(R.id.chart);
        // The chart receives its phases before the rows are built, because each PhaseRow reads its
        // start, end and enabled state from the chart.
        phaseChart.setPhaseColor(accentColor);
        phaseChart.setPhases(phases);

        // Populate phase rows
        int[] phaseViews = new int[]{R.id.phase1, R.id.phase2, R.id.phase3, R.id.phase4};
        // Phase i is bound to the i-th of the four row ids, so a list longer than four has no row
        // to use.
        for (int i = 0; i < phases.size(); i++) {
            new PhaseRow(view.findViewById(phaseViews[i]), i);
        }

        // Hide unused phase rows
        for (int i = phases.size(); i < 4; i++) {
            // Rows past the last phase are removed from the layout; for example, two phases hide
            // rows three and four.
            view.findViewById(phaseViews[i]).setVisibility(View.GONE);
        }

        // Register as connection observer
        MainApplication.getInstance().getViewModelHub().addItemListener(this);

        // Registration as an item listener here is undone in onDestroyView.
        return view;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // On a retained instance, clearing the dismiss message stops the dialog's teardown from
        // dismissing the fragment when its view is destroyed.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        // Unregister as connection observer
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(PhaseTimesDialog.class.getSimpleName());
    }

    @Override
    public void onStored() {
        // On success the flags and controls are reset and the dialog is dismissed; results are
        // ignored when no write is pending or the fragment is detached.
        if (!waiting) {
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
                    finished = false;
                    waiting = false;

                    indicatorView.setVisibility(View.INVISIBLE);
                    coverView.setVisibility(View.INVISIBLE);
                    errorText.setVisibility(View.INVISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);

                    getDialog().dismiss();
                }
            });
        }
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

    /**
     * A phase row.
     *
     * Represents a row of a single phase, containing all editable elements required to edit it.
     */
    private class PhaseRow implements AdapterView.OnItemSelectedListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

        /* Index of the phase represented by this row. */
        private final int phaseIndex;

        /* Spinner selecting the start time of the phase. */
        private final Spinner startSpinner;

        /* Spinner selecting the end time of the phase. */
        private final Spinner endSpinner;

        /* Switch toggling the phase. */
        private final Switch plannedSwitch;

        /**
         * Creates the row for the phase at the given index.
         *
         * @param container the container view
         * @param index the phase index
         */
        @SuppressLint("NewApi")
        PhaseRow(View container, int index) {
            // Bound once to a row view; the row's controls read from and write to the chart for
            // this one index.
            phaseIndex = index;

            // Set texts
            final String[] phases = new String[] {
                translations.getText("5046"),
                translations.getText("5047"),
                translations.getText("5048"),
                translations.getText("5049"),
            };

            // Only indices 0 to 3 have a translated phase name; other indices keep the layout's
            // label.
            if (phaseIndex >= 0 && phaseIndex < 4) {
                setLabelText(container, R.id.phase, phases[phaseIndex]);
            }
            setLabelText(container, R.id.planned, translations.getText("5050"));
            setLabelText(container, R.id.start_text, translations.getText("5051"));
            setLabelText(container, R.id.end_text, translations.getText("5052"));

            // Set up the start time spinner
            startSpinner = (Spinner) container.findViewById(R.id.start);
            // The spinner first holds just the current start time; onTouch replaces it with the
            // full available list when the user taps it.
            String[] start = new String[] {phaseChart.formatTime(phaseChart.getStart(index))};

            ArrayAdapter<String> startAdapter = new ArrayAdapter<>(
                    startSpinner.getContext(), 
                    android.R.layout.simple_spinner_item, 
                    start
                    );

            // setSpinnerAdapter leaves no item listener, so the spinner does not report selections
            // until selectSpinnerItem attaches one.
            setSpinnerAdapter(startSpinner, startAdapter);
            startSpinner.setOnTouchListener(this);

            // Set up the end time spinner
            endSpinner = (Spinner) container.findViewById(R.id.end);
            String[] end = new String[] {phaseChart.formatTime(phaseChart.getEnd(index))};

            ArrayAdapter<String> endAdapter = new ArrayAdapter<>(
                    endSpinner.getContext(), 
                    android.R.layout.simple_spinner_item, 
                    end
                    );

            setSpinnerAdapter(endSpinner, endAdapter);
            endSpinner.setOnTouchListener(this);

            // Setup the switch
            plannedSwitch = (Switch) container.findViewById(R.id.planned);

            // The switch is set from the chart before its listener is attached, so this initial
            // state does not run onCheckedChanged.
            setPhaseEnabled(phaseChart.isPhaseEnabled(phaseIndex));
            plannedSwitch.setOnCheckedChangeListener(this);
        }

        private void setSpinnerAdapter(Spinner s, ArrayAdapter<String> a) {
            // Changing the adapter detaches the listener, so the adapter swap does not reach
            // onItemSelected through this row.
            s.setOnItemSelectedListener(null);
            s.setAdapter(a);
        }

        private void selectSpinnerItem(Spinner s, int index) {
            // The listener is detached around setSelection and then attached again; from then on
            // the user's picks reach onItemSelected.
            s.setOnItemSelectedListener(null);
            s.setSelection(index);
            s.setOnItemSelectedListener(this);
        }

        /**
         * Keeps the spinners, the switch and the chart's enabled flag in step. A disabled phase
         * shows "00:00" in both spinners through one shared one-item adapter.
         */
        private void setPhaseEnabled(boolean enabled) {
            if (enabled) {
                startSpinner.setEnabled(true);
                endSpinner.setEnabled(true);
                plannedSwitch.setChecked(true);
                phaseChart.setPhaseEnabled(phaseIndex, true);
            } else {
                startSpinner.setEnabled(false);
                endSpinner.setEnabled(false);
                plannedSwitch.setChecked(false);
                phaseChart.setPhaseEnabled(phaseIndex, false);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        startSpinner.getContext(), 
                        android.R.layout.simple_spinner_item, 
                        new String[] {"00:00"}
                        );

                setSpinnerAdapter(startSpinner, adapter);
                setSpinnerAdapter(endSpinner, adapter);
            }
        }

        /**
         * Sets the label of a view
         *
         * @param container the container to which the label belongs
         * @param resID the ID of the label view
         * @param text the text of the label
         */
        private void setLabelText(View container, int resID, String text) {
            TextView label = (TextView) container.findViewById(resID);
            label.setText(text);
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // Turning on a phase that has no free start slot goes to the disabled branch, so the
            // switch flips back off.
            if (!isChecked || phaseChart.getAvailableStarts(phaseIndex).size() == 0) {
                setPhaseEnabled(false);
            } else {
                startSpinner.setEnabled(true);
                endSpinner.setEnabled(true);

                ArrayList<String> starts = phaseChart.getAvailableStarts(phaseIndex);
                ArrayAdapter<String> startAdapter = new ArrayAdapter<>(
                        view.getContext(), 
                        android.R.layout.simple_spinner_item,
                        starts
                        );

                startAdapter.setDropDownViewResource(R.layout.list_item_time);
                setSpinnerAdapter(startSpinner, startAdapter);

                // The first free start is chosen and both start and end are set to it, so the end
                // list is worked out from a zero-length phase; for example, "06:30" sets start and
                // end to 6 and 30.
                String firstStart = starts.get(0);
                selectSpinnerItem(startSpinner, starts.indexOf(firstStart));

                String[] timeParts = firstStart.split(":");
                phaseChart.setStart(
                        phaseIndex, 
                        Integer.valueOf(timeParts[0]), 
                        Integer.valueOf(timeParts[1])
                        );

                phaseChart.setEnd(
                        phaseIndex, 
                        Integer.valueOf(timeParts[0]), 
                        Integer.valueOf(timeParts[1])
                        );

                // The end choices depend on the new start, so they are fetched only after setStart
                // and setEnd.
                ArrayList<String> ends = phaseChart.getAvailableEnds(phaseIndex);
                ArrayAdapter<String> endAdapter = new ArrayAdapter<>(
                        view.getContext(), 
                        android.R.layout.simple_spinner_item,
                        ends
                        );

                endAdapter.setDropDownViewResource(R.layout.list_item_time);
                setSpinnerAdapter(endSpinner, endAdapter);

                // The first available end is selected, and then setPhaseEnabled(true) checks the
                // switch and marks the phase enabled in the chart.
                selectSpinnerItem(endSpinner, 0);
                setPhaseEnabled(true);
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // A new start is parsed from its "HH:MM" text into the chart. The end list is then
            // rebuilt for that start, keeping the current end when it is still available and
            // falling back to the first entry otherwise.
            if (adapterView.getId() == R.id.start) {
                String selected = (String) adapterView.getAdapter().getItem(i);
                String[] timeParts = selected.split(":");
                phaseChart.setStart(phaseIndex, Integer.valueOf(timeParts[0]), Integer.valueOf(timeParts[1]));

                ArrayList<String> ends = phaseChart.getAvailableEnds(phaseIndex);
                ArrayAdapter<String> endAdapter = new ArrayAdapter<>(
                        view.getContext(), 
                        android.R.layout.simple_spinner_item,
                        ends
                        );

                endAdapter.setDropDownViewResource(R.layout.list_item_time);
                setSpinnerAdapter(endSpinner, endAdapter);

                // For example, if the end "18:00" still appears in the new list, its position is
                // selected; if it is gone, indexOf gives -1 and the first end is used.
                int idx = ends.indexOf(phaseChart.formatTime(phaseChart.getEnd(phaseIndex)));
                if (idx == -1) {
                    selectSpinnerItem(endSpinner, 0);
                } else {
                    selectSpinnerItem(endSpinner, idx);
                }

                // The chart is redrawn so it shows the changed start and end.
                phaseChart.invalidate();
            } else if (adapterView.getId() == R.id.end) {
                // Changing only the end leaves the start list alone; the chart takes the parsed
                // hour and minute and is redrawn.
                String selected = (String) adapterView.getAdapter().getItem(i);
                String[] timeParts = selected.split(":");
                phaseChart.setEnd(phaseIndex, Integer.valueOf(timeParts[0]), Integer.valueOf(timeParts[1]));
                phaseChart.invalidate();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Intentionally empty
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // On finger-up, the tapped spinner's list is rebuilt from the chart's current
            // availability, with the phase's current time selected, so the dropdown never shows
            // slots taken by other phases.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                int id = view.getId();
                if (id == R.id.start) {
                    ArrayList<String> starts = phaseChart.getAvailableStarts(phaseIndex);
                    ArrayAdapter<String> startAdapter = new ArrayAdapter<>(
                            view.getContext(), 
                            android.R.layout.simple_spinner_item,
                            starts
                            );

                    startAdapter.setDropDownViewResource(R.layout.list_item_time);
                    setSpinnerAdapter(startSpinner, startAdapter);

                    String selected = phaseChart.formatTime(phaseChart.getStart(phaseIndex));
                    int idx = starts.indexOf(selected);
                    selectSpinnerItem(startSpinner, idx);
                } else if (id == R.id.end) {
                    ArrayList<String> ends = phaseChart.getAvailableEnds(phaseIndex);
                    ArrayAdapter<String> endAdapter = new ArrayAdapter<>(
                            view.getContext(), 
                            android.R.layout.simple_spinner_item,
                            ends
                            );

                    endAdapter.setDropDownViewResource(R.layout.list_item_time);
                    setSpinnerAdapter(endSpinner, endAdapter);

                    String selected = phaseChart.formatTime(phaseChart.getEnd(phaseIndex));
                    int idx = ends.indexOf(selected);
                    selectSpinnerItem(endSpinner, idx);
                }
            }

            // Returning false leaves the touch to the spinner itself, which then opens its
            // dropdown with the fresh list.
            return false;
        }
    }
}
