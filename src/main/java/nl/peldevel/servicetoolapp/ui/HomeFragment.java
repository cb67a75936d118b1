/*
 * Drives the home screen: it shows the selected device's name, icon and status, the gateway
 * connection state, the battery level, an updates notice and one tab per added device, and it
 * offers buttons for data, documentation and setting the device date/time. onStart registers the
 * fragment with many application-wide controllers, then pulls their current state, and onStop
 * removes every registration. Callbacks may arrive on other threads, so most view changes are
 * posted with runOnUiThread and skipped when getActivity() is null. Several fields are shared
 * between callbacks: connectionState feeds the connection help text, systemDateTimeItem gates the
 * date/time button and request, and alertDialog holds the last dialog built here. Selecting a tab
 * pushes its device to the selection controller, and selection reports come back through
 * selectTab.
 */
package nl.peldevel.servicetoolapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.CommandParser;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.Refreshable;
import nl.peldevel.servicetoolapp.connection.TimeoutListener;
import nl.peldevel.servicetoolapp.connection.StatusListener;
import nl.peldevel.servicetoolapp.connection.CommandsListener;
import nl.peldevel.servicetoolapp.connection.ViewModelHub;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.appmode.ModeListener;
import nl.peldevel.servicetoolapp.device.selection.DeviceListListener;
import nl.peldevel.servicetoolapp.device.selection.SelectionListener;
import nl.peldevel.servicetoolapp.state.ReadinessMonitor;
import nl.peldevel.servicetoolapp.state.ReadinessListener;
import nl.peldevel.servicetoolapp.version.VersionChecker;
import nl.peldevel.servicetoolapp.version.VersionListener;
import nl.peldevel.servicetoolapp.content.StateListener;
import nl.peldevel.servicetoolapp.model.BatteryState;
import nl.peldevel.servicetoolapp.model.BoilerStatus;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.ItemInfo;
import nl.peldevel.servicetoolapp.service.task.JsonRequestTask.JsonCallback;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.datetime.SetDateTimeRequest;
import nl.peldevel.servicetoolapp.util.configuration.ChangeListener;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareItem;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Fragment containing home content.
 */
