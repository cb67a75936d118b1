/*
 * Fetches configuration, language and package data from a content server over HTTPS, and uploads a
 * client's interests to it. Each public request queues a task on one single-thread executor, so
 * tasks run one after another off the caller's thread. A task builds a URL from the server
 * address, downloads it through requestData or requestBinaryData, and hands the result or a
 * failure to the one registered listener. Text replies are either passed on raw or parsed from a
 * JSON array into a list of maps. setContentServerEnvironment must run first, because it supplies
 * both the address and the SSL context that createHttpsConnection puts on every connection. Errors
 * are logged and turned into null results rather than thrown to callers.
 */
package nl.peldevel.servicetoolapp.connection.content;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.util.json.MapToJSON;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;
import nl.peldevel.servicetoolapp.util.sslcontext.SSLContextHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the ContentServerConnection interface that uses SSL and a webserver to download content.
 */
public class HttpsContentServerConnection implements ContentServerConnection {
    private static final String LOG_TAG = "HttpsContentServerConnection";

    /**
     * Path pieces appended to the server address. Some are joined: the devices configuration URL
     * is "/config" followed by "/device".
     */
    private static final String ENDPOINT_DEVICES_CONFIGURATION = "/device";
    private static final String ENDPOINT_BRAND_DEVICES_CONFIGURATION = "/brandDevice";
    private static final String ENDPOINT_DEVICE_CONFIGURATIONS_LIST = "/config";
    private static final String ENDPOINT_LANGUAGES_LIST = "/language/languages";
    private static final String ENDPOINT_OBD_CONFIGURATION = "/config/obd/configuration";
    private static final String ENDPOINT_OBD_LANGUAGES_LIST = "/config/obd/locale/locales";
    private static final String ENDPOINT_PACKAGES_LIST = "/content";
    private static final String ENDPOINT_PUT_INTERESTS = "/clients";

    /**
     * HTTP 204, the only status putInterests treats as success.
     */
    private static final int SC_NO_CONTENT = 204;

    private final Context m_context;
    private final Preferences m_preferences;
    private final Logger m_logger;

    /**
     * Set by setListener and called from the executor thread, not from the thread that made the
     * request.
     */
    private ContentServerConnectionListener m_listener;

    /**
     * One worker thread, so queued requests run strictly in submission order and never overlap.
     */
    private final Executor m_contentConnectionExecutor = Executors.newSingleThreadExecutor();

    /**
     * Both are written by setContentServerEnvironment. Tasks read them when they run, not when
     * they are queued, so a task queued before an environment change uses the new values.
     */
    private String m_contentServerAddress;
    private SSLContext m_sslContext;

    /**
     * Initializes the preference store under the name "preferences.connection" as soon as the
     * object is built.
     */
    public HttpsContentServerConnection(Context context, Preferences preferences, Logger logger) {
        m_context = context;
        m_preferences = preferences;
        m_preferences.initializePreferences("preferences.connection");
        m_logger = logger;
    }

    @Override
    public void setContentServerEnvironment(UserLevelController.Environment environment) {
        // Must be called before any request. Until then the address is null and every URL starts
        // with "null". If the SSL context has not been created, createHttpsConnection throws an
        // IOException and the request is reported as failed.
        m_contentServerAddress = environment.getUrl();

        // Each failure is only logged. m_sslContext then keeps its earlier value, which is null on
        // the first call and the previous environment's context on later calls, while the address
        // has already changed.
        try {
            m_sslContext = SSLContextHelper.createSslContext(m_context, environment);
        } catch (KeyStoreException e) {
            m_logger.errorLog(LOG_TAG, "KeyStoreException intializing ssl content", e);
        } catch (NoSuchAlgorithmException e) {
            m_logger.errorLog(LOG_TAG, "NoSuchAlgorithmException intializing ssl content", e);
        } catch (CertificateException e) {
            m_logger.errorLog(LOG_TAG, "CertificateException intializing ssl content", e);
        } catch (IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException intializing ssl content", e);
        } catch (UnrecoverableKeyException e) {
            m_logger.errorLog(LOG_TAG, "IOException intializing ssl content", e);
        } catch (KeyManagementException e) {
            m_logger.errorLog(LOG_TAG, "KeyManagementException intializing ssl content", e);
        }
    }

