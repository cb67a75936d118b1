/*
 * Callbacks for content server results, paired as got and failed per request. For the devices
 * configuration, configurations list, brand devices configuration and packages list requests,
 * ContentServerConnectionImpl calls one callback of the matching pair, on the thread that made the
 * request.
 */
package nl.peldevel.servicetoolapp.connection.content;

import java.util.List;
import java.util.Map;

/**
 * To retrieve the data from the server, implement ContentServerConnectionListener
 * and add it to the ContentServerConnection.
 */
public interface ContentServerConnectionListener {
	void devicesConfigurationRequestFailed();

	void gotDevicesConfiguration(String devicesConfigurationJson);

	void deviceConfigurationsListRequestFailed();

	void gotDeviceConfigurationsList(List<Map<String, Object>> deviceConfigurationsList);

	void brandDevicesConfigurationRequestFailed();

	void gotBrandDevicesConfiguration(String brandDevicesConfigurationJson);

    void packagesListRequestFailed();

    /**
     * Receives the third and second arguments of requestPackagesList alongside the parsed list.
     */
    void gotPackagesList(List<Map<String,Object>> packagesList, String languageCode, String deviceCode);

    void obdConfigurationRequestFailed();

    void obdLanguagesListRequestFailed();

    void languagesListRequestFailed();

    void gotOBDConfiguration(byte[] obdConfiguration);

    void gotOBDLanguagesList(List<Map<String, Object>> obdLanguages);

    void gotLanguagesList(List<Map<String, Object>> languages);
}
