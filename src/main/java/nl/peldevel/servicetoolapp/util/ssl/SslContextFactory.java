/*
 * Builds a TLS SSLContext with a client identity from app assets. createSslContext loads the
 * client certificate and key from a PKCS12 file under Keys/ named by the environment. It takes its
 * trust anchors from the certificates in Keys/cacertificate.crt. The resulting context therefore
 * presents that client identity and accepts only servers whose chain leads to those certificates.
 */
package nl.peldevel.servicetoolapp.util.ssl;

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
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import nl.peldevel.servicetoolapp.access.events.ServiceSettings;

public class SslContextFactory {
    public static KeyStore loadClientKeyStore(Context context, ServiceSettings.Environment environment)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        InputStream assets = context.getAssets().open(String.format("Keys/%s", environment.getCertificateName()));
        try {
            // The same password unlocks the store here and its private key in createSslContext;
            // the finally block closes the asset stream even when loading fails.
            p12.load(assets, "keystore-password-placeholder".toCharArray());
        } finally {
            assets.close();
        }
        return p12;
    }

    public static SSLContext createSslContext(Context context, ServiceSettings.Environment environment)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        KeyStore p12 = loadClientKeyStore(context, environment);
        keyManagerFactory.init(p12, "keystore-password-placeholder".toCharArray());
        KeyManager clientKeyManagers[] = keyManagerFactory.getKeyManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        KeyStore trustedCerts = loadCaCertificates(context);
        // Initialising with this store makes its certificate entries the only trust anchors, in
        // place of the platform defaults.
        trustManagerFactory.init(trustedCerts);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // A null SecureRandom lets the provider use its default source.
        sslContext.init(clientKeyManagers, trustManagers, null);

        return sslContext;
    }

    public static KeyStore loadCaCertificates(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // load(null) creates an empty in-memory store, which must happen before certificate
        // entries can be added.
        p12.load(null);
        InputStream caInput = context.getAssets().open(String.format("Keys/%s", "cacertificate.crt"));
        BufferedInputStream bis = new BufferedInputStream(caInput);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // The file may hold several certificates one after another; each generateCertificate
            // call consumes one, and the loop stops when no bytes remain. The alias suffix is the
            // count of bytes still unread, which shrinks after every certificate, so each entry
            // gets its own alias.
            while (bis.available() > 0) {
                Certificate cert = cf.generateCertificate(bis);
                p12.setCertificateEntry("fiddler" + bis.available(), cert);
            }
        } finally {
            bis.close();
        }
        return p12;
    }
}
