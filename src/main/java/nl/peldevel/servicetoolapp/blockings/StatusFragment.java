/*
 * Fills a status header that several screens share. Subclasses supply the views, color scheme and
 * translator through abstract getters, and this class fills them from application-wide objects
 * reached through MainApplication. The status, gateway-state, reset, battery and message methods
 * check for a host activity and then apply their view changes through runOnUiThread, so they may
 * be called from any thread. onStart registers the fragment with the readiness monitor and version
 * checker, and onStop removes it. applyTheme sets the colors and then pulls in the current status
 * and battery state. The dialog field is shared by the error-info dialog and showMessage.
 */
package nl.peldevel.servicetoolapp.blockings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bridge.Notifier;
import nl.peldevel.servicetoolapp.connection.ViewModelHub;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.state.ReadinessListener;
import nl.peldevel.servicetoolapp.state.ReadinessMonitor;
import nl.peldevel.servicetoolapp.version.VersionChecker;
import nl.peldevel.servicetoolapp.version.VersionListener;
import nl.peldevel.servicetoolapp.model.BatteryState;
import nl.peldevel.servicetoolapp.model.BoilerStatus;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.Section;
import nl.peldevel.servicetoolapp.ui.BaseFragment;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public abstract class StatusFragment extends BaseFragment implements ReadinessListener, VersionListener {
    /**
     * True while the header is at its taller expanded height; only toggleHeader changes it.
     */
    protected boolean expanded = false;
    protected String sectionType;
    protected Section viewModel;
    /**
     * Holds the most recently created dialog, from either the info button or showMessage.
     */
    protected AlertDialog dialog;
    /**
     * Its notifyListener is called in onStop, after both monitor listeners have been removed.
     */
    protected Notifier activeRequests = new Notifier();

    /**
     * Shows the current boiler status in the header, but only when the status belongs to the
     * selected device. The view key must be non-null and equal the selected device's id, otherwise
     * nothing changes. For example, a status keyed "A" while device "B" is selected leaves the
     * header as it was.
     */
    public void onStatus() {
        Activity mainActivity = getHostActivity();
        if (mainActivity == null){
            return;
        }
        BoilerStatus deviceStatus = MainApplication.getInstance().getViewModelHub().getDeviceState();
        DiscoveryDevice tempDDevice = MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice();
        if (deviceStatus.getViewKey() != null && tempDDevice != null && deviceStatus.getViewKey().equals(tempDDevice.getDeviceId())) {
            getHostActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The description and device name change only when the details carry a
                    // name-number; otherwise the previous status text stays.
                    if (deviceStatus.getDetails() != null && deviceStatus.getDetails().getNameNumber() != null) {
                        // Translated description, with the code appended when there is one
                        String descriptionText = deviceStatus.getDetails().getNameNumber().resolve(getTranslator());
                        if (deviceStatus.getDetails().getDisplayCode() != null) {
                            // With a display code the text becomes "description (code)", so "X"
                            // with code "7" gives "X (7)".
                            descriptionText = String.format("%s (%s)", descriptionText, deviceStatus.getDetails().getDisplayCode());
                        }

                        getStatusText().setText(descriptionText);
                        getDeviceNameText().setText(tempDDevice.getName());
                        getDeviceNameText().setVisibility(View.VISIBLE);
                        // Color.parseColor throws IllegalArgumentException if the scheme returns a
                        // string it cannot parse.
                        getDeviceNameText().setTextColor(Color.parseColor(getColorScheme().getHexColor("secondary")));
                        getDeviceNameText().setSelected(true);
                    }

                    // The toggle button is offered only when there is a sub-status to expand into.
                    if (deviceStatus.getSubStatus() != null) {
                        getDetailText().setText(deviceStatus.getSubStatus().resolve(getTranslator()));
                        getToggleButton().setVisibility(View.VISIBLE);
                    } else {
                        getDetailText().setText("");
                        getToggleButton().setVisibility(View.INVISIBLE);
                    }


                    // Renders the status bar and the detail section according to the state.
                    if (deviceStatus.getState() == null) {
                        getStatusText().setBackgroundResource(R.drawable.status_normal);
                        getDetailText().setBackgroundResource(R.drawable.status_normal);
                        // Returning here skips the info-button step, so with a null state the
                        // button keeps whatever visibility an earlier render gave it. It also
                        // means getState() is never null in the check below.
                        return;
                    } else if (deviceStatus.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_WARNING)) {
                        getStatusText().setBackgroundResource(R.drawable.status_warning);
                        getDetailText().setBackgroundResource(R.drawable.status_warning);
                    } else if (deviceStatus.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_BLOCK)) {
                        getStatusText().setBackgroundResource(R.drawable.status_block);
                        getDetailText().setBackgroundResource(R.drawable.status_block);
                    } else if (deviceStatus.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_LOCK)) {
                        getStatusText().setBackgroundResource(R.drawable.status_error);
                        getDetailText().setBackgroundResource(R.drawable.status_error);
                    } else if (deviceStatus.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_NONE)) {
                        getStatusText().setBackgroundResource(R.drawable.status_normal);
                        getDetailText().setBackgroundResource(R.drawable.status_normal);
                    }

                    // The info button is hidden when there is no error key or the state is NONE;
                    // any other state with an error key shows it.
                    if (deviceStatus.getErrorKey() == null || deviceStatus.getState().equals(BoilerStatus.BoilerState.BOILERSTATE_NONE)) {
                        getInfoButton().setVisibility(View.GONE);
                    } else {
                        getInfoButton().setVisibility(View.VISIBLE);
                        // The listener captures this deviceStatus, so the dialog describes the
                        // error from the render that set the listener. Title and message come from
                        // getObdText with the error key plus "_short" and "_long". The title adds
                        // the display code in parentheses when details exist.
                        getInfoButton().setOnClickListener(view -> {
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(deviceStatus.getDetails() != null
                                    ? String.format("%s (%s)", getTranslator().getObdText((deviceStatus.getErrorKey() + "_short")), deviceStatus.getDetails().getDisplayCode())
                                    : getTranslator().getObdText(deviceStatus.getErrorKey() + "_short"));
                            builder.setMessage(getTranslator().getObdText(deviceStatus.getErrorKey() + "_long"));
                            builder.setNeutralButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
                            // Stored in the shared field, replacing any dialog that showMessage
                            // put there.
                            dialog = builder.create();
                            dialog.show();
                        });
                    }
                }
            });
        }
    }

    /**
     * Switches the header between 80dp and 48dp. The dp value is converted to pixels as dp *
     * density + 0.5, truncated to int. With density 2.0, expanding gives (int)160.5 = 160 px and
     * collapsing gives 96 px.
     */
    protected void toggleHeader() {
        if (!isAdded() && getHostActivity() == null) {
            return;
        }
        if (!expanded) {
            expanded = true;
            ViewGroup.LayoutParams parms = getHeaderContainer().getLayoutParams();
            parms.height = (int) (80 * getHostActivity().getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
            getHeaderContainer().setLayoutParams(parms);
            if (getDetailText().getText() != null) {
                getDetailText().setVisibility(View.VISIBLE);
            }
            // The arrow points up while expanded and down while collapsed.
            getToggleButton().setBackgroundResource(R.drawable.arrow_up);
        } else {
            expanded = false;
            ViewGroup.LayoutParams parms = getHeaderContainer().getLayoutParams();
            parms.height = (int) (48 * getHostActivity().getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
            getHeaderContainer().setLayoutParams(parms);
            // INVISIBLE hides the detail text but keeps its layout space.
            getDetailText().setVisibility(View.INVISIBLE);
            getToggleButton().setBackgroundResource(R.drawable.arrow_down);
        }
    }

    public String getSectionType() {
        return sectionType;
    }

    public void setViewModel(Section viewModel) {
        this.viewModel = viewModel;
    }

    public void setSectionType(String sectionType) {
        this.sectionType = sectionType;
    }

    /**
     * Replaces the status text with a connection message. NO_DEVICE and NO_VIEW_MODEL share one
     * text, and NO_GATEWAY picks its text by app mode. Any other state, or NO_GATEWAY in a mode
     * not listed, leaves the text empty. A null state or a missing activity does nothing.
     */
    public void onStateChanged(GatewayStatus state) {
        Activity activity = getHostActivity();
        if (state != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = "";
                    boolean hideProgress = false;
                    switch (state.getState()) {
                        case NO_DEVICE:
                        case NO_VIEW_MODEL:
                            text = getTranslator().getText("1977");
                            break;
                        case NO_GATEWAY:
                            if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.WIFI_MODE)) {
                                text = getTranslator().getText("11538");
                            } else if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.BLUETOOTH_MODE)) {
                                text = getTranslator().getText("11537");
                            } else if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.SUSPENDED_MODE)) {
                                text = getTranslator().getText("1986");
                                // Only this suspended case hides the progress bar; every other
                                // path shows it.
                                hideProgress = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Demo mode appends a translated suffix to any text, even an empty one, so an
                    // unmatched state shows " (suffix)" with a leading space.
                    if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.DEMO_MODE)) {
                        text = String.format("%s (%s)", text, getTranslator().getText("1985"));
                    }

                    getStatusText().setText(text);
                    getProgressBar().setVisibility(hideProgress ? View.GONE : View.VISIBLE);
                    // The toggle is always hidden here, whatever the state.
                    getToggleButton().setVisibility(View.INVISIBLE);
                }
            });

        }
    }

    @Override
    public void onReady() {
        ReadinessMonitor readinessMonitor = MainApplication.getInstance().getReadinessMonitor();
        // Pausing first means the isReady && !isPaused checks in onStart and applyTheme stop
        // calling onReady while the monitor stays paused, so the message is not repeated.
        readinessMonitor.pause();
        showMessage("5040");
    }

    public abstract void reload();

    @Override
    public void onCompatible() {
        VersionChecker versionChecker = MainApplication.getInstance().getVersionChecker();
        // Deferring likewise stops onStart from repeating the compatibility message while the
        // checker stays deferred.
        versionChecker.defer();
        showMessage("5044");
    }

    /**
     * Shows the reset text, with the demo suffix in demo mode, and hides the progress bar. If a
     * device is selected, it also shows that device's name in the secondary color.
     */
    public void onReset() {
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = getTranslator().getText("1948");
                if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.DEMO_MODE)) {
                    text = String.format("%s (%s)", text, getTranslator().getText("1985"));
                }
                getStatusText().setText(text);

                getProgressBar().setVisibility(View.GONE);
                if (MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice() != null) {
                    getDeviceNameText().setText(MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice().getName());
                    getDeviceNameText().setVisibility(View.VISIBLE);
                    getDeviceNameText().setTextColor(Color.parseColor(getColorScheme().getHexColor("secondary")));
                    getDeviceNameText().setSelected(true);
                }
            }
        });
    }

    /**
     * Resets the header to a neutral look: battery views and toggle hidden, both texts on the
     * normal drawable. onStatus and refresh then show whatever the current data supports. Unlike
     * the other update methods, it touches views directly rather than through runOnUiThread, so it
     * has to run on the UI thread.
     */
    protected void applyTheme() {
        getBatteryIcon().setVisibility(View.INVISIBLE);
        getBatteryBar().setVisibility(View.INVISIBLE);
        getBatteryLabel().setVisibility(View.INVISIBLE);
        getToggleButton().setVisibility(View.INVISIBLE);

        getBatteryLabel().setTextColor(Color.parseColor(getColorScheme().getHexColor("titles")));
        getBackgroundLayout().setBackgroundColor(Color.parseColor(getColorScheme().getHexColor("secondary")));
        getHeaderContainer().setBackgroundColor(Color.parseColor(getColorScheme().getHexColor("primary")));

        getStatusText().setTextColor(Color.parseColor(getColorScheme().getHexColor("titles")));
        getStatusText().setBackgroundResource(R.drawable.status_normal);
        getDetailText().setTextColor(Color.parseColor(getColorScheme().getHexColor("titles")));
        getDetailText().setBackgroundResource(R.drawable.status_normal);
        onStatus();
        refresh();
        ReadinessMonitor readinessMonitor = MainApplication.getInstance().getReadinessMonitor();
        // Shows a readiness message that was reached before this ran; onReady then pauses the
        // monitor, so the same check in onStart does not show it again.
        if (readinessMonitor.isReady() && !readinessMonitor.isPaused()) {
            onReady();
        }
    }

    /**
     * Views are fetched through these getters on every update rather than kept in fields.
     */
    protected abstract ImageView getBatteryIcon();

    protected abstract ImageView getBatteryBar();

    protected abstract TextView getBatteryLabel();

    protected abstract Button getToggleButton();

    protected abstract BrandingConfig getColorScheme();

    protected abstract RelativeLayout getBackgroundLayout();

    protected abstract RelativeLayout getHeaderContainer();

    protected abstract TextView getStatusText();

    /**
     * Shows the battery from the ViewModelHub. All three battery views are hidden when the hub or
     * the level is null. Otherwise they are shown with either the charging label and icon or a
     * percentage.
     */
    public void refresh() {
        Activity mainActivity = getHostActivity();
        if (mainActivity == null) {
            return;
        }
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewModelHub session = MainApplication.getInstance().getViewModelHub();

                if (session == null) {
                    getBatteryIcon().setVisibility(View.INVISIBLE);
                    getBatteryBar().setVisibility(View.INVISIBLE);
                    getBatteryLabel().setVisibility(View.INVISIBLE);
                } else {
                    BatteryState boiler = session.getBatteryState();
                    if (boiler.getBatteryLevel() == null) {
                        getBatteryIcon().setVisibility(View.INVISIBLE);
                        getBatteryBar().setVisibility(View.INVISIBLE);
                        getBatteryLabel().setVisibility(View.INVISIBLE);

                    } else {
                        getBatteryIcon().setVisibility(View.VISIBLE);
                        getBatteryBar().setVisibility(View.VISIBLE);
                        getBatteryLabel().setVisibility(View.VISIBLE);

                        if (boiler.getCharging()) {
                            getBatteryLabel().setText(getTranslator().getText("1999"));
                            getBatteryIcon().setImageResource(R.drawable.battery_charge);
                        } else {
                            // "%d%%" prints the level followed by a literal percent sign, so 57
                            // becomes "57%".
                            getBatteryLabel().setText(String.format("%d%%", boiler.getBatteryLevel()));
                            getBatteryIcon().setImageResource(R.drawable.battery);
                        }

                        // The bar width grows linearly with level: defaultLimit / 100 * level
                        // gives dp, and multiplying by density gives pixels. A level of 50 yields
                        // half of defaultLimit in dp, and 100 yields all of it.
                        int width = (int) (BaseFragment.defaultLimit / 100.0 * boiler.getBatteryLevel() * getHostActivity().getResources().getDisplayMetrics().density);

                        ViewGroup.LayoutParams params = getBatteryBar().getLayoutParams();
                        params.width = width;
                        getBatteryBar().setLayoutParams(params);
                        // 20 or below uses the red bar, so 20 is red and 21 is green.
                        if (boiler.getBatteryLevel() <= 20) {
                            getBatteryBar().setImageResource(R.drawable.battery_redbar);
                        } else {
                            getBatteryBar().setImageResource(R.drawable.battery_greenbar);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows an OK dialog with the translated text for the key, and falls back to the key itself
     * when the translator returns null.
     */
    protected void showMessage(String textTranslationKey) {
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, because the fragment may be detached between
                // posting and running; a detached fragment shows no dialog.
                if (isAdded()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    String centralText = getTranslator().getText(textTranslationKey);

                    if (centralText == null) {
                        centralText = textTranslationKey;
                    }

                    builder.setMessage(centralText);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Acts on whatever dialog the shared field holds at click time, not
                            // necessarily the one this builder created.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.hide();
                            }
                        }
                    });
                    dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        ReadinessMonitor readinessMonitor = MainApplication.getInstance().getReadinessMonitor();
        VersionChecker versionChecker = MainApplication.getInstance().getVersionChecker();
        readinessMonitor.addListener(this);
        versionChecker.addListener(this);
        //Update immediately if the monitors are already ready.
        if (readinessMonitor.isReady() && !readinessMonitor.isPaused()) {
            onReady();
        }
        if (versionChecker.isCompatible() && !versionChecker.isDeferred()) {
            onCompatible();
        }
    }

    @Override
    public void onStop() {
        ReadinessMonitor readinessMonitor = MainApplication.getInstance().getReadinessMonitor();
        readinessMonitor.removeListener(this);
        VersionChecker versionChecker = MainApplication.getInstance().getVersionChecker();
        versionChecker.removeListener(this);
        // Runs before super.onStop, after both listeners have been unregistered.
        activeRequests.notifyListener();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the screen under the concrete subclass's simple name, so each subclass is reported
        // separately.
        Analytics.logScreenView(this.getClass().getSimpleName());
    }

    protected abstract TextView getDetailText();

    protected abstract TextView getDeviceNameText();

    protected abstract LanguageManager getTranslator();

    protected abstract Button getInfoButton();

    protected abstract ProgressBar getProgressBar();

    /**
     * A null result makes every method with a host-activity check return without touching views.
     */
    protected abstract Activity getHostActivity();
}
