package nl.peldevel.servicetoolapp.access.events;

/**
 * Told when a password makes the data export available or takes it away.
 */
public interface ExportFeatureListener {
    void onExportFeatureChanged(boolean available);
}
