package nl.peldevel.servicetoolapp.util.unzip;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.peldevel.servicetoolapp.util.storage.StorageAccess;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;

/**
 * Unpacks zip files, either into a directory below the external files dir or
 * entry by entry into the file store, and reports the outcome to the listener.
 */
public class UnzipperImpl implements Unzipper {

    /*
     * Members
     */

    private final StorageAccess fileStore;
    private final AppLogger logger;
    private final Context context;
    /**
     * Must be set through setListener before extract or extractFromFile, which call it without a
     * null check.
     */
    private UpdateListener listener;

    /*
     * Constructor / (de)initialization
     */

    public UnzipperImpl(StorageAccess fileStore, Context context, AppLogger logger) {
        this.fileStore = fileStore;
        this.logger = logger;
        this.context = context;
    }

    /*
     * Public interface
     */

    /**
     * Parse the contents of a zip and unzip it at the specified path
     */
    @Override
    public void extract(String key, String version, String name, String file, String folder) {
        /* Unzip the stored file below the external files dir. */

        File root = new ContextWrapper(context).getExternalFilesDir("");

        // The trailing slash matters because entry names and ".nomedia" are appended directly. For
        // example, root "/ext", folder "fw", key "k", version "2" and name "n" give
        // "/ext/fw/fw/k_2_n/".
        String localFileName = String.format("%s/%s/%s_%s_%s/",new File(root, folder).toString(), folder, key, version, name);

        // null means the zip could not be opened or read. An empty list still counts as unpacked.
        List<String> result = unzipToDirectory(fileStore.openPath(file), localFileName);
        if (result == null) {
            listener.onUnpackFailed(key, version, name, file);
        } else {
            listener.onUnpacked(key, version, name, file, localFileName);
        }
    }

    @Override
    public String extractFromStream(String key, InputStream file, String path) {
        // All entries are read into memory before any is written, so an unreadable zip writes
        // nothing.
        List<Pair<String, byte[]>> ressystem = readEntries(file);
        if (ressystem == null) {
            return null;
        }
        /* Write them to disk. */

        for(Pair<String, byte[]> element : ressystem) {
            // Entries are stored flat as "<path>_<entryName>". For example, path "lang" and entry
            // "nl.json" give "lang_nl.json".
            String fileName = String.format("%s_%s", path, element.first);
            // Stops at the first failed write. Entries written before it stay in the store.
            if (!fileStore.writeBytes(fileName, element.second)) {
                return null;
            }
        }

        return path;
    }

    @Override
    public void extractFromFile(String policy, String zipFile, String unzipPath) {

        InputStream in = fileStore.openInternalFile(zipFile);

        List<Pair<String, byte[]>> ressystem = readEntries(in);
        if (ressystem == null) {
            // Read failures and write failures are both reported as onVerifyFailed.
            listener.onVerifyFailed(policy, zipFile);
            return;
        }
        /* Write them to disk. */

        for(Pair<String, byte[]> element : ressystem) {
            String fileName = String.format("%s_%s", unzipPath, element.first);
            boolean writeResult = fileStore.writeBytes(fileName, element.second);
            if(!writeResult) {
                listener.onVerifyFailed(policy, zipFile);
                return;
            }
        }

        /* Inform interested parties about success. */
        listener.onVerified(policy, zipFile, unzipPath);
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }


    /*
     * Private methods
     */

    private List<Pair<String, byte[]>> readEntries(InputStream f) {
        if (f == null) {
            logger.logError("UnzipperImpl", "Temp file not found on unzip");
            return null;
        }

        /* Read every entry of the zip stream into memory, paired with its name. */
        List<Pair<String, byte[]>> result = new ArrayList<>();

        // Closing zipStream in the finally block also closes f.
        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(f));

        try {
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            int count;
            while (true) {
                /* Next entry on NULL gives us the end of the file stream. */

                entry = zipStream.getNextEntry();
                if (entry == null) {
                    break;
                }

                /* Skip entries whose name would lead outside the target location. */
                if (leavesParent(entry.getName())) {
                    // A skipped entry is left out of the result, and getNextEntry passes over its
                    // unread data.
                    continue;
                }

                /* Write entry data to a byte buffer. */

                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                // read returns -1 at the end of the current entry, not of the whole zip.
                while ((count = zipStream.read(buffer)) != -1)
                    buff.write(buffer, 0, count);

                /* Store all outputs. */

                String name = entry.getName();
                byte[] bytes = buff.toByteArray();

                result.add(new Pair(name, bytes));
            }
        } catch (IOException e) {
            logger.logErrorWithCause("UnzipperImpl", "IOException on unzip", e);
            return null;
        }
        finally {
            try {
                zipStream.close();
            } catch (IOException e) {
                logger.logErrorWithCause("UnzipperImpl", "IOException on unzip", e);
                // Returning from finally overrides the try's return, so a failed close yields null
                // even after every entry was read.
                return null;
            }
        }
        return result;
    }

    /**
     * True if any segment split on / or \ is exactly "..". For example, "a/../b" and "..\x" match,
     * but "a..b" does not.
     */
    private static boolean leavesParent(String name) {
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the written entry names, each prefixed with ".", or null on any IO failure. Files
     * written before the failure stay in place.
     */
    private List<String> unzipToDirectory(InputStream f, String extractPath) {
        if (f == null) {
            logger.logError("UnzipperImpl", "Temp file not found on unzip");
            return null;
        }

        /* Unzip every entry in the file stream and write the result to a file.
         * This keeps internal zipfile structure intact. */
        List<String> result = new ArrayList<>();

        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(f));

        try {
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            int count;
            while (true) {
                /* Next entry on NULL gives us the end of the file stream. */

                entry = zipStream.getNextEntry();
                if (entry == null) {
                    break;
                }

                /* Write entry data to a file below the extract path. */
                String fullName;
                String zipEntryName = entry.getName();

                // With extractPath ".../k_2_n/" and entry "img/a.png", the file becomes
                // ".../k_2_n/.img/a.png".
                fullName = String.format(".%s", zipEntryName);

                File entryFile = new File(extractPath + fullName);
                /* Skip entries that would end up outside the extract path. */
                if (!entryFile.getCanonicalPath().startsWith(new File(extractPath).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }
                File entryDir = entryFile.getParentFile();
                // An existing file is deleted before writing. Otherwise the parent directories are
                // created.
                if(entryFile.exists()) {
                    entryFile.delete();
                } else if (!entryDir.exists()) {
                    entryDir.mkdirs();
                }


                FileOutputStream fOut = new FileOutputStream(entryFile, false);
                try {
                    while ((count = zipStream.read(buffer)) != -1)
                        fOut.write(buffer, 0, count);
                } finally {
                    fOut.close();
                }

                result.add(fullName);
            }
            // Created only after every entry succeeded. It marks the directory for the Android
            // media scanner to skip, and an existing file is left as is.
            File nomediaFile = new File(extractPath+".nomedia");
            nomediaFile.createNewFile();
        } catch (IOException e) {
            logger.logErrorWithCause("UnzipperImpl", "IOException on unzip", e);
            return null;
        }
        finally {
            try {
                zipStream.close();
            } catch (IOException e) {
                logger.logErrorWithCause("UnzipperImpl", "IOException on unzip", e);
                return null;
            }
        }
        return result;
    }




}
