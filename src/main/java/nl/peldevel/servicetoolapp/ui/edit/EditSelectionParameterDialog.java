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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.service.task.DeviceUpdateTask.DeviceCallback;
import nl.peldevel.servicetoolapp.model.BaseViewModel;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.ParameterModel;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Dialog that edits an enumerated parameter. Options come from the record's extras, and the chosen
 * text is mapped back to its numeric key before it is sent.
 */
public class EditSelectionParameterDialog extends DialogFragment implements View.OnClickListener,
      ConnectionObserver, DeviceCallback {
  private BrandingConfig theme;
  private LanguageManager translator;

  private ProductRecord configuration;
  private LocalizedText selectedOption;
  /**
   * Resolved option texts, in the order the extras map iterates its keys. Spinner positions index
   * into this list.
   */
  private List<String> options = new ArrayList<>();

  /**
   * Set at the start of a submit, before requestPending. Callbacks act only while both flags are
   * true.
   */
  private boolean submitRequested;
  private boolean requestPending = false;
  /**
   * When true, onCreateView shows the status text view. onCancelled and onStateChanged set it, and
   * onStored clears it.
   */
  private boolean succeeded = false;

  private TextView titleView;
  private TextView descriptionView;
  private TextView configurationIdView;
  private TextView errorView;
  private Spinner selectionSpinner;
  private LinearLayout colorBar;
  private Button setButton;
  private Button cancelButton;
  private RelativeLayout coverView;
  private ProgressBar indicatorView;

  public EditSelectionParameterDialog() {
    // Required empty public constructor
  }

  public static EditSelectionParameterDialog newInstance(
      ProductRecord parameter,
      LocalizedText selectedOption) {
    EditSelectionParameterDialog fragment = new EditSelectionParameterDialog();

    fragment.setConfiguration(parameter);
    fragment.setSelectedOption(selectedOption);

    return fragment;
  }

  // region Parameter setter methods

  private void setConfiguration(ProductRecord configuration) {
    this.configuration = configuration;
  }

  private void setSelectedOption(LocalizedText option) {
    this.selectedOption = option;
  }

  // endregion

  // region Callback methods

  @Override
  public void onStored() {
    // Both flags must be set, so only a request started by this dialog may close it. The isAdded
    // check skips callbacks after the fragment has left its activity.
    if (!requestPending) return;
    if (!submitRequested) return;
    if (!isAdded()) return;

    Activity context = getActivity();

    if (context != null) {
      // View updates run on the UI thread whatever thread delivers the callback.
      context.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Hide progress indicators/cover
          requestPending = false;
          succeeded = false;
          submitRequested = false;
          indicatorView.setVisibility(View.INVISIBLE);
          coverView.setVisibility(View.INVISIBLE);
          errorView.setVisibility(View.INVISIBLE);

          // Update buttons
          cancelButton.setEnabled(true);
          setButton.setEnabled(true);

          // Dismiss the dialog
          getDialog().dismiss();
        }
      });
    }
  }

  @Override
  public void onFinished() {
  }

  @Override
  public void onError(String msg) {
    // A failed write ends like a cancelled one.
    onCancelled();
  }

  @Override
  public void onReset() {
  }

  @Override
  public void onCancelled() {
    // Ends the pending state without dismissing. The status text stays visible and the buttons are
    // re-enabled so the user can retry or cancel.
    if (!requestPending) return;
    if (!submitRequested) return;
    if (!isAdded()) return;

    Activity context = getActivity();

    if (context != null) {
      context.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Hide progress indicators/cover
          requestPending = false;
          succeeded = true;
          submitRequested = false;
          coverView.setVisibility(View.INVISIBLE);
          indicatorView.setVisibility(View.INVISIBLE);

          // Show status indicator
          errorView.setVisibility(View.VISIBLE);

          // Update buttons
          cancelButton.setEnabled(true);
          setButton.setEnabled(true);
          getDialog().setCancelable(true);
        }
      });
    }
  }

  @Override
  public void onStateChanged(GatewayStatus pStatus) {
    // Handled like onCancelled: any gateway status change during a submit ends it and shows the
    // status text.
    if (!requestPending) return;
    if (!submitRequested) return;
    if (!isAdded()) return;

    Activity context = getActivity();

    if (context != null) {
      context.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Hide progress indicators/cover
          requestPending = false;
          succeeded = true;
          submitRequested = false;
          coverView.setVisibility(View.INVISIBLE);
          indicatorView.setVisibility(View.INVISIBLE);

          // Show status indicator
          errorView.setVisibility(View.VISIBLE);

          // Update buttons
          cancelButton.setEnabled(true);
          setButton.setEnabled(true);
          getDialog().setCancelable(true);
        }
      });
    }
  }

  // endregion

  // region Helper methods

  /**
   * Parse parameter extras and determine the set of sane values
   */
  private void loadOptions() {
    // Empty list of existing options
    this.options.clear();

    // Cache frequently used data
    Map<String, Object> extrasMap = this.configuration.getExtras();
    // Either bound may be null, in which case the lines below replace it.
    Double minValue = this.configuration.getMinValue();
    Double maxValue = this.configuration.getMaxValue();

    // Choose smallest and biggest allowed values, if max or min equals null
    double min = (minValue == null) ? -Double.MAX_VALUE : minValue;
    // With bounds 0 and 2, keys "0", "1" and "3" keep "0" and "1". A non-numeric key such as "abc"
    // is kept whatever the bounds are.
    double max = (maxValue == null) ? Double.MAX_VALUE : maxValue;

    // Iterate over all extras and gather all 'valid' values
    for (String resourceID : extrasMap.keySet()) {
      // Parse resource id to a simple integer
      Integer key = BaseViewModel.parseIntOrNull(resourceID);

      // Skip numeric ids outside the allowed range; non-numeric ids are kept
      if (key != null && !((key >= min) && (key <= max))) continue;

      // Every extras value must be a LocalizedText; any other type throws ClassCastException here.
      LocalizedText text = (LocalizedText) extrasMap.get(resourceID);

      // Add the option's text to the list of known options
      options.add(text.resolve(translator));
    }
  }

  /**
   * Listen to click handlers on buttons in this dialog
   *
   * @param v The view that registered a click event
   */
  @Override
  public void onClick(View v) {
    if (v.equals(cancelButton)) {
      getDialog().dismiss();
    } else if (v.equals(setButton)) {
      // Update state
      submitRequested = true;

      // Disable the dialog
      this.getDialog().setCancelable(false);

      // Create configuration object for the request
      Map<String, Object> parameterMap = new HashMap<>();

      // Put ProductCode
      parameterMap.put("id", configuration.getProductCode());

      // Calculate selected option text
      String selectedOption = options.get(this.selectionSpinner.getSelectedItemPosition());

      // Maps the chosen text back to its key by comparing resolved strings. The loop never stops
      // early, so if two keys resolve to the same text, the last one iterated is sent. A matching
      // non-numeric key is skipped. If nothing numeric matches, "trending.value" is left out of
      // the map.
      for (String resourceID : configuration.getExtras().keySet()) {
        LocalizedText optionText = (LocalizedText) configuration.getExtras().get(resourceID);
        String possibleSelection = optionText.resolve(translator);

        if (possibleSelection.equals(selectedOption)) {
          // Put the selected option's key
          Integer value = BaseViewModel.parseIntOrNull(resourceID);
          if (value != null) parameterMap.put("trending.value", value);
        }
      }

      // Same payload shape as a single-parameter write: one map holding "id" and the numeric
      // "trending.value".
      List<Map<String, Object>> parametersList = new ArrayList<>();
      parametersList.add(parameterMap);

      ParameterModel params = new ParameterModel();
      params.setParameters(parametersList);

      // Update state
      requestPending = true;

      // Disable buttons
      cancelButton.setEnabled(false);
      // Buttons stay disabled until a session callback re-enables them. setCancelable(false) above
      // also blocks other dismissal meanwhile.
      setButton.setEnabled(false);

      // Show overlay
      coverView.setVisibility(View.VISIBLE);
      indicatorView.setVisibility(View.VISIBLE);

      // Dispatch request
      MainApplication
          .getInstance()
          .getDeviceConnectionController()
          .queueDeviceRequest(params, this);
    }
  }

  // endregion

  // region Dialog lifecycle

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_edit_selection_parameter, container);

    // Skip setup if the fragment is no longer added to its host
    if (!isAdded()) return rootView;

    // Window features must be requested before DialogFragment sets the content view, which it does
    // after onCreateView returns.
    getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    // Cache some data
    this.translator = MainApplication.getInstance().getLanguageManager();
    this.theme = MainApplication.getInstance().getBrandingConfig();

    // Find related UI views
    this.titleView = (TextView) rootView.findViewById(R.id.titleText);
    this.colorBar = (LinearLayout) rootView.findViewById(R.id.colorBar);
    this.descriptionView = (TextView) rootView.findViewById(R.id.descriptionText);
    this.configurationIdView = (TextView) rootView.findViewById(R.id.configurationId);
    this.selectionSpinner = (Spinner) rootView.findViewById(R.id.selectionSpinner);
    this.setButton = (Button) rootView.findViewById(R.id.setButton);
    this.cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
    this.coverView = (RelativeLayout) rootView.findViewById(R.id.coverView);
    this.indicatorView = (ProgressBar) rootView.findViewById(R.id.indicatorView);
    this.errorView = (TextView) rootView.findViewById(R.id.errorText);

    // Show 'processing' view depending on flag
    if (this.requestPending) {
      // The overlay is rebuilt from the flag, so a view recreated mid-request keeps blocking
      // input.
      indicatorView.setVisibility(View.VISIBLE);
      coverView.setVisibility(View.VISIBLE);
    } else {
      indicatorView.setVisibility(View.INVISIBLE);
      coverView.setVisibility(View.INVISIBLE);
    }

    // Show error view depending on flag
    if (this.succeeded) {
      errorView.setVisibility(View.VISIBLE);
    } else {
      errorView.setVisibility(View.INVISIBLE);
    }

    // Apply theme color to views
    colorBar.setBackgroundColor(Color.parseColor(theme.getHexColor("secondary")));

    // Initialize dialog UI
    this.titleView.setText(configuration.getPrimaryValue().resolve(translator));
    this.descriptionView.setText(configuration.getSecondaryValue().resolve(translator));

    if (this.configuration.getVersion() != null) {
      this.configurationIdView.setText(String.format("ID: %s", this.configuration.getVersion()));
    }
    else {
      this.configurationIdView.setVisibility(View.GONE);
    }

    this.setButton.setText(this.translator.getText("1963"));
    this.setButton.setOnClickListener(this);

    this.cancelButton.setText(this.translator.getText("819"));
    this.cancelButton.setOnClickListener(this);

    this.selectionSpinner.setSelection(0);

    // Initialize status text
    this.errorView.setText(translator.getText("1972"));

    // Load selection options
    loadOptions();

    // Initializing an ArrayAdapter
    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(
        // Context
        getActivity(),
        // Layout
        android.R.layout.simple_spinner_item,
        // Array
        options.toArray()
    );

    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
    // The adapter holds an array copy of options, so spinner positions match options only while
    // the list is not reloaded.
    selectionSpinner.setAdapter(spinnerArrayAdapter);

    if (this.selectedOption != null) {
      // Find index of current raw option in options list
      String currentOptionString = this.selectedOption.resolve(translator);
      // Matching is by resolved text. If the current text equals none of the options, indexOf
      // returns -1.
      int selectedIdx = options.indexOf(currentOptionString);

      // Update UI to select current value
      if (selectedIdx >= 0) this.selectionSpinner.setSelection(selectedIdx);
    }

    // Register for session callbacks
    MainApplication.getInstance().getViewModelHub().addItemListener(this);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Log fragment analytics
    Analytics.logScreenView(EditSelectionParameterDialog.class.getSimpleName());
  }

  @Override
  public void onDestroyView() {
    // Keep a retained dialog from being dismissed when its view is destroyed
    Dialog dialog = getDialog();

    if ((dialog != null) && getRetainInstance())
      dialog.setDismissMessage(null);

    // Unregister from session callbacks; onCreateView registers again
    MainApplication.getInstance().getViewModelHub().removeItemListener(this);

    super.onDestroyView();
  }

  // endregion
}
