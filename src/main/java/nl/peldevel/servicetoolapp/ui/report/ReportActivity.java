/*
 * Feedback typed by the user becomes the input of a ReportTask, which runs on its own "report"
 * thread with this activity as its callback. The task's result comes back through onReportReady or
 * onError. Both post their work to the UI thread, because only that thread may touch the views. A
 * ready report goes to shareReport, which opens a share chooser under SHARE_REQUEST.
 * onActivityResult then asks the same ReportTask to clean up and re-enables the button. The
 * reportTask field links the click to that later cleanup.
 */
package nl.peldevel.servicetoolapp.ui.report;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Collections;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.model.Selection;
import nl.peldevel.servicetoolapp.report.bundle.ReportTask;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Service report screen: takes the user's feedback, runs the report steps off the UI thread and
 * shares the zipped report. The report files are removed once the share chooser returns.
 */
public class ReportActivity extends AppCompatActivity implements View.OnClickListener, ReportTask.ReportCallback {

    /**
     * Request code that onActivityResult checks, so cleanup runs only when the share chooser
     * returns and not on other results.
     */
    private static final int SHARE_REQUEST = 12436;

    private LanguageManager translator;
    private EditText feedbackField;
    private TextView errorText;
    private ProgressBar progress;
    private Button reportButton;
    /**
     * Replaced on every click; the last task started is the one whose files are cleaned up after
     * sharing.
     */
    private ReportTask reportTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        translator = MainApplication.getInstance().getLanguageManager();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow is drawn as an accept icon; onOptionsItemSelected treats it as home and
        // closes the screen.
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_accept);
        setTitle(translator.getText("20000"));

        feedbackField = findViewById(R.id.feedbackField);
        errorText = findViewById(R.id.errorText);
        progress = findViewById(R.id.reportProgress);
        reportButton = findViewById(R.id.reportButton);
        reportButton.setText(translator.getText("20000"));
        reportButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    public void onClick(View view) {
        // The feedback text goes to the task as the only entry of an immutable list, under the key
        // "feedback".
        Selection feedback = new Selection("feedback", "Feedback", "Feedback");
        feedback.setValue(feedbackField.getText().toString());
        List<Selection> feedbackList = Collections.singletonList(feedback);

        DiscoveryDevice device = MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice();
        // Passed to ReportTask as a suffix: the selected device's name, or "none" when no device
        // is selected.
        String suffix = (device != null) ? device.getName() : "none";

        reportTask = new ReportTask(this, feedbackList, getApplicationContext(), suffix);
        // Disables the button before the thread starts, so a second click can't start another task
        // while one is running.
        setBusy(true);
        new Thread(reportTask, "report").start();
    }

    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        reportButton.setEnabled(!busy);
        // Any earlier error is hidden only when a new run starts; leaving busy keeps the error
        // text as it is, so onError can show it.
        if (busy) {
            errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReportReady(final File file) {
        runOnUiThread(() -> shareReport(file));
    }

    @Override
    public void onError(final String errorCode) {
        runOnUiThread(() -> {
            // On failure the button is enabled again and the error code is shown as translated
            // text; no cleanup is called on this path.
            setBusy(false);
            errorText.setText(translator.getText(errorCode));
            errorText.setVisibility(View.VISIBLE);
        });
    }

    private void shareReport(File reportFile) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/zip");
        // The authority is the package name plus ".util.ContentFileProvider"; it has to match the
        // file provider that covers the report folder.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".util.ContentFileProvider", reportFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, reportFile.getName());
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(shareIntent, translator.getText("20000"));

        // Each app that can handle the chooser is granted read access to the URI, in addition to
        // the flag set on the intent.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : resInfoList) {
            grantUriPermission(resInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(chooser, SHARE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shared zip lives in the report directories, so they are only removed once the
        // chooser has returned.
        if (requestCode == SHARE_REQUEST) {
            if (reportTask != null) {
                reportTask.cleanup();
            }
            // Runs whatever the chooser returned, whether the user shared the report or cancelled,
            // so the screen is usable again.
            setBusy(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
