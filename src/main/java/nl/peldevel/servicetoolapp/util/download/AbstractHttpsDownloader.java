/*
 * Builds HTTPS connections for the two kinds of server the downloaders talk to. Sitecore requests
 * carry a subscription key header, and legacy requests use a socket factory taken from a client
 * SSL context. Both methods only create the connection object; the callers send the request when
 * they ask for the response code.
 */
package nl.peldevel.servicetoolapp.util.download;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import timber.log.Timber;

/**
 * Provides some http download functionality.
 */
public abstract class AbstractHttpsDownloader {

    protected HttpsURLConnection openSitecoreConnection(String urlString, String subscriptionKey) throws IOException {
        // Only spaces are percent-encoded; every other character passes into the URL as given.
        String encodedUrl = urlString.replace(" ", "%20");
        URL url = new URL(encodedUrl);
        Timber.i("Requesting sitecore content server data from:%s", url);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestProperty("Ocp-Apim-Subscription-Key", subscriptionKey);
        return urlConnection;
    }

    protected HttpsURLConnection openLegacyConnection(String urlString, SSLContext ctx) throws IOException {
        String encodedUrl = urlString.replace(" ", "%20");
        URL url = new URL(encodedUrl);
        Timber.i("Requesting legacy content server data from:%s", url);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        // openConnection does not contact the server, so throwing here sends no request.
        if (ctx == null) {
            throw new IOException("SSL context not available");
        }
        urlConnection.setSSLSocketFactory(ctx.getSocketFactory());
        return urlConnection;
    }
}
