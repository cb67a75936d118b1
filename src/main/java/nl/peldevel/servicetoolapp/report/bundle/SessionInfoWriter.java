/*
 * Writes session_info.txt into the report work directory. It records device build details, app and
 * brand labels, app mode, service settings, the selected device and language versions, all read
 * from the Android Build class and the MainApplication singleton when the step runs.
 */
package nl.peldevel.servicetoolapp.report.bundle;

import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;

public class SessionInfoWriter implements ReportStep {
    @Override
    public void writeTo(File parent) throws IOException {
        File file = new File(parent, "session_info.txt");
        FileWriter writer = new FileWriter(file);
        try {
        // Values are written as "label: value" lines in a fixed order, with a blank line between
        // the platform block and the app block.
        writer.write(String.format("Brand: %s\n", Build.BRAND));
        writer.write(String.format("Manufacturer: %s\n", Build.MANUFACTURER));
        writer.write(String.format("Model: %s\n", Build.MODEL));
        writer.write(String.format("SDK: %s\n", Build.VERSION.SDK_INT));
        writer.write(String.format("OS version: Android %s\n\n", Build.VERSION.RELEASE));

        writer.write(String.format("App version: %s\n", "4.4.1"));
        writer.write(String.format("Brand version: %s\n", "ExampleBrand"));
        writer.write(String.format("Application mode: %s\n", MainApplication.getInstance().getAppModeManager().getMode()));

        ServiceSettings config = MainApplication.getInstance().getServiceSettings();
        writer.write(String.format("STL Debug level: %s\n", config.getLogLevel()));
        writer.write(String.format("User level: %s\n", config.getUserLevel()));
        writer.write(String.format("Environment level: %s\n", config.getEnvironment().getName()));

        // With no device selected, the line reads "Selected device: (null)" instead of failing on
        // getName.
        if(MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice() != null) {
            writer.write(String.format("Selected device: %s\n", MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice().getName()));
        } else {
            writer.write("Selected device: (null)\n");
        }

        writer.write(String.format("Language version: %s\n", MainApplication.getInstance().getLanguageManager().getText("1")));
        writer.write(String.format("OBD Language version: %s\n", MainApplication.getInstance().getLanguageManager().getObdVersion()));

        } finally {
            // Closing in finally releases the file even if a lookup or write throws, and the
            // exception still propagates to ReportTask.
            writer.close();
        }
    }
}
