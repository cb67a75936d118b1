package nl.peldevel.servicetoolapp.report.bundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;

/**
 * Dumps each known device's view model to its own JSON file.
 */
public class ViewModelWriter implements ReportStep {
    @Override
    public void writeTo(File parent) throws IOException {
        List<DiscoveryDevice> devices = MainApplication.getInstance().getDeviceSelectionController().getDevices();

        // No devices means no files; this step then writes nothing.
        for(DiscoveryDevice device : devices) {
            // Id and name go into the filename, with path separators in the name replaced; a second
            // device with the same pair overwrites the first.
            File file = new File(parent, String.format("%s-%s-%s.json", "view_model_device", device.getDeviceId(), String.valueOf(device.getName()).replaceAll("[/\\\\]", "_")));
            FileWriter writer = new FileWriter(file);

            try {
                final String viewModelDump = MainApplication.getInstance().getDeviceConnectionController().readValue(device.getDeviceId());
                writer.write(viewModelDump);
            } finally {
                writer.close();
            }
        }
    }
}
