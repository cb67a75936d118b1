/*
 * Shows counters as a ticked list. Pressing set builds a model that writes 0 to "trending.value"
 * for each ticked counter's id, queues it with this dialog as callback, and covers the list with a
 * progress indicator. The resetting flag gates every callback: only while it is set does onStored
 * dismiss the dialog, and do onCancelled, onError or a gateway state change show the error and
 * re-enable the buttons. Callback view updates are posted with runOnUiThread. resetting and
 * errorShown outlive a view rebuild, and onCreateView restores the cover, progress and error
 * visibility from them.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.model.CounterViewModel;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.service.task.DeviceUpdateTask.DeviceCallback;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public class ResetCountersDialog extends DialogFragment implements View.OnClickListener, ConnectionObserver, DeviceCallback {

    private LanguageManager settings;
    private BrandingConfig theme;

    private TextView titleView;
    private LinearLayout colorBar;
    private Button setButton,
            cancelButton;

    private RelativeLayout coverView;
    private ProgressBar progressBar;
    private TextView errorText;

    private ListView counterList;
    private CounterListAdapter adapter;
    private List<ResetCounterItem> items;

    private boolean resetting = false,
            errorShown = false;

    /**
     * The list is kept as given and handed to the adapter in onCreateView, so the ticks end up on
     * the caller's own items.
     */
    public static ResetCountersDialog newInstance(List<ResetCounterItem> items) {
        ResetCountersDialog dialog = new ResetCountersDialog();
        dialog.setItems(items);

        return dialog;
    }

    /**
     * Does nothing unless a reset is pending, or when the fragment is detached. Otherwise, on the
     * UI thread, it clears resetting, marks the error shown and re-enables both buttons.
     */
    @Override
    public void onCancelled() {
        if (!resetting) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetting = false;
                    errorShown = true;

                    coverView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    errorText.setVisibility(View.VISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * While resetting, any state change is treated as a failure, whatever the state value; the
     * steps match onCancelled.
     */
    @Override
    public void onStateChanged(final GatewayStatus state) {
        if (!resetting) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetting = false;
                    errorShown = true;

                    coverView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    errorText.setVisibility(View.VISIBLE);

                    cancelButton.setEnabled(true);
                    setButton.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onError(String message) {
        // A failed reset ends like a cancelled one.
        onCancelled();
    }

    @Override
    public void onReset() {
        // no-op
    }

    public void setItems(List<ResetCounterItem> items) {
        this.items = items;
    }

    @Override
    public void onClick(View v) {
        if( v.equals(cancelButton) ) {
            // Cancel button can be pressed at any time to remove the dialog
            getDialog().dismiss();
        } else if( v.equals(setButton) ) {

            List<ResetCounterItem> checked = adapter.getCheckedItems();
            // With nothing ticked, pressing set sends no request and changes nothing on screen.
            if( checked.size() > 0 ) {
                // Perform the reset if counters are checked
                CounterViewModel model = new CounterViewModel();
                List<Map<String, Object>> counters = new ArrayList<>();

                for(ResetCounterItem item : checked) {
                    Map<String, Object> counter = new HashMap<>();
                    // Each entry pairs "id" with the counter's product code and "trending.value"
                    // with 0. Two ticked counters give a two-entry list.
                    counter.put("id", item.getCounter().getProductCode());
                    counter.put("trending.value", 0);

                    counters.add(counter);
                }
                model.setItems(counters);

                // Set before queueDeviceRequest so that callbacks arriving during or after the call get
                // past their resetting checks.
                resetting = true;
                coverView.setVisibility(View.VISIBLE);

                // Both buttons stay disabled until onStored, onCancelled, onError or
                // onStateChanged re-enables them.
                setButton.setEnabled(false);
                cancelButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                MainApplication.getInstance().getDeviceConnectionController().queueDeviceRequest(model, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_counters, container);

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Look up shared instances
        settings = MainApplication.getInstance().getLanguageManager();
        theme = MainApplication.getInstance().getBrandingConfig();

        // View lookups
        titleView = (TextView) view.findViewById(R.id.title);
        colorBar = (LinearLayout) view.findViewById(R.id.colorBar);

        setButton = (Button) view.findViewById(R.id.setButton);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);

        coverView = (RelativeLayout) view.findViewById(R.id.coverView);
        progressBar = (ProgressBar) view.findViewById(R.id.indicatorView);
        errorText = (TextView) view.findViewById(R.id.errorText);

        counterList = (ListView) view.findViewById(R.id.listView);
        // The resource id 0 is never used for inflating, because getView inflates its own row
        // layout.
        adapter = new CounterListAdapter(getActivity(), 0);
        adapter.setItems(items);
        // Tick state is read from the items through their checkbox listeners, not from the
        // ListView's checked positions.
        counterList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        counterList.setAdapter(adapter);

        // Set initial visibility of UI elements
        if( this.resetting ) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.coverView.setVisibility(View.VISIBLE);
        } else {
            this.progressBar.setVisibility(View.GONE);
            this.coverView.setVisibility(View.GONE);
        }

        if( this.errorShown ) {
            this.errorText.setVisibility(View.VISIBLE);
        } else {
            this.errorText.setVisibility(View.GONE);
        }

        // Set colors of UI elements
        colorBar.setBackgroundColor(Color.parseColor(theme.getHexColor("secondary")));

        // Set languaged text on UI elements
        titleView.setText(settings.getText("1984"));

        // Button and error texts are looked up by key in the language manager.
        setButton.setText(settings.getText("1963"));
        setButton.setOnClickListener(this);

        cancelButton.setText(settings.getText("819"));
        cancelButton.setOnClickListener(this);

        errorText.setText(settings.getText("1972"));

        // Register this object as gateway connection status observer
        MainApplication.getInstance().getViewModelHub().addItemListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, the dismiss message is cleared before super.onDestroyView
        // dismisses the dialog, so that dismissal sends no message.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        // Unregister the observer; onCreateView registers it again
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(ResetCountersDialog.class.getSimpleName());
    }

    /**
     * Success path. It is ignored unless a reset is pending or when detached. Otherwise it clears
     * both flags and restores the controls before dismissing, so the fragment's state is idle if
     * it is shown again.
     */
    @Override
    public void onStored() {

        if (!this.resetting) {
            return;
        }

        Activity activity = this.getActivity();

        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetting = false;
                errorShown = false;

                progressBar.setVisibility(View.GONE);
                coverView.setVisibility(View.GONE);

                errorText.setVisibility(View.GONE);

                cancelButton.setEnabled(true);
                setButton.setEnabled(true);

                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onFinished() {}
}
