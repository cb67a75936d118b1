/*
 * A ReportStep that hands the report work directory to LogFileManager.exportLogs, and lets any
 * IOException from it abort the report.
 */
package nl.peldevel.servicetoolapp.report.bundle;

import java.io.File;
import java.io.IOException;

import nl.peldevel.servicetoolapp.util.logging.LogFileManager;

public class FileCleaner implements ReportStep {
    @Override
    public void writeTo(File workDir) throws IOException {
        LogFileManager.exportLogs(workDir);
    }
}
