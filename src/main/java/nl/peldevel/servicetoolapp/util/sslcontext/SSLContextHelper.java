/*
 * Builds a TLS SSLContext that presents a client key and trusts a bundled set of certificates.
 * createSslContext loads the key from a PKCS12 asset chosen by the environment through
 * createKeyStore, and the certificates from an asset file through createTrustStore. It then feeds
 * both stores to X509 key and trust manager factories. Any failure to open, parse or unlock an
 * asset surfaces as one of the declared checked exceptions.
 */
package nl.peldevel.servicetoolapp.util.sslcontext;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;

public class SSLContextHelper {
    public static SSLContext createSslContext(Context context, UserLevelController.Environment environment) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, KeyManagementException, IOException, CertificateException {
        String pw = "<keystore-password>";

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        // This key-entry password must match the one createKeyStore uses to open the file, or init
        // throws UnrecoverableKeyException.
        keyManagerFactory.init(createKeyStore(context, environment), pw.toCharArray());
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        trustManagerFactory.init(createTrustStore(context));

        // A null random source lets the platform use its default SecureRandom.
        sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);

        return sslContext;
    }

    public static KeyStore createKeyStore(Context context, UserLevelController.Environment environment) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        String pw = "<keystore-password>";

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The asset path is "Keys/" followed by the environment's client identity;
        // try-with-resources closes the stream after loading.
        try (InputStream keyInput = context.getAssets().open(String.format("Keys/%s", environment.getClientIdentity()))) {
            keyStore.load(keyInput, pw.toCharArray());
        }
        return keyStore;
    }

    public static KeyStore createTrustStore(Context context) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store; without this step, setCertificateEntry would
        // throw KeyStoreException because the store is uninitialized.
        trustStore.load(null);

        InputStream cert = context.getAssets().open(String.format("Keys/%s", "cacertificate.crt"));
        // Closing the buffered wrapper also closes the underlying asset stream.
        try (BufferedInputStream certificateInputStream = new BufferedInputStream(cert)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The file may hold several concatenated certificates; each pass parses one until
            // available reports no bytes left.
            while (certificateInputStream.available() > 0) {
                Certificate certificate = certificateFactory.generateCertificate(certificateInputStream);
                // The alias is a fixed prefix plus the byte count still available after this
                // certificate, so the last certificate in the file ends in 0.
                trustStore.setCertificateEntry("fiddler" + certificateInputStream.available(), certificate);
            }
        }

        return trustStore;
    }
}
