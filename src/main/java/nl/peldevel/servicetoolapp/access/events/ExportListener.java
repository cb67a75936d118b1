package nl.peldevel.servicetoolapp.access.events;

import java.io.File;

/**
 * Told when the logs were exported to a zip file, which the listener may share.
 */
public interface ExportListener {
    void onExported(File file);
}
