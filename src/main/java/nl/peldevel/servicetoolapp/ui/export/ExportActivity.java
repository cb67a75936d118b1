/*
 * Runs the export screen: the user ticks which trend items to include, then starts or stops an
 * export run on the shared TrendingManager and shares the finished file. The checkbox list is
 * built from exportManager.getTrends(), and each tap flips that item's enabled flag. The button
 * label and whether the checkboxes can be changed are both derived from the manager's isRunning
 * and isForeground state. The activity receives manager callbacks only between onStart and onStop,
 * and it moves them onto the UI thread with runOnUiThread before touching views. A loading overlay
 * covers the screen from onTrendingStopped until the share chooser returns or a dialog is
 * dismissed.
 */
package nl.peldevel.servicetoolapp.ui.export;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.trending.core.FileExportStorage;
import nl.peldevel.servicetoolapp.trending.core.TrendingListener;
import nl.peldevel.servicetoolapp.trending.core.TrendingManager;
import nl.peldevel.servicetoolapp.model.BaseItem;
import nl.peldevel.servicetoolapp.model.NotifyingItem;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public class ExportActivity
        extends AppCompatActivity
        implements TrendingListener, NotifyingItem.OnChangeListener {

    private ExportOptionsAdapter optionsAdapter;
    /**
     * Shared instance taken from the view model hub. This activity only registers listeners on it
     * and calls start/stop; it never creates or releases it.
     */
    private TrendingManager exportManager;
    /* Language translator */
    private LanguageManager translator;
    private Button startExportButton;
    private RadioGroup fileOptionsGroup;
    private TextView loadingText;
    private BrandingConfig theme;
    /**
     * Each entry becomes one radio button whose view id is its list index, so the first option
     * always has id 0.
     */
    private final List<String> fileTypes = new ArrayList<>(Collections.singletonList("pcst"));
    /**
     * Read by every checkbox bind. It is false while an export is running, so the options cannot
     * change mid-run.
     */
    private boolean optionsEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        theme = MainApplication.getInstance().getBrandingConfig();
        // Color.parseColor throws IllegalArgumentException if the branding value is not a
        // parseable color string.
        findViewById(R.id.colorBar)
                .setBackgroundColor(Color.parseColor(theme.getHexColor("secondary")));
        translator = MainApplication.getInstance().getLanguageManager();
        startExportButton = findViewById(R.id.startExportBtn);
        fileOptionsGroup = findViewById(R.id.fileOptions);
        // Must run after fileOptionsGroup is assigned, because it adds views to that group.
        populateFileOptions();
        loadingText = findViewById(R.id.loadingProgress);
        exportManager = MainApplication.getInstance().getViewModelHub().getTrendingManager();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow is drawn as an accept icon. Tapping it closes the screen through
        // onOptionsItemSelected.
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_accept);

        RecyclerView recyclerView = findViewById(R.id.exportDataOptionsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(optionsAdapter = new ExportOptionsAdapter());
        recyclerView.addItemDecoration(new DividerItemDecoration(
                getApplicationContext(),
                DividerItemDecoration.VERTICAL
        ));

        setTitle(translator.getText("20030"));

        // Must come after the adapter exists, because applyButtonText calls setOptionsEnabled,
        // which notifies optionsAdapter. On the UI thread, runOnUiThread executes the call
        // immediately.
        refreshButtonText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the screen without calling stop, so an export in progress is left to the manager.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
        MainApplication.getInstance().setCurrentActivity(this);
        // Both listener roles are registered here and removed in onStop, so progress, error and
        // file callbacks reach this activity only while it is started.
        exportManager.addTrendListener(this);
        exportManager.addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        exportManager.removeListener(this);
        exportManager.removeTrendListener(this);
    }

    @Override
    public void onChanged(boolean foreground) {
        // Uses a local copy with a null check so the label update is skipped if the button has not
        // been looked up yet.
        Button btn = startExportButton;
        if (btn != null) {
            // Shows only the foreground and idle labels. The three-state label comes from
            // applyButtonText.
            btn.setText(translator.getText(foreground ? "20036" : "20030"));
        }
    }

    private void showMessageOnUiThread(final String message) {
        runOnUiThread(() -> showMessageDialog(message));
    }

    @Override
    public void onFileReady(File file) {
        shareExportFile(file);
    }

    /**
     * Wraps the exported file in a content URI and opens a share chooser for it as
     * application/zip. The authority must match a FileProvider declared for the package, or
     * getUriForFile throws IllegalArgumentException.
     */
    private void shareExportFile(File exportFile) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/zip");
        Uri uri = FileProvider.getUriForFile(
                this,
                getApplicationContext().getApplicationContext().getPackageName() + ".util.ContentFileProvider",
                exportFile
        );
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Export");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Share Export");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(shareIntent, "Share Export");

        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(
                chooser,
                PackageManager.MATCH_DEFAULT_ONLY
        );
        // Grants read and write access on the URI to every package that resolves the chooser
        // intent, on top of the read flag set on the intent.
        for (ResolveInfo resInfo : resInfoList) {
            String packageName = resInfo.activityInfo.packageName;
            this.grantUriPermission(packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // The request code 12428 is what onActivityResult matches to tell that the share chooser
        // has returned.
        this.startActivityForResult(chooser, 12428);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so both a completed share and a cancelled one restore the
        // button label and remove the overlay.
        if (requestCode == 12428) {
            refreshButtonText();
            setLoadingState(false);
        }
    }

    /**
     * Touches views, so it must run on the UI thread. While loading, the screen is kept awake and
     * the start button is disabled. The error text is hidden only when loading ends, so errors
     * shown during a run stay visible until then.
     */
    private void applyLoadingState(boolean loading) {
        final RelativeLayout overlay = findViewById(R.id.exportLoadingOverlay);
        final ProgressBar progressBar = findViewById(R.id.exportLoading);
        final Button btn = findViewById(R.id.startExportBtn);
        overlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            loadingText.setVisibility(View.GONE);
        }
        btn.setEnabled(!loading);
    }

    /**
     * Joins the translated text of each key with ": ", for example keys a, b, c give "A: B: C".
     * Each element is cast to String, so any other element type throws ClassCastException. An
     * empty list shows an empty but visible text view.
     */
    private void showErrorList(List errors) {
        StringBuilder sb = new StringBuilder();
        Iterator iterator = errors.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            sb.append(translator.getText(key));
            if (iterator.hasNext()) sb.append(": ");
        }
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(sb.toString());
    }

    @Override
    public void onRequest(final List<String> errors) {
        runOnUiThread(() -> showErrorList(errors));
    }

    /**
     * Running takes priority over foreground. With both true, the running label is shown and the
     * checkboxes are disabled. Foreground alone or idle re-enables the checkboxes.
     */
    private void applyButtonText() {
        String key;
        if (exportManager.isRunning()) {
            setOptionsEnabled(false);
            key = "20037";
        } else if (exportManager.isForeground()) {
            setOptionsEnabled(true);
            key = "20036";
        } else {
            setOptionsEnabled(true);
            key = "20030";
        }
        startExportButton.setText(translator.getText(key));
    }

    private void refreshButtonText() {
        runOnUiThread(() -> applyButtonText());
    }

    /**
     * notifyDataSetChanged rebinds every row, and each bind applies the new optionsEnabled value
     * to its checkbox.
     */
    private void setOptionsEnabled(boolean enabled) {
        optionsEnabled = enabled;
        optionsAdapter.notifyDataSetChanged();
    }


    /**
     * Dismissing an error dialog removes the overlay and recomputes the button label from the
     * manager state.
     */
    private void onErrorDialogDismissed(DialogInterface dialog, int which) {
        setLoadingState(false);
        refreshButtonText();
    }

    @Override
    public void onError(String errorKey) {
        // The value is a text key; showMessageDialog translates it.
        showMessageOnUiThread(errorKey);
    }

    @Override
    public void onTrendingStarted() {
        // Refreshes the button label, then shows a confirmation dialog whose OK button clears the
        // loading overlay.
        runOnUiThread(() -> showNoDataDialog());
    }

    @Override
    public void onTrendingStopped() {
        // Shows the overlay once the run stops. It stays until the share chooser returns, or until
        // the error or confirm dialog is dismissed.
        setLoadingState(true);
        refreshButtonText();
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message is passed through translator.getText, so callers supply text keys rather
        // than display text.
        builder.setMessage(translator.getText(message));
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> onErrorDialogDismissed(dialog, which));
        builder.create().show();
    }

    private void onConfirmDismissed(DialogInterface dialog, int which) {
        setLoadingState(false);
    }

    private void showNoDataDialog() {
        refreshButtonText();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(translator.getText("20035"));
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> onConfirmDismissed(dialog, which));
        builder.create().show();
    }

    /**
     * Safe entry point from any thread: the view work in applyLoadingState is posted to the UI
     * thread.
     */
    private void setLoadingState(boolean loading) {
        runOnUiThread(() -> applyLoadingState(loading));
    }

    /**
     * Start button click handler. It stops a running export. Otherwise it starts one that writes
     * through FileExportStorage, but only if at least one trend is enabled. With nothing enabled,
     * it shows a message.
     */
    public void onClickStartExportBtn(View view) {
        if (exportManager.isRunning()) {
            exportManager.stop();
        } else if (exportManager.hasEnabledTrends()) {
            exportManager.start(new FileExportStorage(getApplicationContext()));
        } else {
            showMessageOnUiThread("Please select at least one export option");
        }
    }

    /**
     * Requires at least one file type. getChildAt(0) returns null on an empty group, and calling
     * getId on it would throw.
     */
    private void populateFileOptions() {
        for (int i = 0; i < fileTypes.size(); i++) {
            RadioButton button = new RadioButton(this);
            button.setText(fileTypes.get(i));
            button.setId(i);
            fileOptionsGroup.addView(button);
        }
        fileOptionsGroup.check(fileOptionsGroup.getChildAt(0).getId());
    }

    /**
     * Shows one checkbox row per item of the list returned by getTrends(). Rows are rebound by
     * setOptionsEnabled.
     */
    private class ExportOptionsAdapter
            extends RecyclerView.Adapter<CheckBoxViewHolder> {

        private List<BaseItem> items;

        private ExportOptionsAdapter() {
            items = exportManager.getTrends();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final CheckBoxViewHolder holder, int position) {
            holder.checkBox.setEnabled(optionsEnabled);
            holder.checkBox.setChecked(items.get(position).isEnabled());
            holder.checkBox.setText(translator.getText(items.get(position).getTextKey()));
            // The position is stored in the tag so the click listener reads the row's current
            // position. A new listener is attached on every bind, replacing the one from a
            // recycled holder.
            holder.checkBox.setTag(position);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer index = (Integer) holder.checkBox.getTag();
                    BaseItem item = items.get(index);
                    // Flips the item's own flag rather than reading the checkbox, so the item
                    // state and the CheckBox's built-in toggle change together.
                    item.setEnabled(!item.isEnabled());
                }
            });
        }

        @Override
        public CheckBoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with the application context instead of the activity.
            Context context = getApplicationContext();
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.export_item, parent, false);
            return new CheckBoxViewHolder(itemView);
        }
    }

    private class CheckBoxViewHolder
            extends RecyclerView.ViewHolder {

        protected CheckBox checkBox;

        public CheckBoxViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.exportDataCheckbox);

        }
    }
}
