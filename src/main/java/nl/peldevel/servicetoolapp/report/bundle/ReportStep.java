/*
 * One stage of report building, which writes its output into the given work directory.
 */
package nl.peldevel.servicetoolapp.report.bundle;

import java.io.File;
import java.io.IOException;

public interface ReportStep {
    void writeTo(File workDir) throws IOException;
}
