/*
 * Zips a folder holding a file and a subfolder with a password into out/report.log. It opens the
 * archive with zip4j and the same password, and checks that it is encrypted and that extraction
 * restores both files at their relative paths.
 */
package nl.peldevel.servicetoolapp.util.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.lingala.zip4j.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void passwordZipRoundTrips() throws Exception {
        File source = folder.newFolder("work");
        Files.write(new File(source, "session_info.txt").toPath(), "User level: USER\n".getBytes(StandardCharsets.UTF_8));
        File logs = new File(source, "logs");
        assertTrue(logs.mkdir());
        Files.write(new File(logs, "debug.log").toPath(), "line\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(folder.getRoot(), "out");

        // Arguments are the output folder, archive name, source folder and password; the archive
        // name needs no .zip suffix.
        ZipUtil.zip(out.getAbsolutePath(), "report.log", source.getAbsolutePath(), "secret");

        try (ZipFile zip = new ZipFile(new File(out, "report.log"), "secret".toCharArray())) {
            assertTrue(zip.isEncrypted());
            File extracted = folder.newFolder("extracted");
            zip.extractAll(extracted.getAbsolutePath());
            assertEquals("User level: USER\n", new String(Files.readAllBytes(new File(extracted, "session_info.txt").toPath()), StandardCharsets.UTF_8));
            // The subfolder path is kept inside the archive, so the log comes back under logs/.
            assertEquals("line\n", new String(Files.readAllBytes(new File(extracted, "logs/debug.log").toPath()), StandardCharsets.UTF_8));
        }
    }
}
