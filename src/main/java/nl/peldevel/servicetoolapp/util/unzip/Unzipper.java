/*
 * Contract for unpacking a zip archive from a stored file path, an open input stream or an
 * internal file, each tied to an id.
 */
package nl.peldevel.servicetoolapp.util.unzip;

import java.io.InputStream;

public interface Unzipper {

    void extract(String id, String version, String name, String file, String folder);

    String extractFromStream(String id, InputStream stream, String folder);

    void extractFromFile(String id, String file, String folder);
}
