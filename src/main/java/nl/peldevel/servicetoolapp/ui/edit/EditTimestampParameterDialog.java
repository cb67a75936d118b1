/*
 * Edits one timestamp parameter of a product record and sends the new value to the device. Tapping
 * the value field opens a date picker, then a time picker; they write into a UTC calendar, and
 * updateDisplay copies the result into the shared DeviceDateTime and shows it. The set button
 * queues a one-item parameter request with this fragment as its callback. The fragment also
 * listens to the view model hub for the life of its view. The submitting flag links the request to
 * its outcome: onStored closes the dialog, while onError, onCancelled and onStateChanged reopen
 * the controls and show the status text.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.service.task.DeviceUpdateTask.DeviceCallback;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.ParameterModel;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * The fragment is its own listener for button clicks, picker results, device request callbacks and
 * hub events, so all of them share these fields.
 */
public class EditTimestampParameterDialog extends DialogFragment
    implements View.OnClickListener, ConnectionObserver, DeviceCallback,
    TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
  private BrandingConfig theme;
  private LanguageManager translator;

  /**
   * Its product code goes out as the request "id", and its primary and secondary values give the
   * title and description.
   */
  private ProductRecord parameter;
  /**
   * This object is changed in place by updateDisplay, and its toJson form is the value that gets
   * sent.
   */
  private DeviceDateTime dateTimeValue;
  /**
   * Set to true by the set button and cleared by a callback. While it is false, every device or
   * hub callback is ignored. onCreateView reads it, so a rebuilt view still shows the overlay
   * while a request is running.
   */
  private boolean submitting = false;
  /**
   * Controls whether the status text is shown. onCancelled and onStateChanged set it true and
   * onStored clears it. onCreateView reads it so a rebuilt view shows the same status.
   */
  private boolean succeeded = false;

  /**
   * Stays null until the value field is first tapped. Until then onDateSet and onTimeSet do
   * nothing.
   */
  private Calendar calendar;

  private TextView titleView;
  private TextView descriptionView;
  private TextView configurationIdView;
  private TextView errorView;
  private TextView valueView;
  private Button setButton;
  private Button cancelButton;
  private LinearLayout colorBar;
  private RelativeLayout coverView;
  private ProgressBar indicatorView;

  public EditTimestampParameterDialog() {
    // Required empty public constructor
  }

  /**
   * The record and value are only stored in fields, and onCreateView reads both when it builds the
   * view.
   */
  public static EditTimestampParameterDialog newInstance(ProductRecord parameter, DeviceDateTime value) {
    EditTimestampParameterDialog fragment = new EditTimestampParameterDialog();

    fragment.setParameter(parameter);
    fragment.setValue(value);

    return fragment;
  }

  private void setParameter(ProductRecord parameter) {
    this.parameter = parameter;
  }

  private void setValue(DeviceDateTime value) {
    this.dateTimeValue = value;
  }

  // region Dialog lifecycle

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_edit_timestamp_parameter, container);

    getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    // Cache some data
    translator = MainApplication.getInstance().getLanguageManager();
    theme = MainApplication.getInstance().getBrandingConfig();

    // Find related UI views
    titleView = (TextView) rootView.findViewById(R.id.titleText);
    colorBar = (LinearLayout) rootView.findViewById(R.id.colorBar);
    configurationIdView = (TextView) rootView.findViewById(R.id.configurationId);
    descriptionView = (TextView) rootView.findViewById(R.id.descriptionText);
    valueView = (TextView) rootView.findViewById(R.id.valueField);
    setButton = (Button) rootView.findViewById(R.id.setButton);
    cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
    coverView = (RelativeLayout) rootView.findViewById(R.id.coverView);
    indicatorView = (ProgressBar) rootView.findViewById(R.id.indicatorView);
    errorView = (TextView) rootView.findViewById(R.id.errorText);

    // Show 'processing' view depending on flag
    if (this.submitting) {
      // The overlay blocks the controls while a submit started before the view was rebuilt is
      // still running.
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
    this.colorBar.setBackgroundColor(Color.parseColor(theme.getHexColor("secondary")));

    // Initialize dialog UI
    titleView.setText(this.parameter.getPrimaryValue().resolve(translator));
    descriptionView.setText(this.parameter.getSecondaryValue().resolve(translator));

    // GONE hides the ID row and also removes the space it takes in the layout.
    if (this.parameter.getVersion() != null) {
      configurationIdView.setText(String.format("ID: %s", this.parameter.getVersion()));
    }
    else {
      configurationIdView.setVisibility(View.GONE);
    }

    setButton.setText(translator.getText("1963"));
    setButton.setOnClickListener(this);

    cancelButton.setText(translator.getText("819"));
    cancelButton.setOnClickListener(this);

    // Dispatch '.onClick' for value view
    valueView.setOnClickListener(this);

    // Update displayed value if we have a valid state
    if (this.dateTimeValue != null) {
      // If the value is null, the field keeps its layout text. The picker then starts from the
      // current time, as set up in onClick.
      valueView.setText(dateTimeValue.format());
    }

    // Initialize status text
    errorView.setText(translator.getText("1972"));

    // Register for session callbacks
    MainApplication.getInstance().getViewModelHub().addItemListener(this);

    return rootView;
  }

  @Override
  public void onFinished() {
  }

  @Override
  public void onStored() {
    // This skips callbacks that come from other requests or arrive once the fragment is detached,
    // when its dialog and views can't be used.
    if (!this.submitting) return;
    if (!isAdded()) return;

    Activity context = getActivity();

    if (context != null) {
      // Callbacks may arrive on another thread, so all view changes are posted to the UI thread.
      context.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Hide progress indicators/cover
          succeeded = false;
          // Cleared before dismiss so a later callback finds no pending submit and does nothing.
          submitting = false;
          indicatorView.setVisibility(View.INVISIBLE);
          coverView.setVisibility(View.INVISIBLE);
          errorView.setVisibility(View.INVISIBLE);

          // Update buttons
          cancelButton.setEnabled(true);
          setButton.setEnabled(true);
          valueView.setEnabled(true);

          // Dismiss the dialog
          getDialog().dismiss();
        }
      });
    }
  }

  /**
   * A failure goes through the same guards and UI reset as a cancel.
   */
  @Override
  public void onError(String pMessage) {
    // A failed write ends like a cancelled one.
    onCancelled();
  }

  @Override
  public void onReset() {
  }

  @Override
  public void onCancelled() {
    if (!this.submitting) return;
    if (!isAdded()) return;

    Activity context = getActivity();

    if (context != null) {
      context.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Hide progress indicators/cover
          succeeded = true;
          // The dialog stays open with its controls enabled again so the user can retry or cancel.
          // setCancelable(true) undoes what the set click turned off.
          submitting = false;
          coverView.setVisibility(View.INVISIBLE);
          indicatorView.setVisibility(View.INVISIBLE);

          // Show status indicator
          errorView.setVisibility(View.VISIBLE);

          // Update buttons
          cancelButton.setEnabled(true);
          setButton.setEnabled(true);
          valueView.setEnabled(true);
          getDialog().setCancelable(true);
        }
      });
    }
  }

  @Override
  public void onStateChanged(GatewayStatus pStatus) {
    // While a submit is running, any gateway status change ends the wait in the same way as a
    // cancel.
    if (!this.submitting) return;
    if (!isAdded()) return;

    Activity context = getActivity();

    if (context != null) {
      context.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Hide progress indicators/cover
          succeeded = true;
          submitting = false;
          coverView.setVisibility(View.INVISIBLE);
          indicatorView.setVisibility(View.INVISIBLE);

          // Show status indicator
          errorView.setVisibility(View.VISIBLE);

          // Update buttons
          cancelButton.setEnabled(true);
          setButton.setEnabled(true);
          valueView.setEnabled(true);
          getDialog().setCancelable(true);
        }
      });
    }
  }

  // endregion

  // region TimePicker lifecycle methods

  @Override
  public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
    // Only hour and minute are written; seconds and milliseconds keep what the calendar was seeded
    // with. For example, 10:15:30 with 14:05 picked becomes 14:05:30.
    if (this.calendar != null) {
      this.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
      this.calendar.set(Calendar.MINUTE, minute);

      // Update our displayed value with the new calendar time span
      updateDisplay(this.calendar.getTime());
    }
  }

  @Override
  public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
    if (this.calendar != null) {
      // monthOfYear goes straight into Calendar.MONTH because the picker was started from
      // calendar.get(Calendar.MONTH), so both use the same zero-based scale.
      this.calendar.set(Calendar.YEAR, year);
      this.calendar.set(Calendar.MONTH, monthOfYear);
      this.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

      // Launch the time picker for the user
      TimePickerDialog tp = TimePickerDialog.newInstance(this,
          this.calendar.get(Calendar.HOUR_OF_DAY),
          this.calendar.get(Calendar.MINUTE),
          true
      );

      // The picker uses the same secondary colour resource as the theme.
      tp.setAccentColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.secondary, null));

      // Launch the time picker
      tp.show(((androidx.fragment.app.FragmentActivity) getActivity()).getSupportFragmentManager(), "set_date_time");
    }
  }

  public void updateDisplay(Date date) {
    // This writes into the DeviceDateTime passed to newInstance, so the caller's object sees the
    // change too.
    this.dateTimeValue.setMillis(date.getTime());
    this.valueView.setText(dateTimeValue.format());
  }

  /**
   * Listen to click events of buttons in this dialog
   *
   * @param view The view that was clicked
   */
  @Override
  public void onClick(View view) {
    if (view.equals(cancelButton)) {
      getDialog().dismiss();
    } else if (view.equals(this.setButton)) {
      // Update state
      this.submitting = true;
      // The value text colour is set back to black when a submit starts.
      this.valueView.setTextColor(Color.parseColor("#000000"));

      // Disable the dialog
      this.getDialog().setCancelable(false);

      // Create configuration object for the request
      Map<String, Object> deviceMap = new HashMap<>();

      // The request holds one map, with the product code as "id" and the timestamp JSON as
      // "trending.value".
      deviceMap.put("id", this.parameter.getProductCode());
      deviceMap.put("trending.value", this.dateTimeValue.toJson());

      List<Map<String, Object>> deviceList = new ArrayList<>();
      deviceList.add(deviceMap);

      ParameterModel params = new ParameterModel();
      params.setParameters(deviceList);

      // Disable buttons
      this.cancelButton.setEnabled(false);
      this.setButton.setEnabled(false);
      // The value field is disabled as well, so the pickers can't change dateTimeValue while its
      // JSON is in flight.
      this.valueView.setEnabled(false);

      // Show overlay
      coverView.setVisibility(View.VISIBLE);
      indicatorView.setVisibility(View.VISIBLE);

      // Dispatch request
      MainApplication
          .getInstance()
          .getDeviceConnectionController()
          .queueDeviceRequest(params, this);
    } else if (view.equals(this.valueView)) {
      // Setup calendar state object
      this.calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

      // The calendar is in UTC, so the fields the pickers show and set are UTC fields of these
      // millis.
      if (this.dateTimeValue != null) {
        this.calendar.setTimeInMillis(this.dateTimeValue.getMillis());
      }

      // Create the date picker for the user
      DatePickerDialog dp = DatePickerDialog.newInstance(
          this,
          this.calendar.get(Calendar.YEAR),
          this.calendar.get(Calendar.MONTH),
          this.calendar.get(Calendar.DAY_OF_MONTH)
      );

      // Matches the time picker's accent colour, so both steps look the same.
      dp.setAccentColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.secondary, null));

      // Launch the date picker
      dp.show(((androidx.fragment.app.FragmentActivity) getActivity()).getSupportFragmentManager(), "set_date_time");
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Log fragment analytics
    Analytics.logScreenView(EditTimestampParameterDialog.class.getSimpleName());
  }

  @Override
  public void onDestroyView() {
    // Keep a retained dialog from being dismissed when its view is destroyed
    Dialog dialog = getDialog();

    // For a retained fragment, clearing the dismiss message stops the dialog from being dismissed
    // when its view is torn down on recreation.
    if ((dialog != null) && getRetainInstance())
      dialog.setDismissMessage(null);

    // Unregister from session callbacks; onCreateView registers again
    MainApplication.getInstance().getViewModelHub().removeItemListener(this);

    // Unregistering above pairs with the addItemListener call in onCreateView, so each view
    // lifetime registers once.
    super.onDestroyView();
  }

  // endregion
}
