/*
 * Shows a device manual as a PDF. openManual takes the selected device entry, gets a firmware item
 * from the service controller and joins its file name with "." plus the entry's "device.manual"
 * property. If that file exists and the fragment is visible, the file is opened in a PDF viewer
 * through FileProvider and navigation is then posted. Any failed step sets pdfNotFound, which
 * onCreateView turns into a visible message. Between onStart and onStop the fragment is registered
 * with the view-model hub and the app-mode manager, and its getters hand the bound views and
 * branding to the parent class.
 */
package nl.peldevel.servicetoolapp.ui.documentation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.blockings.StatusFragment;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.Refreshable;
import nl.peldevel.servicetoolapp.connection.StatusListener;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.appmode.ModeListener;
import nl.peldevel.servicetoolapp.state.ReadinessListener;
import nl.peldevel.servicetoolapp.version.VersionListener;
import nl.peldevel.servicetoolapp.model.Section;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareItem;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public class DocumentationFragment extends StatusFragment implements View.OnClickListener, ConnectionObserver, StatusListener, Refreshable, ModeListener, ReadinessListener, VersionListener {

    protected Section deviceInfo;

    private TextView statusView;

    private TextView subStatusView;


    protected String documentTitle;

    private Button statusHelpButton;

    /**
     * Set by a failed step in openManual and read only when the view is built, so a failure must
     * be recorded before onCreateView runs for the message to appear.
     */
    private boolean pdfNotFound = false;

    private TextView connectedDeviceText;

    private Button statusExpandButton;

    private MainActivity mainActivity;

    private ProgressBar progressIndicator;

    private LanguageManager translator;

    private ImageView batteryImage;

    private ImageView batteryChargeImage;

    private TextView batteryText;

    /**
     * Branding configuration from the application, given to the parent class as the color scheme.
     */
    private BrandingConfig documentCache;
    private RelativeLayout colorBar;
    private RelativeLayout topSection;

    @Override
    protected LanguageManager getTranslator() {
        return translator;
    }

    /**
     * Show the selected manual in PDF
     */
    private void openManual() {

        // Without a selected device entry nothing happens: pdfNotFound keeps its value and no
        // viewer opens.
        DeviceEntry deviceEntry = MainApplication.getInstance().getConfigurationProvider().getSelected();

        if (deviceEntry != null) {

            String assetNumber = deviceEntry.getDescription();
            String version = deviceEntry.getDataFormat();
            String device = deviceEntry.getDataUnit();

            // The entry's description, data format and data unit are passed to the service
            // controller; a null result counts as a missing manual.
            FirmwareItem firmwareEntry = MainApplication.getInstance().getServiceController().createParameter(assetNumber, version, device);

            if (firmwareEntry == null) {
                pdfNotFound = true;
                return;
            }

            String directory = firmwareEntry.getFileName();

            // The manual name is the "device.manual" property with a leading dot, appended
            // directly to the firmware item's file name. For example, "/data/dev" and "pdf" give
            // "/data/dev.pdf".
            String fileName = String.format(".%s", deviceEntry.getProperties().get("device.manual"));

            if (directory == null || directory.length() == 0) {
                pdfNotFound = true;
                return;
            }

            if (fileName == null || fileName.length() == 0) {
                pdfNotFound = true;
                return;
            }

            // Create file based on path

            File file = new File(directory + fileName);

            // Only an existing file is opened; otherwise the flag is set so onCreateView can show
            // the not-found text.
            if (!file.exists()) {
                pdfNotFound = true;
                return;
            }

            // During onCreate there is no view yet, so the call made there can only record
            // pdfNotFound. The viewer opens from later calls, such as from onModeChanged, made
            // while the fragment is visible.
            if (isVisible()) {
                // Open pdf file
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".util.ContentFileProvider",
                        file);

                // Use `application/pdf` for pdf files
                intent.setDataAndType(uri, "application/pdf");
                // The viewer starts in its own task, and the read grant lets it open the content
                // URI without file access of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(intent);
                // Posted, so the transaction that shows this screen has ended before Home
                // replaces it.
                getView().post(() -> mainActivity.navigateTo(translator.getText("1960")));
            }
        }
    }

    /**
     * These overrides give the parent class the views bound in onCreateView, or the branding set
     * in onCreate. Each returns null until that method has run.
     */
    @Override
    protected ImageView getBatteryBar() {
        return batteryChargeImage;
    }

    @Override
    protected TextView getBatteryLabel() {
        return batteryText;
    }

    @Override
    protected ImageView getBatteryIcon() {
        return batteryImage;
    }

    @Override
    protected BrandingConfig getColorScheme() {
        return documentCache;
    }

    @Override
    protected RelativeLayout getBackgroundLayout() {
        return colorBar;
    }

    @Override
    protected TextView getDeviceNameText() {
        return connectedDeviceText;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return progressIndicator;
    }

    @Override
    protected Activity getHostActivity() {
        return mainActivity;
    }

    @Override
    protected Button getToggleButton() {
        return statusExpandButton;
    }

    @Override
    protected Button getInfoButton() {
        return statusHelpButton;
    }

    @Override
    protected TextView getStatusText() {
        return statusView;
    }

    @Override
    protected TextView getDetailText() {
        return subStatusView;
    }

    @Override
    protected RelativeLayout getHeaderContainer() {
        return topSection;
    }

    @Override
    public String getSectionType() {
        return documentTitle;
    }

    @Override
    public void setViewModel(Section deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void setSectionType(String title) {
        this.documentTitle = title;
    }

    @Override
    public void onModeChanged(AppModeManager.Mode mode) {
        // Offline mode replaces the status text and hides the progress indicator. In every mode
        // the manual lookup runs again, so a mode change can open the PDF.
        if (mode.equals(AppModeManager.Mode.OFFLINE_MODE)) {
            statusView.setText(translator.getText("1986"));
            progressIndicator.setVisibility(View.GONE);
        }
        openManual();
    }

    /**
     * Setter for main activity
     * @param mainActivity
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Click Listener
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Only the expand button gets this fragment as its click listener, set in onCreateView.
        if (view == statusExpandButton) {
            toggleHeader();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        translator = MainApplication.getInstance().getLanguageManager();
        documentCache = MainApplication.getInstance().getBrandingConfig();
        // Retaining the instance keeps fields such as pdfNotFound across configuration changes,
        // and onCreate, with its lookup, does not run again then.
        setRetainInstance(true);
        // Runs before onCreateView, so a failure found here is already in pdfNotFound when the
        // view checks it.
        openManual();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_documentation, container, false);

        colorBar = (RelativeLayout) view.findViewById(R.id.colorBar);
        topSection = (RelativeLayout) view.findViewById(R.id.topSection);
        statusView = (TextView) view.findViewById(R.id.statusView);
        subStatusView = (TextView) view.findViewById(R.id.subStatusView);
        statusHelpButton = (Button) view.findViewById(R.id.statusHelpButton);
        connectedDeviceText = (TextView) view.findViewById(R.id.connectedDeviceText);
        statusExpandButton = (Button) view.findViewById(R.id.statusExpandButton);
        progressIndicator = (ProgressBar) view.findViewById(R.id.connectionInProgressIndicator);
        TextView pdfNotFoundText = (TextView) view.findViewById(R.id.tv_pdf_not_found);
        batteryImage = (ImageView) view.findViewById(R.id.batteryImage);
        batteryChargeImage = (ImageView) view.findViewById(R.id.batteryChargeImage);
        batteryText = (TextView) view.findViewById(R.id.batteryText);
        // The message is shown only if an earlier lookup failed; otherwise the text keeps the
        // visibility set in its layout.
        if (pdfNotFound) {
            pdfNotFoundText.setText(translator.getText("5028"));
            pdfNotFoundText.setVisibility(View.VISIBLE);
        }

        statusExpandButton.setOnClickListener(this);

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the screen by the class's simple name on every resume.
        Analytics.logScreenView(DocumentationFragment.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Skips all registration when the fragment is not attached to an activity.
        if (!isAdded()) return;

        // Registers the item, status and session listeners with the hub, then requests a refresh
        // from it.
        MainApplication.getInstance().getViewModelHub().addItemListener(this);
        MainApplication.getInstance().getViewModelHub().addStatusListener(this);
        MainApplication.getInstance().getViewModelHub().addSessionListener(this);
        MainApplication.getInstance().getViewModelHub().requestRefresh();
        MainApplication.getInstance().getAppModeManager().addListener(this);

        // Applies the theme, then replays the current mode, so the offline status and the manual
        // lookup run on every start and not only on mode changes.
        applyTheme();
        onModeChanged(MainApplication.getInstance().getAppModeManager().getMode());
    }

    @Override
    public void onStop() {
        // Removes the same four registrations made in onStart before the parent's onStop runs.
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        MainApplication.getInstance().getViewModelHub().removeStatusListener(this);
        MainApplication.getInstance().getViewModelHub().removeSessionListener(this);
        MainApplication.getInstance().getAppModeManager().removeListener(this);
        super.onStop();
    }

    @Override
    public String getMenuKey() {
        // Fixed menu key for this screen.
        return "menu_manual";
    }

    /**
     * Refresh requests leave this screen unchanged; the manual is looked up from onCreate and
     * onModeChanged.
     */
    @Override
    public void reload() {

    }
}
