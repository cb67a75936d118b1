/*
 * Fetches JSON from the content server over HTTP and hands the outcome to a single
 * ContentServerConnectionListener. Each implemented request builds a URL from the environment
 * address and the endpoint constants, then calls requestData, which returns the response body or
 * null on any failure. It then calls either the matching got callback or the failed one; list
 * requests first parse the body as a JSON array of objects into maps. All work runs on the calling
 * thread, and setContentServerEnvironment and setListener must both be called before any request.
 */
package nl.peldevel.servicetoolapp.connection.content;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.util.json.MapToJSON;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to connect with the content server, it is the responsibility of the user of this
 * implementation to call methods when necessary. (connect, download, ...)
 */
public class ContentServerConnectionImpl implements ContentServerConnection {

	// Final strings
	private static final String ENDPOINT_DEVICES_CONFIGURATION = "/device";
	/**
	 * Also serves as the path prefix of the devices configuration request, giving /config/device.
	 */
	private static final String ENDPOINT_DEVICE_CONFIGURATIONS_LIST = "/config";
    private static final String ENDPOINT_BRAND_DEVICES_CONFIGURATION = "/brandDevice";
    /**
     * Path prefix for both the packages list and the brand devices configuration requests.
     */
    private static final String ENDPOINT_PACKAGES_LIST = "/content";

	private static final String LOG_TAG = "ContentServerConnection";

	// Members
	private String m_contentServerAddress;

    private final Context m_context;
    private final Preferences m_preferences;
    private final Logger m_logger;

    /**
     * Only one listener is held; setListener replaces any earlier one.
     */
    private ContentServerConnectionListener m_listener;

	/**
	 * Constructor initializes the connection preferences.
	 */
	public ContentServerConnectionImpl(Context context, Preferences preferences, Logger logger) {
        super();

        m_context = context;
        m_preferences = preferences;
        m_logger = logger;
        // Prepares the connection preference set, named by the interface constant, as soon as the
        // object is built.
        m_preferences.initializePreferences(PREFERENCES_CONNECTION);
	}

	@Override
	public void setContentServerEnvironment(UserLevelController.Environment environment) {
		// Every later request URL starts with this value; until it is set, format writes "null" at
		// the start, new URL then throws MalformedURLException, and the request reports failure.
		m_contentServerAddress = environment.getUrl();
	}

	/**
	 * Downloads the DevicesConfiguration file on the calling thread.
	 */
	@Override
    public void requestDevicesConfiguration(boolean testVersion) {
		// With testVersion true this yields the environment URL followed by
		// /config/device?fieldtest=true; the body is passed on as unparsed JSON text.
		String devicesConfigurationJson = requestData(String.format("%s%s%s?fieldtest=%s",
																	m_contentServerAddress,
																	ENDPOINT_DEVICE_CONFIGURATIONS_LIST,
																	ENDPOINT_DEVICES_CONFIGURATION,
																	testVersion));
		
		if (devicesConfigurationJson == null) {
			m_listener.devicesConfigurationRequestFailed();
		} else {
			m_listener.gotDevicesConfiguration(devicesConfigurationJson);
		}
	}

	@Override
    public void requestDeviceConfigurationsList(boolean testVersion) {
		// Yields the environment URL plus /config?fieldtest= followed by true or false.
		String deviceConfigurationsListJson = requestData(String.format("%s%s?fieldtest=%s",
																		m_contentServerAddress,
                                                                        ENDPOINT_DEVICE_CONFIGURATIONS_LIST,
																		testVersion));
		
		if (deviceConfigurationsListJson == null) {
			m_listener.deviceConfigurationsListRequestFailed();
		} else {
			List<Map<String, Object>> deviceConfigurationsList = new ArrayList<Map<String, Object>>();
			
			// Every array element must be a JSON object, or getJSONObject throws and the whole
			// request is reported as failed; no partial list is delivered because the listener is
			// called only after the loop.
			try {
				JSONArray deviceConfigurationsJSONArray = new JSONArray(deviceConfigurationsListJson);
                for (int i = 0; i < deviceConfigurationsJSONArray.length(); ++i) {
					deviceConfigurationsList.add(MapToJSON.mapFromJSONObject(deviceConfigurationsJSONArray.getJSONObject(i)));
				}
				
				// An empty array gives an empty list here, which still counts as success.
				m_listener.gotDeviceConfigurationsList(deviceConfigurationsList);
			} catch (JSONException ex) {
				m_logger.errorLog(LOG_TAG, "JSONException during DevicesConfiguration download", ex);
				m_listener.deviceConfigurationsListRequestFailed();
			}
		}
	}