public class HomeFragment extends BaseFragment implements ConnectionObserver, ChangeListener, StatusListener, View.OnClickListener, StateListener, Refreshable, ModeListener, ReadinessListener, VersionListener
        , DeviceListListener, SelectionListener, TabLayout.OnTabSelectedListener, CommandsListener, JsonCallback, TimeoutListener {

    /**
     * Assigned in onCreateView from the application; resolves numeric string ids such as "5067" to
     * localised text for every label and dialog built here.
     */
    private LanguageManager languageManager;
    /**
     * Assigned in onCreateView; supplies hex colour strings by key ("titles", "secondary",
     * "primary") that are parsed with Color.parseColor.
     */
    private BrandingConfig brandingConfig;
    // Controls
    private View colorBar;
    /**
     * Painted with the "primary" branding colour in onCreateView.
     */
    private RelativeLayout topSection;
    /**
     * Set by onChanged and emptied by onStateChanged while the hub is not connected; onChanged
     * keeps an existing non-empty name instead of overwriting it with the generic name.
     */
    private TextView deviceNameView;

    /**
     * Holds the connection error text from onStateChanged or the offline text from onModeChanged;
     * onReset empties and hides it.
     */
    private TextView connectedView;
    /**
     * Hidden at creation and on every gateway status, and shown only by onReset.
     */
    private ImageView connectedIcon;
    private ImageView deviceImageView;
    /**
     * Main status line; its background drawable reflects the boiler state chosen in showStatus.
     */
    private TextView statusView;

    /**
     * Second status line; showStatus makes it GONE when the status has no sub-status.
     */
    private TextView subStatusView;
    /**
     * Shown only when the status carries an error key and the state is not NONE; its click
     * listener is replaced on each status shown.
     */
    private Button statusHelpButton;
    private Button dataButton;
    private Button documentationButton;
    /**
     * Visible only while systemDateTimeItem is non-null, as set by updateButtons and
     * onCommandsParsed.
     */
    private Button systemDateTimeButton;
    /**
     * Together with updatesText, forms the updates notice: onOpen and onClose show it, onError
     * hides it, and a click on either opens ContentActivity.
     */
    private ImageView updatesInfoImage;
    private TextView updatesText;

    /**
     * Shown while the connection is not established and hidden by onReset, by offline mode and by
     * suspended mode without a gateway.
     */
    private ProgressBar connectionProgressIndicator;
    private Button connectionHelpButton;
    /**
     * Shows either the plain or the charging battery outline; refresh hides it when no level is
     * known.
     */
    private ImageView batteryImage;

    /**
     * Fill bar inside the battery outline; refresh sets its width in proportion to the level and
     * picks a red or green drawable.
     */
    private ImageView batteryChargeImage;
    private TextView batteryText;
    /**
     * The last dialog built by showMessage, the connection help or the status help; each new
     * dialog overwrites the reference, and the OK handlers hide whichever dialog this field holds
     * when they run.
     */
    private AlertDialog alertDialog;
    /**
     * One tab per device, with the DiscoveryDevice stored as the tab tag and a custom view holding
     * the name and a status icon.
     */
    private TabLayout tabLayout;
    /**
     * State of the latest non-null gateway status, saved by onStateChanged; onClick picks the
     * connection help text from it.
     */
    private GatewayStatus.ConnectionState connectionState;
    /**
     * Captured in onStart so the title can be updated through MainActivity.
     */
    private Activity hostActivity;
    /**
     * Latest date/time item from the command parser; written by updateButtons and onCommandsParsed
     * and read again when the date/time dialog is confirmed.
     */
    private ItemInfo systemDateTimeItem;

    /**
     * Selects the tab of the given device.
     *
     * @param selectedDevice Currently selected device.
     */
    private void selectTab(final DiscoveryDevice selectedDevice) {
        // A null device leaves the current tab selection unchanged.
        if (selectedDevice == null) {
            return;
        }

        // When the fragment is detached nothing is posted, so the selection is not applied.
        Activity myContext = getActivity();
        if (myContext != null) {
            // Run on UI thread.
            myContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Walks every tab and selects each one whose tag is the same device;
                    // tab.select() in turn fires onTabSelected, which reports the device to the
                    // selection controller.
                    int tabCount = tabLayout.getTabCount();
                    for (int i = 0; i < tabCount; i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        // Untagged tabs give null here and are skipped by the check below.
                        DiscoveryDevice disDevice = (DiscoveryDevice) tab.getTag();

                        // If several tabs match, each is selected in turn and the last match stays
                        // selected.
                        if ((disDevice != null) && (disDevice.isSameDevice(selectedDevice))) {
                            tab.select();
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests user setting of the boilers system date and time
     */
    private void requestSetDateTime() {
        // The dialog starts with an empty message; the handler posted below fills in the current
        // time straight after show and then every second.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage("")
                .setPositiveButton(languageManager.getText("5067"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Send the current date/time to the device
                        long currentDateTime = System.currentTimeMillis();
                        // systemDateTimeItem is read at tap time. It may have become null while
                        // this dialog was open, and then nothing is sent.
                        final ItemInfo item = systemDateTimeItem;
                        if (item == null) {
                            return;
                        }
                        // The request carries the item id and the tap time in milliseconds, and
                        // its JSON is sent with this fragment as the callback for the reply.
                        SetDateTimeRequest sdtr = new SetDateTimeRequest(item.getId(), currentDateTime);
                        MainApplication.getInstance().getDeviceConnectionController().sendDeviceData(sdtr.toJson(), HomeFragment.this);
                    }
                })
                .setNegativeButton(languageManager.getText("819"), null).create();

        // Shown before the handler's first post so the isShowing check below is true on the first
        // run.
        dialog.show();

        // Update dialog every second
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reschedules itself only while the dialog is open; after dismissal the current
                // run still updates the message once and then the loop ends.
                if (dialog.isShowing()) {
                    handler.postDelayed(this, 1000);
                }

                // Set current date and time
                final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                Date now = new Date(System.currentTimeMillis());
                // The localised prefix "5068" is followed by a space and the formatted current
                // time.
                dialog.setMessage(String.format("%s %s", languageManager.getText("5068"), sdf.format(now)));
            }
        });
    }

    /**
     * Shows a dialog with the localised message, or with the given text if there is no localisation.
     *
     * @param message Localisation id or text of the message.
     */
    private void showMessage(final String message) {
        // Detached fragments show nothing, and the message is lost.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the fragment can be removed
                    // between posting and running.
                    if (!(HomeFragment.this.isAdded())) {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // A message that is not a known id gets null back here and is shown as given.
                    String localisation = languageManager.getText(message);
                    builder.setMessage((localisation != null) ? localisation : message);
                    // The OK handler hides the dialog held in alertDialog when tapped, which is
                    // this dialog unless a later one has replaced the field.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if ((alertDialog != null) && alertDialog.isShowing()) {
                                alertDialog.hide();
                            }
                        }
                    });

                    // Overwrites any earlier reference; an earlier dialog that is still open is
                    // not closed here.
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * @param mainActivity The main activity.
     */
    public void onMainActivityReady(final MainActivity mainActivity) {
        // Not used in this fragment.
    }

    @Override
    public void onError(String reason) {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onCancelled() {

    }

    /**
     * Shows the updates notice with the default message.
     */
    @Override
    public void onOpen() {
        // Without an attached activity the notice is not shown.
        final Activity activity = getActivity();
        if (activity != null) {
            // Run on UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is the same notice as onClose with the default text.
                    // onError hides both parts.
                    updatesText.setText(languageManager.getText("5021"));
                    updatesText.setVisibility(View.VISIBLE);
                    updatesInfoImage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Shows the updates notice with the available message.
     */
    @Override
    public void onClose() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Run on UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same notice as onOpen, but with the string id "5031" in place of "5021".
                    updatesText.setText(languageManager.getText("5031"));
                    updatesText.setVisibility(View.VISIBLE);
                    updatesInfoImage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Resets the version checker and shows its message.
     */
    @Override
    public void onCompatible() {
        // Deferring before the message matters: onStart replays onCompatible only while
        // isDeferred() is false, so the notice appears once and not on every start.
        MainApplication.getInstance().getVersionChecker().defer();

        // showMessage resolves the id "5044" through the language manager before showing it.
        showMessage("5044");
    }

    /**
     * Changes UI elements to display that a connection is established.
     */
    @Override
    public void onReset() {
        // Undoes the hiding done by onStateChanged.
        final Activity activity = getActivity();
        if (activity != null) {
            // Run on UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Tabs become visible only here; onCreateView, onStateChanged and offline mode
                    // hide them.
                    tabLayout.setVisibility(View.VISIBLE);
                    connectedView.setText("");
                    connectedView.setVisibility(View.INVISIBLE);
                    connectionHelpButton.setVisibility(View.INVISIBLE);
                    connectionProgressIndicator.setVisibility(View.INVISIBLE);
                    connectedIcon.setVisibility(View.VISIBLE);

                    // Reloads name and icon, which onStateChanged may have cleared while the hub
                    // was not connected.
                    HomeFragment.this.onChanged();
                    // Posts a separate runnable, which runs after this one since both are posted
                    // on the UI thread.
                    updateButtons();
                }
            });
        }
    }

    /**
     * Updates the battery indicator.
     */
    @Override
    public void refresh() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Run on UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-checked because the fragment can be detached between posting and running,
                    // and getActivity() is used below for the display density.
                    if (HomeFragment.this.getActivity() == null) return;

                    ViewModelHub viewModelHub = MainApplication.getInstance().getViewModelHub();
                    // With no hub, all three battery views are hidden.
                    if (viewModelHub == null) {
                        batteryImage.setVisibility(View.INVISIBLE);
                        batteryChargeImage.setVisibility(View.INVISIBLE);
                        batteryText.setVisibility(View.INVISIBLE);
                    } else {
                        BatteryState batState = viewModelHub.getBatteryState();
                        // A null level means the battery is unknown, so the indicator is hidden
                        // instead of showing a stale value.
                        if (batState.getBatteryLevel() == null) {
                            batteryImage.setVisibility(View.INVISIBLE);
                            batteryChargeImage.setVisibility(View.INVISIBLE);
                            batteryText.setVisibility(View.INVISIBLE);

                        } else {
                            batteryImage.setVisibility(View.VISIBLE);
                            batteryChargeImage.setVisibility(View.VISIBLE);
                            batteryText.setVisibility(View.VISIBLE);

                            // While charging, the text shows the localised "1999" and the charging
                            // outline instead of the percentage.
                            if (batState.getCharging()) {
                                batteryText.setText(languageManager.getText("1999"));
                                batteryImage.setImageResource(R.drawable.battery_charge);
                            } else {
                                // A level of 45 gives the text "45%".
                                batteryText.setText(String.format("%d%%", batState.getBatteryLevel()));
                                batteryImage.setImageResource(R.drawable.battery);
                            }

                            // Width in pixels is defaultLimit / 100 × level × display density,
                            // truncated to int; with defaultLimit 40, level 50 and density 2.0
                            // this gives 0.4 × 50 × 2 = 40 pixels, and level 0 gives width 0.
                            int chargePixels = (int) ((((double) BaseFragment.defaultLimit) / 100) * batState.getBatteryLevel() * getActivity().getResources().getDisplayMetrics().density);
                            ViewGroup.LayoutParams params = batteryChargeImage.getLayoutParams();
                            params.width = chargePixels;
                            batteryChargeImage.setLayoutParams(params);
                            // 20 and below uses the red bar; 21 and above uses the green bar.
                            if (batState.getBatteryLevel() <= 20) {
                                batteryChargeImage.setImageResource(R.drawable.battery_redbar);
                            } else {
                                batteryChargeImage.setImageResource(R.drawable.battery_greenbar);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Resets the data exporter and shows its message.
     */
    @Override
    public void onReady() {
        // Named dataExporter here but holds the ReadinessMonitor; onStart uses the same name.
        ReadinessMonitor dataExporter = MainApplication.getInstance().getReadinessMonitor();

        // Pausing before the message keeps onStart from showing it again, since it replays onReady
        // only while isPaused() is false.
        dataExporter.pause();

        showMessage("5040");
    }

    /**
     * Shows a notice; confirming it opens the connection dialog.
     */
    @Override
    public void onViewModelTimeout() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This local builder shadows the alertDialog field, so this notice is not
                    // stored there and the other OK handlers do not hide it.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(languageManager.getText("5070"));

                    alertDialog.setNeutralButton(languageManager.getText("818"),
                            (dialog, which) -> {
                                // The activity is fetched at tap time and cast to MainActivity to
                                // open the connection dialog with true.
                                MainActivity mainActivity = (MainActivity) HomeFragment.this.getActivity();
                                mainActivity.showConnectionDialog(true);
                            }
                    );
                    alertDialog.create().show();
                }
            });
        }
    }

    /**
     * Shows a notice dialog.
     */
    @Override
    public void onSuccess() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The button has no listener, so tapping it only dismisses the notice.
                    new AlertDialog.Builder(activity).setMessage(languageManager.getText("1972"))
                            .setPositiveButton(languageManager.getText("818"), null).create().show();
                }
            });
        }
    }

    /**
     * Updates the device name and image shown in the home view.
     */
    @Override
    public void onChanged() {
        // Without a selected entry nothing changes and the previous name and image stay on screen.
        final DeviceEntry entry = MainApplication.getInstance().getConfigurationProvider().getSelected();
        if (entry == null) {
            return;
        }

        final String iconId;

        String activeFirmwareVersion = entry.getDescription();

        // A firmware item is only created when description, data format and data unit are all
        // non-null; otherwise there is no icon.
        FirmwareItem firmwareItem = (activeFirmwareVersion != null && entry.getDataFormat() != null && entry.getDataUnit() != null) ? MainApplication.getInstance().getServiceController().createParameter(entry.getDescription(), entry.getDataFormat(), entry.getDataUnit()) : null;

        // The icon file name is the firmware icon name, a dot and the entry's image extension, for
        // example "boiler" and "png" give "boiler.png".
        iconId = (firmwareItem != null) ? firmwareItem.getIconName() + String.format(".%s", entry.getImageExtension()) : null;

        final Activity myContext = getActivity();
        if (myContext != null) {
            // Run on UI thread.
            myContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String deviceName;

                    // Enabled entries hold a localisation id as their name, while disabled entries
                    // are shown by their raw name.
                    if (entry.isEnabled()) {
                        deviceName = languageManager.getText(entry.getName());
                    } else {
                        deviceName = entry.getName();
                    }

                    // In demo mode the localised "1985" is appended in parentheses after the name.
                    if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.DEMO_MODE)) {
                        deviceName = String.format("%s (%s)", deviceName, languageManager.getText("1985"));
                    }

                    // A non-empty shown name is not replaced by the generic "1638" name, which is
                    // the same fallback onDevicesChanged uses for unnamed devices.
                    if (!deviceNameView.getText().equals("") && deviceName.equals(languageManager.getText("1638"))) {
                        // Do not set device name, there is a known valid name present
                    } else {
                        deviceNameView.setText(deviceName);
                    }

                    // With no icon id the previous image is left in place.
                    if (iconId != null) {
                        try {
                            DrawableLoader loader = new DrawableLoader(MainApplication.getInstance().getStorageAccess());
                            deviceImageView.setImageDrawable(loader.loadDrawable(iconId));
                        } catch (IOException e) {
                            // A failed load is recorded in Crashlytics and the image stays
                            // unchanged.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                }
            });
        }
    }

    /**
     * Fills the view with the devices the user added.
     */
    @Override
    public void onDevicesChanged() {
        // The device list is read on the calling thread and then used by the runnable.
        final List<DiscoveryDevice> devices = MainApplication.getInstance().getDeviceSelectionController().getDevices();

        final Activity activity = getActivity();
        if (activity != null) {
            // Run on UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // All tabs are rebuilt from scratch on each change, so tab state other than
                    // the tag and name is not kept.
                    tabLayout.removeAllTabs();
                    // Read before any tab is added: adding the first tab to an empty TabLayout
                    // selects it, which fires onTabSelected and reports that first device to the
                    // selection controller.
                    DiscoveryDevice selectedDevice = MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice();
                    // Add a new tab for each device in the list
                    for (DiscoveryDevice device : devices) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        tab.setTag(device);
                        // Each tab gets its own inflated custom_tab view, holding the tabText and
                        // tabIcon views used elsewhere.
                        RelativeLayout myView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.custom_tab, null);
                        TextView text = myView.findViewById(R.id.tabText);
                        // Take the name from settings, if possible
                        String deviceName = device.getName();
                        // Null or empty names fall back to the same generic name that
                        // onChanged treats as a placeholder.
                        if ((deviceName == null) || deviceName.equals("")) {
                            deviceName = languageManager.getText("1638");
                        }
                        text.setText(deviceName);
                        // New tabs start in the unselected "titles" colour; onTabSelected switches
                        // the selected one to "secondary".
                        text.setTextColor(Color.parseColor(brandingConfig.getHexColor("titles")));
                        tab.setCustomView(myView);
                        tabLayout.addTab(tab);
                        // Re-selects the device that was selected before the rebuild, overriding
                        // the automatic selection of the first tab.
                        if (device.isSameDevice(selectedDevice)) {
                            tab.select();
                        }
                    }
                }
            });
        }
    }

    /**
     * Show information when a new gateway status is received.
     *
     * @param gatewayStatus The new gateway status.
     */
    @Override
    public void onStateChanged(final GatewayStatus gatewayStatus) {
        // A null status is ignored and connectionState keeps its previous value.
        if (gatewayStatus == null) {
            return;
        }

        // Save gateway status
        connectionState = gatewayStatus.getState();
        final Activity activity = getActivity();
        if (activity != null) {

            // Run on UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The tabs are hidden on every gateway status, and onReset shows them
                    // again.
                    tabLayout.setVisibility(View.INVISIBLE);
                    statusView.setText("");
                    subStatusView.setText("");
                    statusHelpButton.setVisibility(View.GONE);

                    connectionHelpButton.setVisibility(View.VISIBLE);
                    connectionProgressIndicator.setVisibility(View.VISIBLE);

                    connectedIcon.setVisibility(View.INVISIBLE);

                    String errorMessage = "";
                    // NO_VIEW_MODEL and NO_DEVICE share text "1977"; NO_GATEWAY depends on the app
                    // mode; every other state leaves the text empty.
                    switch (connectionState) {
                        case NO_VIEW_MODEL:
                        case NO_DEVICE:
                            errorMessage = languageManager.getText("1977");
                            break;

                        case NO_GATEWAY:
                            if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.WIFI_MODE)) {
                                errorMessage = languageManager.getText("11538");

                            } else if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.BLUETOOTH_MODE)) {
                                errorMessage = languageManager.getText("11537");

                            } else if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.SUSPENDED_MODE)) {
                                // Suspended mode shows "1986", the same text as offline mode, and
                                // hides the help button and progress indicator shown above.
                                errorMessage = languageManager.getText("1986");
                                //Make the button invisible.
                                connectionHelpButton.setVisibility(View.INVISIBLE);
                                connectionProgressIndicator.setVisibility(View.INVISIBLE);
                            }
                            break;

                        default:
                            break;
                    }

                    // In demo mode the suffix is added even when the text is empty, giving only
                    // the parenthesised "1985" text after a space.
                    if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.DEMO_MODE)) {
                        errorMessage = String.format("%s (%s)", errorMessage, languageManager.getText("1985"));
                    }
                    connectedView.setText(errorMessage);
                    connectedView.setVisibility(View.VISIBLE);

                    // Decided by the hub's own connection status, not the status passed in; name
                    // and image are cleared unless that status is CONNECTED.
                    if (!MainApplication.getInstance().getViewModelHub().getConnectionStatus().getState().equals(GatewayStatus.ConnectionState.CONNECTED)) {
                        deviceNameView.setText("");
                        deviceImageView.setImageResource(0);
                    }

                    // Refreshes button enablement and the date/time item for the new connection
                    // state.
                    updateButtons();
                }
            });
        }
    }

    /**
     * Highlights the selected tab and makes its device the selected device.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The selected tab gets the "secondary" text colour; the background drawable is the same
        // one used for unselected tabs.
        View customView = tab.getCustomView();
        if (customView != null) {
            TextView tabText = (TextView) customView.findViewById(R.id.tabText);
            tabText.setTextColor(Color.parseColor(brandingConfig.getHexColor("secondary")));
            tabText.setBackgroundResource(R.drawable.status_normal);
        }

        // Untagged tabs do not change the selected device.
        if (tab.getTag() != null) {
            MainApplication.getInstance().getDeviceSelectionController().selectDevice((DiscoveryDevice) tab.getTag());
        }
    }

    /**
     * Resets the look of a tab that is no longer selected.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Restores the "titles" colour set when the tab was created.
        View customView = tab.getCustomView();
        if (customView != null) {
            TextView tabText = (TextView) customView.findViewById(R.id.tabText);
            tabText.setTextColor(Color.parseColor(brandingConfig.getHexColor("titles")));
            tabText.setBackgroundResource(R.drawable.status_normal);
        }
    }

    /**
     * Called when the selected tab is selected again.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Selects the tab of the given device.
     *
     * @param index  The index of the device.
     * @param device The device.
     */
    @Override
    public void onDeviceSelected(int index, final DiscoveryDevice device) {
        // The index is not used; the tab is found by comparing devices in selectTab.
        selectTab(device);
    }

    /**
     * Hides the updates notice.
     */
    @Override
    public void onError() {
        // Only visibility changes; the notice keeps its last text for the next onOpen or onClose.
        final Activity activity = getActivity();
        if (activity != null) {
            // Run on UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatesText.setVisibility(View.INVISIBLE);
                    updatesInfoImage.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The help dialog is built only while the fragment is attached.
        if (view == connectionHelpButton) {
            if (!(HomeFragment.this.isAdded())) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String msg = "";
            // NO_VIEW_MODEL and NO_DEVICE give the same text "1978"; any other state gives an
            // empty message.
            switch (connectionState) {
                case NO_VIEW_MODEL:
                    msg = languageManager.getText("1978");
                    break;
                case NO_DEVICE:
                    msg = languageManager.getText("1978");
                    break;
                case NO_GATEWAY:
                    msg = languageManager.getText("1976");
                    break;
                default:
                    break;
            }
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Hides the dialog held in the field at tap time, as in showMessage.
                    if ((alertDialog != null) && alertDialog.isShowing()) {
                        alertDialog.hide();
                    }
                }
            });

            alertDialog = builder.create();
            alertDialog.show();
        } else if ((view == updatesText) || (view == updatesInfoImage)) {
            // Both the updates text and its icon open ContentActivity.
            Intent i = new Intent(getActivity(), ContentActivity.class);
            startActivity(i);
        } else if (view == dataButton) {
            // Navigates by the localised title "1961", the same title updateButtons checks when
            // enabling this button.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).navigateTo(languageManager.getText("1961"));
            }
        } else if (view == documentationButton) {
            // Navigates by title "1973", while updateButtons enables this button from the
            // "device.manual" document feature.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).navigateTo(languageManager.getText("1973"));
            }
        } else if (view == systemDateTimeButton) {
            // Request setting of date/time
            requestSetDateTime();
        }
    }

    /**
     * Gets the string id of the title to use.
     *
     * @return The string id of the title to use.
     */
    @Override
    public String getMenuKey() {
        return "menu_home";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields survive a configuration change, but the view fields are reassigned in
        // onCreateView and hostActivity in onStart.
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the language manager.
        languageManager = MainApplication.getInstance().getLanguageManager();
        // Get the branding configuration.
        brandingConfig = MainApplication.getInstance().getBrandingConfig();

        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Every view lookup below must succeed before the click listeners and colours are applied.
        colorBar = view.findViewById(R.id.colorBar);
        topSection = (RelativeLayout) view.findViewById(R.id.topSection);
        deviceNameView = (TextView) view.findViewById(R.id.deviceNameView);
        connectedView = (TextView) view.findViewById(R.id.connectedView);
        connectedIcon = (ImageView) view.findViewById(R.id.connectedIcon);
        deviceImageView = (ImageView) view.findViewById(R.id.deviceImageView);

        statusView = (TextView) view.findViewById(R.id.statusView);
        subStatusView = (TextView) view.findViewById(R.id.subStatusView);
        statusHelpButton = (Button) view.findViewById(R.id.statusHelpButton);
        dataButton = (Button) view.findViewById(R.id.dataButton);
        documentationButton = (Button) view.findViewById(R.id.documentationButton);
        systemDateTimeButton = (Button) view.findViewById(R.id.systemDateTimeButton);
        connectionProgressIndicator = (ProgressBar) view.findViewById(R.id.connectionInProgressIndicator);
        connectionHelpButton = (Button) view.findViewById(R.id.connectionHelpButton);
        updatesInfoImage = (ImageView) view.findViewById(R.id.updatesInfoImage);
        updatesText = (TextView) view.findViewById(R.id.updatesText);
        batteryImage = (ImageView) view.findViewById(R.id.batteryImage);
        batteryChargeImage = (ImageView) view.findViewById(R.id.batteryChargeImage);
        batteryText = (TextView) view.findViewById(R.id.batteryText);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The tabs stay hidden until onReset.
        tabLayout.setVisibility(View.INVISIBLE);

        // Center the tabs and make them scrollable.
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        // Scrollable mode lets any number of device tabs fit, centred when they do not fill the
        // width.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Hide the selected tab indicator.
        tabLayout.setSelectedTabIndicatorColor(Color.argb(0, 0, 0, 0));
        // Listen to tab interactions.
        tabLayout.setOnTabSelectedListener(this);

        // Button labels are localised once at creation and are not updated here when the language
        // changes.
        dataButton.setText(languageManager.getText("5012"));
        dataButton.setOnClickListener(this);

        documentationButton.setText(languageManager.getText("1996"));
        documentationButton.setOnClickListener(this);

        connectionHelpButton.setOnClickListener(this);

        systemDateTimeButton.setText(languageManager.getText("5067"));
        systemDateTimeButton.setOnClickListener(this);

        // Show or hide buttons depending on states
        updateButtons();

        // Same default text as onOpen, so the notice reads correctly if it is shown before either
        // callback.
        updatesText.setText(languageManager.getText("5021"));
        connectedIcon.setVisibility(View.INVISIBLE);

        // The battery stays hidden until refresh finds a known level.
        batteryImage.setVisibility(View.INVISIBLE);
        batteryChargeImage.setVisibility(View.INVISIBLE);
        batteryText.setVisibility(View.INVISIBLE);

        batteryText.setTextColor(Color.parseColor(brandingConfig.getHexColor("titles")));

        // The updates notice stays hidden until onOpen or onClose.
        updatesText.setVisibility(View.INVISIBLE);
        updatesText.setOnClickListener(this);
        updatesText.setTextColor(Color.parseColor(brandingConfig.getHexColor("titles")));

        updatesInfoImage.setVisibility(View.INVISIBLE);
        updatesInfoImage.setOnClickListener(this);

        // Set branding colors.
        colorBar.setBackgroundColor(Color.parseColor(brandingConfig.getHexColor("secondary")));
        // Primary, secondary and titles are the three branding keys used for backgrounds and text.
        topSection.setBackgroundColor(Color.parseColor(brandingConfig.getHexColor("primary")));
        // Color of the text in the central part of the screen.
        int textColor = Color.parseColor(brandingConfig.getHexColor("titles"));
        deviceNameView.setTextColor(textColor);
        statusView.setTextColor(textColor);
        subStatusView.setTextColor(textColor);

        connectedView.setTextColor(textColor);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Nothing is registered while the fragment is not added.
        if (!(HomeFragment.this.isAdded())) {
            return;
        }

        // Kept for the MainActivity cast below.
        hostActivity = getActivity();

        // The two monitors are held locally because they are used both for registration and for
        // the replay checks below.
        ReadinessMonitor dataExporter = MainApplication.getInstance().getReadinessMonitor();
        VersionChecker alarmMonitor = MainApplication.getInstance().getVersionChecker();

        // All registrations come before the state is read below, so a change arriving in between
        // is still delivered to the listener.
        MainApplication.getInstance().getViewModelHub().addItemListener(this);
        MainApplication.getInstance().getViewModelHub().addTimeoutListener(this);
        MainApplication.getInstance().getViewModelHub().addStatusListener(this);
        // Issued after the first listeners are added; what the hub does with it is not shown here.
        MainApplication.getInstance().getViewModelHub().requestRefresh();
        MainApplication.getInstance().getViewModelHub().addCommandsListener(this);
        MainApplication.getInstance().getConfigurationProvider().addChangeListener(this);
        MainApplication.getInstance().getServiceController().addStateListener(this);
        MainApplication.getInstance().getViewModelHub().addSessionListener(this);
        MainApplication.getInstance().getAppModeManager().addListener(this);
        MainApplication.getInstance().getDeviceSelectionController().addReadyListener(this);
        MainApplication.getInstance().getDeviceSelectionController().addSelectionListener(this);

        // These two registrations are undone in onStop through getReadinessMonitor() and
        // getVersionChecker().
        dataExporter.addListener(this);
        alarmMonitor.addListener(this);

        ((MainActivity) hostActivity).updateTitle(getResources().getString(R.string.app_name));

        // Pulls the current state into the views in this order; each call posts a runnable, and
        // they run in the order posted.
        this.onChanged();
        this.onStatus();
        this.refresh();
        this.onDevicesChanged();
        // This runs after onDevicesChanged has rebuilt the tabs, so the stored selection is
        // applied to the new tabs.
        this.selectTab(MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice());

        // Update the current status if applicable.
        if (dataExporter.isReady() && !dataExporter.isPaused()) {
            this.onReady();
        }
        // Same pattern for the version checker: onCompatible defers it, so it is not shown again.
        if (alarmMonitor.isCompatible() && !alarmMonitor.isDeferred()) {
            this.onCompatible();
        }
        // Set the current mode
        onModeChanged(MainApplication.getInstance().getAppModeManager().getMode());

        // Called last, after every listener is registered and the current state has been pulled.
        MainApplication.getInstance().getServiceController().reset();
    }

    @Override
    public void onStop() {
        // This undoes every registration from onStart, including the timeout listener added
        // with addTimeoutListener.
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        // Each removal pairs with an add in onStart; after this no callback from these sources
        // reaches the fragment.
        MainApplication.getInstance().getViewModelHub().removeTimeoutListener(this);
        MainApplication.getInstance().getViewModelHub().removeStatusListener(this);
        MainApplication.getInstance().getViewModelHub().removeCommandsListener(this);
        MainApplication.getInstance().getConfigurationProvider().removeChangeListener(this);
        MainApplication.getInstance().getServiceController().removeStateListener(this);
        MainApplication.getInstance().getViewModelHub().removeSessionListener(this);
        MainApplication.getInstance().getAppModeManager().removeListener(this);
        // Pairs with dataExporter.addListener in onStart, which is the same readiness monitor.
        MainApplication.getInstance().getReadinessMonitor().removeListener(this);
        MainApplication.getInstance().getDeviceSelectionController().removeReadyListener(this);
        MainApplication.getInstance().getDeviceSelectionController().removeSelectionListener(this);
        MainApplication.getInstance().getVersionChecker().removeListener(this);

        // Called after the removals so the fragment is still attached while they run.
        super.onStop();
    }

    /**
     * Shows the current device status, or only updates the tab icons when the status belongs to another device.
     */
    @Override
    public void onStatus() {
        // The device state is read from the hub on the calling thread; the runnables below keep
        // this instance.
        BoilerStatus status = MainApplication.getInstance().getViewModelHub().getDeviceState();
        final Activity myContext = getActivity();
        final DiscoveryDevice selectedDevice = MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice();

        if (myContext != null) {
            // A status without a view key clears the status area, and the tab icons are not
            // touched.
            if (status.getViewKey() == null) {
                clearStatus(myContext);
            } else if ((selectedDevice != null) && status.getViewKey().equals(selectedDevice.getDeviceId())) {
                showStatus(status, myContext);
                updateTabIcons(status, myContext);
            } else {
                // Only update the status icon of the tab
                updateTabIcons(status, myContext);
            }
        }
    }

    /**
     * Same reset as the null-key branch of showStatus: empty texts, neutral backgrounds and a
     * hidden help button.
     */
    private void clearStatus(final Activity activity) {
        // Run on UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText("");
                subStatusView.setText("");
                statusView.setBackgroundResource(R.drawable.status_normal);
                subStatusView.setBackgroundResource(R.drawable.status_normal);
                statusHelpButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Updates the status info shown in the home view.
     *
     * @param status   Current device status.
     * @param activity Activity to run on UI thread.
     */
    private void showStatus(final BoilerStatus status, final Activity activity) {
        // Run on UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again, since this method can be given any status.
                if (status.getViewKey() == null) {
                    statusView.setText("");
                    subStatusView.setText("");
                    statusView.setBackgroundResource(R.drawable.status_normal);
                    subStatusView.setBackgroundResource(R.drawable.status_normal);
                    statusHelpButton.setVisibility(View.GONE);

                } else {
                    // Missing details or a missing name leaves the main line empty.
                    if ((status.getDetails() == null) || (status.getDetails().getNameNumber() == null)) {
                        statusView.setText("");

                    } else {
                        String mainStatus = status.getDetails().getNameNumber().resolve(languageManager);
                        if (status.getDetails().getDisplayCode() != null) {
                            // A display code is added in parentheses after the resolved name.
                            mainStatus = String.format("%s (%s)", mainStatus, status.getDetails().getDisplayCode());
                        }
                        statusView.setText(mainStatus);
                    }

                    // The sub-status line collapses with GONE instead of leaving an empty row.
                    if (status.getSubStatus() != null) {
                        subStatusView.setVisibility(View.VISIBLE);
                        subStatusView.setText(status.getSubStatus().resolve(languageManager));
                    } else {
                        subStatusView.setVisibility(View.GONE);
                        subStatusView.setText("");
                    }

                    // A null state gives neutral backgrounds and no help button.
                    if (status.getState() == null) {
                        statusView.setBackgroundResource(R.drawable.status_normal);
                        subStatusView.setBackgroundResource(R.drawable.status_normal);
                        statusHelpButton.setVisibility(View.GONE);

                    } else {
                        // WARNING maps to the warning drawable, BLOCK to block, LOCK to error and
                        // NONE to normal; any other value leaves the backgrounds as they were.
                        if (status.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_WARNING)) {
                            statusView.setBackgroundResource(R.drawable.status_warning);
                            subStatusView.setBackgroundResource(R.drawable.status_warning);

                        } else if (status.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_BLOCK)) {
                            statusView.setBackgroundResource(R.drawable.status_block);
                            subStatusView.setBackgroundResource(R.drawable.status_block);

                        } else if (status.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_LOCK)) {
                            statusView.setBackgroundResource(R.drawable.status_error);
                            subStatusView.setBackgroundResource(R.drawable.status_error);

                        } else if (status.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_NONE)) {
                            statusView.setBackgroundResource(R.drawable.status_normal);
                            subStatusView.setBackgroundResource(R.drawable.status_normal);
                        }

                        // Help is offered only for a status with an error key in a state other
                        // than NONE.
                        if ((status.getErrorKey() == null) || status.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_NONE)) {
                            statusHelpButton.setVisibility(View.GONE);

                        } else {
                            statusHelpButton.setVisibility(View.VISIBLE);
                            // The lambda keeps this status, so the dialog shows the error of the
                            // status shown last, even if it is opened later.
                            statusHelpButton.setOnClickListener(view -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(HomeFragment.this.getActivity());
                                // The error key with "_short" gives the title and with "_long"
                                // gives the message, both from the OBD texts.
                                String title = languageManager.getObdText(status.getErrorKey() + "_short");
                                if (status.getDetails() != null) {
                                    title = String.format("%s (%s)", title, status.getDetails().getDisplayCode());
                                }
                                builder.setTitle(title);

                                String details = languageManager.getObdText(status.getErrorKey() + "_long");
                                builder.setMessage(details);
                                builder.setNeutralButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());

                                // Stored in the field like the other dialogs; its own OK button
                                // dismisses it.
                                alertDialog = builder.create();
                                alertDialog.show();
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Updates the status icon of the tab that belongs to the status' device.
     *
     * @param status   Current device status.
     * @param activity Activity to run on UI thread.
     */
    private void updateTabIcons(final BoilerStatus status, final Activity activity) {
        // Run on UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only tabs whose tag device id equals the status view key are updated, and only
                // when the state is non-null.
                int tabCount = tabLayout.getTabCount();
                for (int i = 0; i < tabCount; i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    DiscoveryDevice disDevice = (DiscoveryDevice) tab.getTag();
                    if ((status.getState() != null) && (disDevice != null) && (disDevice.getDeviceId() != null) && disDevice.getDeviceId().equals(status.getViewKey())) {
                        // Depends on the tabIcon view inflated from custom_tab in
                        // onDevicesChanged.
                        ImageView icon = (ImageView) tab.getCustomView().findViewById(R.id.tabIcon);
                        // WARNING tints the icon yellow, BLOCK orange and LOCK red; NONE hides it;
                        // any other state leaves the icon unchanged.
                        if (status.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_WARNING)) {
                            int color = Color.rgb(255, 235, 59);
                            icon.setColorFilter(color);
                            icon.setVisibility(View.VISIBLE);
                        } else if (status.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_BLOCK)) {
                            int color = Color.rgb(255, 127, 0);
                            icon.setColorFilter(color);
                            icon.setVisibility(View.VISIBLE);
                        } else if (status.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_LOCK)) {
                            int color = Color.rgb(255, 0, 0);
                            icon.setColorFilter(color);
                            icon.setVisibility(View.VISIBLE);
                        } else if (status.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_NONE)) {
                            icon.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * The mode may be switched on a background thread, so the views are changed on the UI thread.
     * Only offline mode changes the view; other modes leave it as it is.
     */
    @Override
    public void onModeChanged(AppModeManager.Mode mode) {
        // Show the offline state.
        final Activity activity = getActivity();
        // Only offline mode with an attached activity changes the view.
        if (mode.equals(AppModeManager.Mode.OFFLINE_MODE) && activity != null) {
            // Run on UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the offline text "1986", the same as suspended mode without a gateway,
                    // with no help button or progress indicator.
                    tabLayout.setVisibility(View.INVISIBLE);
                    statusView.setText("");
                    subStatusView.setText("");
                    statusHelpButton.setVisibility(View.GONE);
                    connectedView.setText(languageManager.getText("1986"));
                    connectedView.setVisibility(View.VISIBLE);
                    connectionHelpButton.setVisibility(View.INVISIBLE);
                    connectionProgressIndicator.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Enables the navigation buttons and shows the date/time button when applicable.
     */
    private void updateButtons() {
        final Activity myContext = getActivity();
        if (myContext != null) {
            // Run on UI thread.
            myContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Requires the host to be a MainActivity; the data button is enabled only if a
                    // navigation item titled "1961" exists.
                    dataButton.setEnabled(((MainActivity) myContext).hasNavigationItem(languageManager.getText("1961")));
                    documentationButton.setEnabled(((MainActivity) myContext).hasDocumentFeature("device.manual"));

                    // Get the SystemDateTime item
                    final CommandParser commandParser = MainApplication.getInstance().getViewModelHub().getCommandParser();
                    // Refreshes the shared date/time item on the UI thread, so the button matches
                    // the parser state at this moment.
                    HomeFragment.this.systemDateTimeItem = commandParser.getSystemDateTime();
                    // Make date/time button visible only if a date/time item is received
                    systemDateTimeButton.setVisibility((HomeFragment.this.systemDateTimeItem != null) ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Updates the date/time button with the latest system date/time item.
     */
    @Override
    public void onCommandsParsed() {
        ViewModelHub viewModelHub = MainApplication.getInstance().getViewModelHub();
        // Get latest SystemDateTime info
        final CommandParser commandParser = viewModelHub.getCommandParser();
        // Written on the calling thread; the runnable reads the field when it runs, so it shows
        // the newest value even if another parse lands first.
        systemDateTimeItem = commandParser.getSystemDateTime();

        Activity activity = HomeFragment.this.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Make date/time button visible only if a date/time item is received
                systemDateTimeButton.setVisibility((systemDateTimeItem != null) ? View.VISIBLE : View.GONE);
            }
        });
    }
}
