package nl.peldevel.servicetoolapp.util.download;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Base class for downloads over an https connection.
 */
public abstract class HttpsDownload {
    public abstract void download();

    /**
     * Only spaces are encoded, e.g. "a b" becomes "a%20b". The cast throws ClassCastException for
     * a non-https URL.
     */
    protected HttpsURLConnection createHttpsConnection(String remoteURL, SSLContext sslContext) throws IOException {
        //Spaces are encoded so the address forms a valid URL.
        String addressWithoutSpace = remoteURL.replace(" ", "%20");
        URL url = new URL(addressWithoutSpace);
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        return connection;
    }
}