	@Override
    public void requestBrandDevicesConfiguration(String brandCode, String deviceCode, String installerLanguageCode) {
		// For brand x and device y the URL is the environment URL plus /content/x/y/brandDevice.
		String brandDevicesConfigurationJson = requestData(String.format("%s%s/%s/%s%s",
																		 m_contentServerAddress,
                                                                         ENDPOINT_PACKAGES_LIST,
																		 brandCode,
																		 deviceCode,
                                                                         ENDPOINT_BRAND_DEVICES_CONFIGURATION));
		
		if (brandDevicesConfigurationJson == null) {
			m_listener.brandDevicesConfigurationRequestFailed();
		} else {
			m_listener.gotBrandDevicesConfiguration(brandDevicesConfigurationJson);
		}
	}

    @Override
    public void requestPackagesList(String brand, String device, String deviceLanguage) {
        // The first two arguments form the path /content/first/second; the third goes only to
        // gotPackagesList, together with the second.
        String packagesListJson = requestData(String.format("%s%s/%s/%s",
                 m_contentServerAddress,
                 ENDPOINT_PACKAGES_LIST,
                 brand,
                 device));

        if (packagesListJson == null) {
            m_listener.packagesListRequestFailed();
        } else {
            List<Map<String, Object>> packagesList = new ArrayList<Map<String, Object>>();

            try {
				JSONArray packagesListJSONArray = new JSONArray(packagesListJson);
                for (int i = 0; i < packagesListJSONArray.length(); ++i) {
					packagesList.add(MapToJSON.mapFromJSONObject(packagesListJSONArray.getJSONObject(i)));
				}

                m_listener.gotPackagesList(packagesList, deviceLanguage, device);
            } catch (JSONException ex) {
                m_logger.errorLog(LOG_TAG, "JSONException during DevicesConfiguration download", ex);
                m_listener.packagesListRequestFailed();
            }
        }
    }

    @Override
    public void requestLanguagesList() {
    }

    @Override
    public void requestOBDConfiguration(boolean testVersion) {
    }

    @Override
    public void requestOBDLanguagesList() {
    }

    @Override
    public void putInterests(String brand, String device, String language, String installationID, List<String> interestMessageIDs) {
    }

    public void setListener(ContentServerConnectionListener listener) {
		m_listener = listener;
	}
	
	/**
	 * Clears the listener only when it is the one currently set, so removing a listener that was
	 * already replaced leaves the newer one in place.
	 */
	public void removeListener(ContentServerConnectionListener listener) {
		if (m_listener == listener) {
			m_listener = null;
		}
	}

    /**
     * Returns the whole response body only for an HTTP connection that answers with status 200. A
     * non-HTTP connection, any other status, a malformed URL, or an IOException while connecting
     * or reading is logged and yields null, which callers turn into a failed callback.
     */
    private String requestData(String url) {
        try {
            URL endPoint = new URL(url);
            URLConnection endPointConnection = endPoint.openConnection();

            if (!(endPointConnection instanceof HttpURLConnection)) {
                m_logger.errorLog(LOG_TAG, "No http connection found during DevicesConfiguration download");
                return null;
            } else if (((HttpURLConnection)endPointConnection).getResponseCode() != 200) {
                m_logger.errorLog(LOG_TAG, "Bad status code from server during DevicesConfiguration download");
                return null;
            } else {
                InputStream inputStream = endPointConnection.getInputStream();
                try {
                    return readResponse(inputStream);
                } finally {
                    inputStream.close();
                    ((HttpURLConnection)endPointConnection).disconnect();
                }
            }
        } catch (MalformedURLException ex) {
            m_logger.errorLog(LOG_TAG, "MalformedURLException during DevicesConfiguration download", ex);
        } catch (IOException ex) {
            m_logger.errorLog(LOG_TAG, "IOException during DevicesConfiguration download", ex);
        }

        return null;
    }

	/**
	 * Reads to end of stream with the platform default charset and joins lines without their line
	 * breaks, so a multi-line body comes back as one line and an empty body gives an empty string.
	 */
	private String readResponse(InputStream inputStream) throws IOException {
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader reader = new BufferedReader(inputStreamReader);

		String line = reader.readLine();
		while (line != null) {
            stringBuilder.append(line);
			line = reader.readLine();
		}

		return stringBuilder.toString();
	}
}
