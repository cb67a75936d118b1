/*
 * Keeps one file per uid inside a "cache" subdirectory of the app's cache directory. Reads and
 * writes go through getCacheFile, which recreates that subdirectory on demand, so it may be
 * cleared at any time. Errors are logged and swallowed: reads then return an empty array and
 * writes are lost.
 */
package nl.peldevel.servicetoolapp.util.cache;

import android.content.Context;

import timber.log.Timber;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache implements CacheStore
{
    private Context context;
    private final String directoryName = "cache";

    @Override
    public void clearCache()
    {
        File f0 = new File(context.getCacheDir(), directoryName);
        // Removes the subdirectory itself as well as its files.
        deleteRecursive(f0);
    }

    private void deleteRecursive(File file)
    {
        if (file.isDirectory())
            for (File child : file.listFiles())
            {
                deleteRecursive(child);
            }
        file.delete();
    }

    public FileCache(Context context)
    {
        super();
        this.context = context;
    }

    @Override
    public byte[] readCache(String uid)
    {
        File file = getCacheFile(uid);
        if (file.exists())
        {
            // The buffer matches the file length, and readFully either fills it completely or
            // throws.
            byte[] fileBytes = new byte[(int) file.length()];
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
            {
                dis.readFully(fileBytes);
                return fileBytes;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Timber.i("Configuration cache for %s does not exist",uid);
        }
        // Reached when the file is missing or reading failed, matching the empty-array contract of
        // CacheStore.
        return new byte[]{};
    }

    private File getCacheFile(String uid)
    {
        File subdir = new File(context.getCacheDir(), directoryName);
        if(!subdir.exists())
        {
            // If this fails the File is still returned; reading then finds no file and writing
            // fails inside its own catch.
            if(!subdir.mkdir()) {
                Timber.e("Failed to create required directory!");
            }
        }
        return new File(subdir, uid);
    }

    @Override
    public void writeCache(String uid, byte[] value) {

        FileOutputStream fos;
        try
        {
            Timber.d("writeFileToCache(UID: %s, Length: %d", uid, value.length);

            File cacheFile = getCacheFile(uid);
            // Opening truncates any existing file, so a write replaces the previous content for
            // that uid.
            fos = new FileOutputStream(cacheFile);
            try
            {
                fos.write(value);
            }
            finally
            {
                fos.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
