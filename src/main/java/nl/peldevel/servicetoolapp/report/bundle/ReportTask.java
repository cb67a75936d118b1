/*
 * Builds a diagnostic report bundle on whatever thread runs it. It recreates two cache directories
 * and lets each ReportStep write its files into the work directory. It then zips that directory
 * into the export directory and hands the zip file to the callback. A failure ends the run early
 * and reports a code through ReportCallback.onError instead. The caller should call cleanup only
 * after it has used the delivered file, because cleanup deletes both directories.
 */
package nl.peldevel.servicetoolapp.report.bundle;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.exception.ZipException;

import nl.peldevel.servicetoolapp.model.Selection;
import nl.peldevel.servicetoolapp.util.files.FileUtils;
import nl.peldevel.servicetoolapp.util.zip.ZipUtil;

public class ReportTask implements Runnable {
    List<ReportStep> steps;
    ReportCallback callback;
    private File workDir;
    private File exportDir;
    private String suffix;

    public ReportTask(ReportCallback callback, List<Selection> feedback, Context context, String suffix) {
        this.callback = callback;
        // Steps run in this list order: feedback, device view models, session info, then logs.
        this.steps = new ArrayList<>(Arrays.asList(
                new FeedbackWriter(feedback),
                new ViewModelWriter(),
                new SessionInfoWriter(),
                new FileCleaner()
        ));
        this.workDir = new File(context.getCacheDir(), "report");
        this.exportDir = new File(context.getCacheDir(), "report_export");
        this.suffix = suffix;
    }

    private boolean prepareDirectories() {
        // Output from an earlier run is removed first so that mkdir below can succeed; if the
        // delete fails, mkdir returns false and run reports 20015.
        if(workDir.exists())
            FileUtils.deleteRecursively(workDir);

        if(exportDir.exists())
            FileUtils.deleteRecursively(exportDir);

        // Report steps expect directories
        return workDir.mkdir() && exportDir.mkdir();
    }

    public void cleanup() {
        FileUtils.deleteRecursively(workDir);
        FileUtils.deleteRecursively(exportDir);
    }

    @Override
    public void run() {
        if(prepareDirectories()) {
            for(ReportStep step : steps) {
                try {
                    step.writeTo(workDir);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError("20014");
                    return;
                }
            }

            final String time = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.ENGLISH).format(new Date());
            // Gives names of the form report_<suffix>_<yyyy-MM-dd_HH:mm:ss>.log.
            final String filename = String.format("%s_%s_%s.log", "report", suffix, time);

            try {
                ZipUtil.zip(exportDir.getAbsolutePath(), filename, workDir.getAbsolutePath(), "YOUR_ZIP_PASSWORD");
            } catch (ZipException e) {
                e.printStackTrace();
                callback.onError("20016");
                return;
            }

            callback.onReportReady(new File(exportDir.getAbsolutePath(), filename));
        } else {
            callback.onError("20015");
        }
    }

    public interface ReportCallback {
        void onReportReady(File file);
        void onError(String errorCode);
    }
}
