/*
 * Fetches configuration, content, language and device data over HTTPS and passes each result to a
 * ViewDataListener. Each public ViewContract method builds a URL from the current environment and
 * queues a task on one background thread. The task downloads bytes or text through either the
 * subscription-header path or the SSL-context path, may parse a JSON array into maps, and then
 * calls a success or failure callback. showState must run before any request so that environment
 * (and, where used, sslContext) is set, and setListener must run before any request because every
 * task calls the listener.
 */
package nl.peldevel.servicetoolapp.content.network;

import timber.log.Timber;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.util.json.JsonObjectConverter;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;
import nl.peldevel.servicetoolapp.util.preferences.PreferencesStorage;
import nl.peldevel.servicetoolapp.util.ssl.SslContextFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class ContentServerConnection implements ViewContract {

    /**
     * With a single worker thread, queued requests run one at a time in submission order, and
     * every listener callback arrives on this thread rather than the caller's.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private final Context context;
    private final PreferencesStorage preferences;
    private final AppLogger logger;
    /**
     * Null until setListener is called; every queued task dereferences it.
     */
    private ViewDataListener listener;
    /**
     * Read only on the unauthenticated path. showState rebuilds it for environments whose
     * isSitecore is false and leaves it untouched otherwise.
     */
    private SSLContext sslContext;
    /**
     * Each task reads this when it runs, not when it is queued, so a showState call made in
     * between changes which server the task contacts.
     */
    private ServiceSettings.Environment environment;

    public ContentServerConnection(Context context, PreferencesStorage preferences, AppLogger logger) {

        this.context = context;
        this.preferences = preferences;
        this.preferences.openPreferences("preferences.connection");
        this.logger = logger;
    }

    // Sitecore servers are accessed with a subscription key header, others with the configured SSL context.
    private HttpsURLConnection openConnection(String url, boolean authorizedUrl) throws IOException {
        // A malformed URL raises MalformedURLException, a subclass of IOException, so callers
        // catch it before their general IOException handler.
        URL urlPath = new URL(url);

        // The URL must use the https scheme, because the cast only succeeds for an HTTPS
        // connection.
        HttpsURLConnection connection = (HttpsURLConnection) urlPath.openConnection();
        if(authorizedUrl) {
            // The header value is taken from the environment's certificate name, and no socket
            // factory is set, so the connection keeps the default HTTPS socket factory.
            connection.setRequestProperty("Ocp-Apim-Subscription-Key", environment.getCertificateName());
        } else {
            // This is null when showState never built a context or creation failed; raising
            // IOException lets the caller log the problem and return null.
            if (sslContext == null) {
                throw new IOException("SSL context not available");
            }
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        return connection;
    }

    /**
     * Reads until end of stream in chunks of up to 1 KB, so a 2500-byte body may arrive as 1024 +
     * 1024 + 452. The stream is not closed here; the caller's finally block closes it.
     */
    private byte[] readBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        final int bufferSize = 1024;
        byte[] data = new byte[bufferSize];
        int nRead;
        while ((nRead = stream.read(data, 0, bufferSize)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }

    /**
     * readLine strips line terminators and the lines are appended with no separator, so a body of
     * "a\nb\n" becomes "ab". Bytes are decoded with the platform default charset, an empty body
     * yields "", and the caller closes the stream.
     */
    private String readText(InputStream stream) throws IOException {
        InputStreamReader inputStream = new InputStreamReader(stream);
        StringBuilder stringBuilder = new StringBuilder();

        BufferedReader bufferedReader = new BufferedReader(inputStream);
        String content = bufferedReader.readLine();

        while (content != null) {
            stringBuilder.append(content);
            content = bufferedReader.readLine();
        }

        return stringBuilder.toString();
    }

    /**
     * The branch is picked per call from the current environment. A null result covers a bad
     * status, an I/O error and a malformed URL, each already logged.
     */
    private byte[] downloadBytes(String url) {
        return environment.isSitecore() ? downloadBytesAuthenticated(url) : downloadBytesUnauthenticated(url);
    }

    /**
     * Only status 200 counts as success; any other code, including other 2xx codes, is logged and
     * gives null.
     */
    private byte[] downloadBytesUnauthenticated(String url) {
        try {
            HttpsURLConnection connection = openConnection(url, false);
            connection.connect();
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                logger.logError("HttpsContentServerConnection", "Bad status code: " + connection.getResponseCode() + " from server during download of: " + url);
                connection.disconnect();
                return null;
            }

            InputStream inputStream = connection.getInputStream();
            byte[] data;
            // The finally block closes the stream and disconnects even when reading fails; the
            // exception then reaches the outer catch and null is returned.
            try {
                data = readBytes(inputStream);
            } finally {
                inputStream.close();
                connection.disconnect();
            }

            return data;
        } catch (MalformedURLException e) {
            logger.logErrorWithCause("HttpsContentServerConnection", "MalformedURLException during download", e);
            return null;
        } catch (IOException e) {
            logger.logErrorWithCause("HttpsContentServerConnection", "IOException during download", e);
            return null;
        }
    }

    /**
     * Follows the same steps as the unauthenticated download, but the connection carries the
     * subscription header instead of the custom socket factory.
     */
    private byte[] downloadBytesAuthenticated(String url) {
        try {
            HttpsURLConnection connection = openConnection(url, true);
            connection.connect();
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                logger.logError("HttpsContentServerConnection", "Bad status code: " + connection.getResponseCode() + " from server during download of: " + url);
                connection.disconnect();
                return null;
            }

            InputStream inputStream = connection.getInputStream();
            byte[] data;
            try {
                data = readBytes(inputStream);
            } finally {
                inputStream.close();
                connection.disconnect();
            }

            return data;
        } catch (MalformedURLException e) {
            logger.logErrorWithCause("HttpsContentServerConnection", "MalformedURLException during download", e);
            return null;
        } catch (IOException e) {
            logger.logErrorWithCause("HttpsContentServerConnection", "IOException during download", e);
            return null;
        }
    }

    /**
     * Logs the URL, then uses the same branch rule as downloadBytes; null means the failure was
     * already logged.
     */
    private String fetchText(String url) {
        Timber.i("Requesting content server data from:%s", url);
        return environment.isSitecore() ? fetchTextAuthenticated(url) : fetchTextUnauthenticated(url);
    }

    /**
     * Returns the whole body as one string with line breaks removed, or null on any non-200 status
     * or I/O failure.
     */
    private String fetchTextUnauthenticated(String url) {
        try {
            HttpsURLConnection connection = openConnection(url, false);
            connection.connect();
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                logger.logError("HttpsContentServerConnection", "Bad status code: " + connection.getResponseCode() + " from server during download of: " + url);
                connection.disconnect();
                return null;
            }

            InputStream inputStream = connection.getInputStream();
            String data;
            try {
                data = readText(inputStream);
            } finally {
                inputStream.close();
                connection.disconnect();
            }

            return data;
        } catch (MalformedURLException e) {
            logger.logErrorWithCause("HttpsContentServerConnection", "MalformedURLException during download", e);
            return null;
        } catch (IOException e) {
            logger.logErrorWithCause("HttpsContentServerConnection", "IOException during download", e);
            return null;
        }
    }

    /**
     * Text counterpart of downloadBytesAuthenticated, with the same status and cleanup rules.
     */
    private String fetchTextAuthenticated(String url) {
        try {
            HttpsURLConnection connection = openConnection(url, true);
            connection.connect();
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                logger.logError("HttpsContentServerConnection", "Bad status code: " + connection.getResponseCode() + " from server during download of: " + url);
                connection.disconnect();
                return null;
            }

            InputStream inputStream = connection.getInputStream();
            String data;
            try {
                data = readText(inputStream);
            } finally {
                inputStream.close();
                connection.disconnect();
            }

            return data;
        } catch (MalformedURLException e) {
            logger.logErrorWithCause("HttpsContentServerConnection", "MalformedURLException during download", e);
            return null;
        } catch (IOException e) {
            logger.logErrorWithCause("HttpsContentServerConnection", "IOException during download", e);
            return null;
        }
    }

    @Override
    public void showState(final ServiceSettings.Environment profile) {
        // The profile is stored before the SSL work so that later tasks use it even if context
        // creation fails.
        environment = profile;
        if (!environment.isSitecore()) {
            // Cleared before the rebuild so that a failed creation cannot leave the previous
            // environment's context in use.
            sslContext = null;
            try {
                // If creation throws, the error is only logged and sslContext stays null, so
                // requests fail. Only the unauthenticated connection path reads it.
                sslContext = SslContextFactory.createSslContext(context, profile);

            } catch (KeyStoreException e) {
                logger.logErrorWithCause("HttpsContentServerConnection", "KeyStoreException intializing ssl content", e);
            } catch (NoSuchAlgorithmException e) {
                logger.logErrorWithCause("HttpsContentServerConnection", "NoSuchAlgorithmException intializing ssl content", e);
            } catch (CertificateException e) {
                logger.logErrorWithCause("HttpsContentServerConnection", "CertificateException intializing ssl content", e);
            } catch (IOException e) {
                logger.logErrorWithCause("HttpsContentServerConnection", "IOException intializing ssl content", e);
            } catch (UnrecoverableKeyException e) {
                logger.logErrorWithCause("HttpsContentServerConnection", "IOException intializing ssl content", e);
            } catch (KeyManagementException e) {
                logger.logErrorWithCause("HttpsContentServerConnection", "KeyManagementException intializing ssl content", e);
            }
        }
    }

    @Override
    public void setEnabled(final boolean modified) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                // On the isSitecore path the modified flag is ignored: the two listed display
                // names always get fieldtest=true, and every other name gets no query string.
                if(environment.isSitecore()) {
                    url = !environment.getDisplayName().equals("Sitecore_PsTd") && !environment.getDisplayName().equals("Sitecore_AsTd")
                            ? String.format("%s%s", environment.getUrl(), "/config/obd/configuration")
                            : String.format("%s%s?fieldtest=%s", environment.getUrl(), "/config/obd/configuration", "true");
                } else {
                    url = String.format("%s%s?fieldtest=%s", environment.getUrl(), "/config/obd/configuration", modified);
                }

                // Raw bytes go to onBytesReceived; any download failure becomes onCleared.
                byte[] data = downloadBytes(url);
                if (data == null) {
                    listener.onCleared();
                } else {
                    listener.onBytesReceived(data);
                }
            }
        });
    }

    @Override
    public void showError(final String errors, final String items, final String state) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The path order is errors/state/items, which differs from the parameter order:
                // errors "a", items "b" and state "c" give ".../content/a/c/b". The values are
                // inserted without URL encoding.
                String data = fetchText(String.format("%s%s/%s/%s/%s", environment.getUrl(), "/content", errors, state, items));
                if (data == null) {
                    listener.onPause();
                    return;
                }

                // An empty array gives showItems an empty list. A non-object element makes
                // getJSONObject throw, so the whole list is dropped and onPause is called instead.
                List<Map<String, Object>> packagesMapList = new ArrayList<>();
                JSONArray packagesJsonArray;
                try {
                    packagesJsonArray = new JSONArray(data);
                    for (int i = 0; i < packagesJsonArray.length(); i++) {
                        packagesMapList.add(JsonObjectConverter.toMap(packagesJsonArray.getJSONObject(i)));
                    }
                    listener.showItems(packagesMapList, items, state);
                } catch (JSONException e) {
                    logger.logErrorWithCause("HttpsContentServerConnection", "JSONException during PackagesList download", e);
                    listener.onPause();
                }
            }
        });
    }

    @Override
    public void showWarning(final String item, final String errors, final String states) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The path is /content/{item}/{states}/{errors}/brandDevice, and the body goes to
                // onTitle as raw text without parsing.
                String data = fetchText(String.format("%s%s/%s/%s/%s%s", environment.getUrl(), "/content", item, states, errors, "/brandDevice"));
                if (data == null) {
                    listener.onIdle();
                    return;
                }
                listener.onTitle(data);
            }
        });
    }

    @Override
    public void hideDialog() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A failed download calls onClose, but a JSON parse failure calls onLoaded, so the
                // two failures reach different callbacks.
                String data = fetchText(String.format("%s%s", environment.getUrl(), "/config/obd/locale/locales"));
                if (data == null) {
                    listener.onClose();
                    return;
                }

                List<Map<String, Object>> obdListMapList = new ArrayList<>();
                JSONArray languagesJsonArray;
                try {
                    // The body must be a JSON array of objects, and each object is converted to a
                    // map in array order.
                    languagesJsonArray = new JSONArray(data);
                    for (int i = 0; i < languagesJsonArray.length(); i++) {
                        obdListMapList.add(JsonObjectConverter.toMap(languagesJsonArray.getJSONObject(i)));
                    }
                    listener.onListReady(obdListMapList);
                } catch (JSONException e) {
                    logger.logErrorWithCause("HttpsContentServerConnection", "JSONException during OBDLanguagesList download", e);
                    listener.onLoaded();
                }
            }
        });
    }

    @Override
    public void clearView() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Both a failed download and a parse failure end in onLoaded, so the listener
                // cannot tell them apart.
                String data = fetchText(String.format("%s%s", environment.getUrl(), "/language/languages"));
                if (data == null) {
                    listener.onLoaded();
                    return;
                }

                List<Map<String, Object>> languagesMapList = new ArrayList<>();
                JSONArray languagesJsonArray;
                try {
                    // An empty array still reaches onListChanged, with an empty list.
                    languagesJsonArray = new JSONArray(data);
                    for (int i = 0; i < languagesJsonArray.length(); i++) {
                        languagesMapList.add(JsonObjectConverter.toMap(languagesJsonArray.getJSONObject(i)));
                    }
                    listener.onListChanged(languagesMapList);
                } catch (JSONException e) {
                    logger.logErrorWithCause("HttpsContentServerConnection", "JSONException during LanguagesList download", e);
                    listener.onLoaded();
                }
            }
        });
    }

    @Override
    public void setLoading(final boolean modified) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                // Uses the same fieldtest rule as setEnabled, applied to the /config/device path.
                if(environment.isSitecore()) {
                    url = !environment.getDisplayName().equals("Sitecore_PsTd") && !environment.getDisplayName().equals("Sitecore_AsTd")
                            ? String.format("%s%s%s", environment.getUrl(), "/config", "/device")
                            : String.format("%s%s%s?fieldtest=%s", environment.getUrl(), "/config", "/device", "true");
                } else {
                    url = String.format("%s%s%s?fieldtest=%s", environment.getUrl(), "/config", "/device", modified);
                }

                // The device configuration is passed to onMessage as unparsed text; any failure
                // becomes onReset.
                String data = fetchText(url);
                if (data == null) {
                    listener.onReset();
                } else {
                    listener.onMessage(data);
                }
            }
        });
    }

    @Override
    public void setVisible(final boolean modified) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                if(environment.isSitecore()) {
                    // Uses the same fieldtest rule as setEnabled, applied to the bare /config
                    // path.
                    url = !environment.getDisplayName().equals("Sitecore_PsTd") && !environment.getDisplayName().equals("Sitecore_AsTd")
                            ? String.format("%s%s", environment.getUrl(), "/config")
                            : String.format("%s%s?fieldtest=%s", environment.getUrl(), "/config", "true");
                } else {
                    url = String.format("%s%s?fieldtest=%s", environment.getUrl(), "/config", modified);
                }

                String data = fetchText(url);
                // Both a failed download and a JSON parse failure end in onInit.
                if (data == null) {
                    listener.onInit();
                    return;
                }

                List<Map<String, Object>> deviceMapList = new ArrayList<>();
                JSONArray brandJsonArray;
                try {
                    // The result must be a JSON array of objects; any parse error discards the
                    // entire list.
                    brandJsonArray = new JSONArray(data);
                    for (int i = 0; i < brandJsonArray.length(); i++) {
                        deviceMapList.add(JsonObjectConverter.toMap(brandJsonArray.getJSONObject(i)));
                    }
                    listener.onItemsChanged(deviceMapList);
                } catch (JSONException e) {
                    logger.logErrorWithCause("HttpsContentServerConnection", "JSONException during DeviceConfigurationList download", e);
                    listener.onInit();
                }
            }
        });
    }

    /**
     * Replaces the callback target for all later task runs, including tasks already queued but not
     * yet started.
     */
    public void setListener(ViewDataListener listener) {
        this.listener = listener;
    }
}
