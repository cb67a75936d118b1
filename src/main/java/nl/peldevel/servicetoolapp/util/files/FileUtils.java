package nl.peldevel.servicetoolapp.util.files;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Helpers for copying and deleting files and directories.

public class FileUtils {

    /**
     * Overwrites dst if it exists. Both streams are closed even when a read or write fails, which
     * can leave dst partly written.
     */
    static public void copyFile(File src, File dst)  throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Copies src as a new subdirectory of dst with the same name. For example, src /a/logs and dst
     * /b give /b/logs. Both must already be directories.
     */
    static public void copyDirectory(File src, File dst) throws IOException {
        if (!src.isDirectory())
            throw new IOException("src is not a directory");
        if (!dst.isDirectory())
            throw new IOException("dst is not a directory");

        // Create copy of source dir and delete dst dir if it exists
        File dstSubdir = new File(dst, src.getName());
        // Removing the old copy first stops files that no longer exist in src from surviving.
        if (dstSubdir.exists()) {
            deleteRecursively(dstSubdir);
        }
        if (!dstSubdir.mkdir())
            throw new IOException("could not create " + dstSubdir);

        // Copy dir contents into the new subdirectory
        File[] files = src.listFiles();
        // listFiles returns null on an I/O error, and the new subdirectory is then left empty.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                copyDirectory(f, dstSubdir);
            }
            else if (f.isFile()) {
                File dstFile = new File(dstSubdir, f.getName());
                copyFile(f, dstFile);
            }
        }
    }

    /**
     * Children go first because File.delete cannot remove a directory that is not empty.
     */
    static public void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                deleteRecursively(c);
            }
        }
        f.delete();
    }

    /**
     * Closes the stream if there is one; a failure to close is ignored, as nothing more can be done.
     */
    static public void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