    @Override
    public void requestDevicesConfiguration(final boolean fieldTest) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The fieldTest boolean prints as "true" or "false", e.g.
                // "<address>/config/device?fieldtest=true".
                String devicesConfigurationURL = String.format("%s%s%s?fieldtest=%s", m_contentServerAddress,
                        ENDPOINT_DEVICE_CONFIGURATIONS_LIST, ENDPOINT_DEVICES_CONFIGURATION,
                        fieldTest);

                // null stands for any failure: a bad status, an IOException or a missing SSL
                // context.
                String responseData = requestData(devicesConfigurationURL);

                if (responseData == null) {
                    m_listener.devicesConfigurationRequestFailed();
                } else {
                    m_listener.gotDevicesConfiguration(responseData);
                }
            }
        });
    }

    @Override
    public void requestDeviceConfigurationsList(final boolean fieldTest) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // e.g. fieldTest false gives "<address>/config?fieldtest=false".
                String channel = String.format("%s%s?fieldtest=%s", m_contentServerAddress,
                        ENDPOINT_DEVICE_CONFIGURATIONS_LIST, fieldTest);

                String responseData = requestData(channel);

                if (responseData == null) {
                    m_listener.deviceConfigurationsListRequestFailed();
                } else {
                    ArrayList<Map<String, Object>> configurationsList = new ArrayList<Map<String, Object>>();
                    try {
                        // The reply must be a JSON array of objects. "[]" gives an empty list
                        // through the success callback, not the failure callback.
                        JSONArray configurationsJsonArray = new JSONArray(responseData);
                        // If any element is not an object, getJSONObject throws and the whole
                        // request fails. A partial list is never delivered.
                        for (int idx = 0; idx < configurationsJsonArray.length(); idx++) {
                            Map<String, Object> configurationsMapEntry = MapToJSON.mapFromJSONObject(
                                    configurationsJsonArray.getJSONObject(idx));
                            configurationsList.add(configurationsMapEntry);
                        }

                        m_listener.gotDeviceConfigurationsList(configurationsList);
                    } catch (JSONException ex) {
                        m_logger.errorLog(LOG_TAG, "JSONException during DeviceConfigurationList download", ex);
                        m_listener.deviceConfigurationsListRequestFailed();
                    }
                }
            }
        });
    }

    @Override
    public void requestBrandDevicesConfiguration(final String brand, final String language, final String country) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Country comes before language in the path, unlike the parameter order. With
                // brand "b", language "nl" and country "NL" this gives
                // "<address>/content/b/NL/nl/brandDevice".
                String devicesConfigurationURL = String.format("%s%s/%s/%s/%s%s", m_contentServerAddress,
                        ENDPOINT_PACKAGES_LIST, brand, country, language, ENDPOINT_BRAND_DEVICES_CONFIGURATION);

                String responseData = requestData(devicesConfigurationURL);

                if (responseData == null) {
                    m_listener.brandDevicesConfigurationRequestFailed();
                } else {
                    m_listener.gotBrandDevicesConfiguration(responseData);
                }
            }
        });
    }

    @Override
    public void requestPackagesList(final String brand, final String language, final String country) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Same path as the brand devices request without the last segment, e.g.
                // "<address>/content/b/NL/nl".
                String channel = String.format("%s%s/%s/%s/%s", m_contentServerAddress, ENDPOINT_PACKAGES_LIST,
                        brand, country, language);

                String responseData = requestData(channel);

                if (responseData == null) {
                    m_listener.packagesListRequestFailed();
                } else {
                    ArrayList<Map<String, Object>> packagesList = new ArrayList<Map<String, Object>>();
                    try {
                        JSONArray packagesJsonArray = new JSONArray(responseData);
                        for (int idx = 0; idx < packagesJsonArray.length(); idx++) {
                            Map<String, Object> packageMapEntry = MapToJSON
                                    .mapFromJSONObject(packagesJsonArray.getJSONObject(idx));
                            packagesList.add(packageMapEntry);
                        }

                        // The language and country are passed back unchanged along with the parsed
                        // list.
                        m_listener.gotPackagesList(packagesList, language, country);
                    } catch (JSONException ex) {
                        m_logger.errorLog(LOG_TAG, "JSONException during PackagesList download", ex);
                        m_listener.packagesListRequestFailed();
                    }
                }
            }
        });
    }

    @Override
    public void requestLanguagesList() {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // No query parameters, e.g. "<address>/language/languages".
                String channel = String.format("%s%s", m_contentServerAddress, ENDPOINT_LANGUAGES_LIST);

                String responseData = requestData(channel);

                if (responseData == null) {
                    m_listener.languagesListRequestFailed();
                } else {
                    ArrayList<Map<String, Object>> listOfLanguages = new ArrayList<Map<String, Object>>();

                    try {
                        JSONArray languagesJSONArray = new JSONArray(responseData);
                        for (int idx = 0; idx < languagesJSONArray.length(); idx++) {
                            Map<String, Object> map = MapToJSON.mapFromJSONObject(languagesJSONArray
                                    .getJSONObject(idx));
                            listOfLanguages.add(map);
                        }

                        m_listener.gotLanguagesList(listOfLanguages);
                    } catch (JSONException ex) {
                        m_logger.errorLog(LOG_TAG, "JSONException during LanguagesList download", ex);
                        m_listener.languagesListRequestFailed();
                    }
                }
            }
        });
    }

    @Override
    public void requestOBDConfiguration(final boolean fieldTest) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // e.g. "<address>/config/obd/configuration?fieldtest=false".
                String channel = String.format("%s%s?fieldtest=%s", m_contentServerAddress, ENDPOINT_OBD_CONFIGURATION,
                        fieldTest);

                // Read as raw bytes with no charset decoding, so the listener gets the body
                // exactly as sent.
                byte[] responseData = requestBinaryData(channel);

                if (responseData == null) {
                    m_listener.obdConfigurationRequestFailed();
                } else {
                    m_listener.gotOBDConfiguration(responseData);
                }
            }
        });
    }

    @Override
    public void requestOBDLanguagesList() {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Same flow as requestLanguagesList, with a different endpoint and its own
                // callbacks.
                String channel = String.format("%s%s", m_contentServerAddress, ENDPOINT_OBD_LANGUAGES_LIST);

                String responseData = requestData(channel);

                if (responseData == null) {
                    m_listener.obdLanguagesListRequestFailed();
                } else {
                    ArrayList<Map<String, Object>> listOfLanguages = new ArrayList<Map<String, Object>>();

                    try {
                        JSONArray languagesJSONArray = new JSONArray(responseData);
                        for (int idx = 0; idx < languagesJSONArray.length(); idx++) {
                            Map<String, Object> map = MapToJSON.mapFromJSONObject(languagesJSONArray
                                    .getJSONObject(idx));
                            listOfLanguages.add(map);
                        }

                        m_listener.gotOBDLanguagesList(listOfLanguages);
                    } catch (JSONException ex) {
                        m_logger.errorLog(LOG_TAG, "JSONException during OBDLanguagesList download", ex);
                        m_listener.obdLanguagesListRequestFailed();
                    }
                }
            }
        });
    }

    @Override
    public void putInterests(final String token, final String language, final String country, final String brand,
            final List<String> interests) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds a body with the keys language, country, brand and interests. The last
                    // is a JSON array of the given strings.
                    JSONObject postJson = new JSONObject();
                    postJson.put("language", language);
                    postJson.put("country", country);
                    postJson.put("brand", brand);
                    JSONArray interestsJson = new JSONArray(interests);
                    postJson.put("interests", interestsJson);

                    // The token is the last path segment, e.g. "<address>/clients/<token>".
                    String interestURL = String.format("%s%s/%s", m_contentServerAddress, ENDPOINT_PUT_INTERESTS, token);
                    HttpsURLConnection urlConnection = createHttpsConnection(interestURL);
                    // Output must be enabled before getOutputStream is called, or the body cannot
                    // be written.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("PUT");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    try {
                        out.write(postJson.toString());
                        out.flush();
                    } catch (IOException e) {
                        urlConnection.disconnect();
                        throw e;
                    } finally {
                        out.close();
                    }

                    // Check response of the request
                    int statusCode = urlConnection.getResponseCode();
                    // getResponseCode on the line above completes the exchange. Any status other
                    // than 204, 200 included, is only logged. No listener callback is made for
                    // this upload either way.
                    switch (statusCode) {
                        case SC_NO_CONTENT:
                             // We've got the desired result, nothing to do here.
                            break;
                        default:
                            m_logger.errorLog(LOG_TAG, "Bad status code from server during Content package interest upload");
                            break;
                    }
                } catch (JSONException e) {
                    m_logger.errorLog(LOG_TAG, "JSONException during Content package interest upload");
                } catch (IOException e) {
                    // Also covers a missing SSL context, since createHttpsConnection reports that
                    // as an IOException.
                    m_logger.errorLog(LOG_TAG, "IOException during Content package interest upload");
                }
            }
        });
    }

    /**
     * Only one listener is kept. A new call replaces the previous one.
     */
    public void setListener(ContentServerConnectionListener listener) {
        m_listener = listener;
    }

    /**
     * Clears the listener only if it is the same instance, so removing an old listener leaves a
     * newer one in place.
     */
    public void removeListener(ContentServerConnectionListener listener) {
        if (m_listener == listener) {
            m_listener = null;
        }
    }

    /**
     * Fetches a URL as text. It returns the body on status 200 and null on anything else, after
     * logging why.
     */
    private String requestData(String remoteFileLocation) {
        try {
            // A null address makes the URL "null/...", which has no protocol and ends in the
            // MalformedURLException branch.
            HttpsURLConnection urlConnection = createHttpsConnection(remoteFileLocation);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            switch (responseCode) {
                // Only 200 counts. A 204 or any other 2xx status falls to the default branch, so
                // the request fails.
                case HttpsURLConnection.HTTP_OK:
                    InputStream input = urlConnection.getInputStream();
                    // finally closes the stream even when reading throws. That IOException is then
                    // caught below and turns into null.
                    try {
                        String response = readResponse(input);
                        return response;
                    } finally {
                        input.close();
                    }
                default:
                    m_logger.errorLog(LOG_TAG, "Bad status code: " + responseCode + " from server during download of: "
                            + remoteFileLocation);
                    break;
            }
        } catch (MalformedURLException e) {
            m_logger.errorLog(LOG_TAG, "MalformedURLException during download", e);
        } catch (IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException during download", e);
        }

        return null;
    }

    /**
     * Same flow as requestData, but it keeps the body as a byte array for binary content.
     */
    private byte[] requestBinaryData(String remoteFileLocation) {
        try {
            HttpsURLConnection urlConnection = createHttpsConnection(remoteFileLocation);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            switch (responseCode) {
                case HttpsURLConnection.HTTP_OK:
                    InputStream input = urlConnection.getInputStream();
                    try {
                        byte[] result = readBinaryResponse(input);
                        return result;
                    } finally {
                        input.close();
                    }
                default:
                    m_logger.errorLog(LOG_TAG, "Bad status code: " + responseCode + " from server during download of: "
                            + remoteFileLocation);
                    break;
            }
        } catch (MalformedURLException e) {
            m_logger.errorLog(LOG_TAG, "MalformedURLException during download", e);
        } catch (IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException during download", e);
        }

        return null;
    }

    /**
     * Reads the data from the opened inputstream.
     *
     * @param inputStream The stream from where the data should be read.
     * @return The data read from the inputstream.
     * @throws IOException
     */
    private byte[] readBinaryResponse(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Reads in chunks of up to 1024 bytes. A 2500-byte body takes at least three reads, e.g.
        // 1024, 1024 and 452, until read returns -1.
        byte[] buffer = new byte[1024];

        int bytesRead = 0;
        // Only the bytesRead count from each read is copied, because a short read leaves stale
        // bytes at the end of the buffer.
        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();

        return outputStream.toByteArray();
    }

    /**
     * Reads the servers reply from the opened inputstream.
     *
     * @param inputStream The stream from where the data should be read.
     * @return The response read from the inputstream.
     * @throws IOException
     */
    private String readResponse(InputStream inputStream) throws IOException {
        // Decodes with the platform default charset.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        StringBuilder responseStringBuilder = new StringBuilder();
        BufferedReader responseReader = new BufferedReader(inputStreamReader);
        String line = responseReader.readLine();
        // readLine drops line terminators, so "[1,\n2]" becomes "[1,2]". The JSON callers still
        // parse that, because whitespace between JSON tokens carries no meaning.
        while (line != null) {
            responseStringBuilder.append(line);
            line = responseReader.readLine();
        }

        return responseStringBuilder.toString();
    }

    /**
     * Opens, but does not connect, a connection that uses the environment's SSL context. Callers
     * set the method, then connect or write.
     */
    private HttpsURLConnection createHttpsConnection(String urlString) throws IOException {
        URL url = new URL(urlString);

        // The address must use the https scheme. An http URL gives a connection that cannot be
        // cast here.
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        // openConnection does not contact the server, so throwing here sends nothing. The
        // IOException makes callers report a normal failure.
        if (m_sslContext == null) {
            throw new IOException("SSL context not initialized");
        }
        // Applies only to this connection. Other connections keep the default socket factory.
        urlConnection.setSSLSocketFactory(m_sslContext.getSocketFactory());

        return urlConnection;
    }
}
