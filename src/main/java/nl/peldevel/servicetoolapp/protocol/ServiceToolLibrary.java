/*
 * Contract for a device-facing library: listener registration, device data setup, discovery, view
 * model lookup by name, task abort, flushing, unloading and log level.
 */
package nl.peldevel.servicetoolapp.protocol;

import java.util.Map;

import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;

public interface ServiceToolLibrary {

    void setServiceToolLibraryListener(ServiceToolLibraryListener libraryListener);
    void removeServiceToolLibraryListener(ServiceToolLibraryListener libraryListener);

    void flush();
    void unload();

    void setDeviceData(DeviceInformation dataLocation);

    void discoverDevice();

    Map<String, Object> getViewModel(String viewModelName);

    void abortCurrentTask();

    void setLogLevel(int logLevel);
}
