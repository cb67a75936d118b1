package nl.peldevel.stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the maker's content server (which can't be had): a small HTTPS server on loopback
 * that serves the content files of {@code stubs/content/www} under the request paths the app's
 * ContentServerConnection and HttpsContentDownloader use (see stubs/content/README.md).
 *
 * A request path P is answered with the file {@code www/P}, or {@code www/P/index} when P is a
 * folder; a folder {@code www/P.zip.d} is served as a zip of its files, built at start. The query
 * (fieldtest=...) is ignored. Anything else gets 404. TLS as the app's legacy environment expects:
 * server identity {@code stubs/content/keys/server.p12}, client certificates required and trusted
 * when issued by the CA in {@code src/main/assets/Keys/cacertificate.crt}.
 *
 * {@link #put}/{@link #remove} change what is served while running (tests publish a newer
 * package, a broken zip or take a file away).
 */
public class ContentServer {

    private static final char[] PASSWORD = "keystore-password-placeholder".toCharArray();

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final File root;
    private HttpsServer server;

    public ContentServer(File root) {
        this.root = root;
    }

    /** Project root found from the working directory (Maven runs in the project folder). */
    public static ContentServer fromProject() {
        return new ContentServer(new File(System.getProperty("contentserver.root", "stubs/content")));
    }

    public ContentServer start() throws Exception {
        load(new File(root, "www"), "");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final SSLContext ssl = sslContext();
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The value for the environment setting: https://127.0.0.1:port, no trailing slash. */
    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    public void remove(String path) {
        files.remove(path);
    }

    public byte[] get(String path) {
        return files.get(path);
    }

    /** Paths (without query) asked for so far, in order. */
    public List<String> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = "GET".equals(exchange.getRequestMethod()) ? files.get(path) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private void load(File dir, String path) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory() && name.endsWith(".zip.d")) {
                files.put(path + "/" + name.substring(0, name.length() - ".zip.d".length()), zip(child));
            } else if (child.isDirectory()) {
                load(child, path + "/" + name);
            } else if (name.equals("index")) {
                files.put(path, Files.readAllBytes(child.toPath()));
            } else {
                files.put(path + "/" + name, Files.readAllBytes(child.toPath()));
            }
        }
    }

    /** Zip of the folder's files, entries at the root in name order. */
    public static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] entries = folder.listFiles();
            Arrays.sort(entries);
            for (File entry : entries) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(Files.readAllBytes(entry.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private SSLContext sslContext() throws Exception {
        KeyStore identity = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(root, "keys/server.p12"))) {
            identity.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, PASSWORD);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        File ca = new File(root, "../../src/main/assets/Keys/cacertificate.crt");
        try (InputStream in = new FileInputStream(ca)) {
            int n = 0;
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                trusted.setCertificateEntry("ca" + n++, certificate);
            }
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Starts the server and keeps it running: prints the URL to put in the environment setting. */
    public static void main(String[] args) throws Exception {
        ContentServer server = fromProject().start();
        System.out.println(server.getUrl());
        Thread.currentThread().join();
    }
}
