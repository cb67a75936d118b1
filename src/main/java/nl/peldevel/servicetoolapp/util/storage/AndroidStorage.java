package nl.peldevel.servicetoolapp.util.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import static nl.peldevel.servicetoolapp.util.files.FileUtils.closeQuietly;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Backs StorageAccess with the Android Context: assets, app-private files, the cache directory and
 * plain paths. Most failures are logged and reported as null or false. Only the asset readers
 * throw IOException.
 */
public class AndroidStorage implements StorageAccess
{
    private final Context context;
    public AndroidStorage(Context context)
    {
        this.context = context;
    }

    /**
     * Reads the stream into memory in 1 KB chunks. A null stream gives null, so the results of
     * openInternalFile and openPath can be passed straight in.
     */
    private byte[] readStream(InputStream inputStream)
    {
        if (inputStream == null)
        {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int i;
        try
        {
            byte[] buffer = new byte[1024];

            // read returns -1 at the end of the stream, and only the first i bytes of the buffer
            // are valid.
            while ((i = inputStream.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, i);
            }
        }
        catch (IOException exception)
        {
            Log.e("AssetProvider", "IOException whilst reading asset from file", exception);
            return null;
        }
        finally
        {
            closeQuietly(inputStream);
        }

        return baos.toByteArray();
    }

    /**
     * Reads an internal file of the application
     *
     * @param filename The name of the file to read
     * @return The file contentns
     */
    @Override
    public byte[] readBytes(String filename)
    {
        return readStream(openInternalFile(filename));
    }

    /**
     * Writes the given content to an internal file of the application
     *
     * @param filename Where to store the file
     * @param content  The file content
     * @return The success of the operation
     */
    @Override
    public boolean writeBytes(String filename, byte[] content)
    {
        FileOutputStream outputStream = null;
        try
        {
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(content);
            outputStream.close();
            return true;
        }
        catch (FileNotFoundException ex)
        {
            Log.e("AssetProvider", "FileNotFoundException whilst writing asset to file", ex);
            return false;
        }
        catch (IOException ex)
        {
            Log.e("AssetProvider", "IOException whilst writing asset to file", ex);
            return false;
        }
        finally
        {
            closeQuietly(outputStream);
        }
    }

    /**
     * Gets the content of an asset with given filename as a string
     *
     * @param filename The filename of the asset
     * @return The content as a string
     */
    @Override
    public String readText(String filename) throws IOException
    {
        InputStream inputStream = openAsset(filename);
        StringBuilder builder = new StringBuilder();
        String line;

        try
        {
            // This uses the platform default charset. readLine drops line terminators, so the
            // lines are joined with no separator between them.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
            }

            reader.close();
        }
        catch (IOException ex)
        {
            // Rethrown so the caller sees the failure, unlike the other methods, which only log
            // it.
            throw ex;
        }
        finally
        {
            closeQuietly(inputStream);
        }

        return builder.toString();
    }

    /**
     * Creates a stream of an internal file with the given filename
     *
     * @param filename The filename of internal data
     * @return The InputStream containing the content, or null if the file does not exist
     */
    @Override
    public InputStream openInternalFile(String filename)
    {
        try
        {
            return context.openFileInput(filename);
        }
        catch (FileNotFoundException ex)
        {
            Log.e("AssetProvider", "File not found: " + filename);
            return null;
        }
    }

    /**
     * Creates a stream of an asset with the given filename
     *
     * @param filename The filename of the asset
     * @return The InputStream containing the content
     * @throws IOException
     */
    @Override
    public InputStream openAsset(String filename) throws IOException
    {
        return context.getAssets().open(filename);
    }

    /**
     * Creates a stream of the file at the given path
     *
     * @param path The path to the file
     * @return The InputStream containing the content, or null if the file does not exist
     */
    @Override
    public InputStream openPath(String path)
    {
        try
        {
            return new FileInputStream(new File(path));
        }
        catch (FileNotFoundException ex)
        {
            Log.w("AssetProvider", "File not found: " + path);
            return null;
        }
    }

    /**
     * Reads the file at the given path
     *
     * @param path The path to the file
     * @return The file contentns
     */
    @Override
    public byte[] readPath(String path)
    {
        return readStream(openPath(path));
    }

    @Override
    public List<File> listCacheFiles(String dirName)
    {
        ContextWrapper context = new ContextWrapper(this.context);
        File cacheDir = new File(context.getCacheDir(), dirName);
        // A missing directory gives null, not an empty list, so callers must check for null.
        if (!cacheDir.exists())
        {
            return null;
        }

        File[] files = cacheDir.listFiles();
        if (files == null)
        {
            return null;
        }

        // Arrays.asList is fixed-size, so adding to or removing from the result throws
        // UnsupportedOperationException.
        return Arrays.asList(files);
    }

    @Override
    public List<String> listAssets(String dirName)
    {
        try
        {
            // A listing failure gives an empty list here, unlike listCacheFiles, which gives null.
            return Arrays.asList(context.getAssets().list(dirName));
        }
        catch (IOException ex)
        {
            Log.e("AssetProvider", "IOException whilst listing assets in dir", ex);
            return new ArrayList<>();
        }
    }

    @Override
    public boolean writeText(String filename, String contents)
    {
        FileOutputStream outputStream = null;
        try
        {
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset.
            outputStream.write(contents.getBytes());
            outputStream.close();
            return true;
        }
        catch (FileNotFoundException ex)
        {
            Log.e("AssetProvider", "FileNotFoundException whilst writing asset to file", ex);
            return false;
        }
        catch (IOException ex)
        {
            Log.e("AssetProvider", "IOException whilst writing asset to file", ex);
            return false;
        }
        finally
        {
            closeQuietly(outputStream);
        }
    }

    @Override
    public boolean deleteRecursive( String folderName )
    {
        if (folderName == null)
        {
            Log.e("AssetProvider", "File to delete is null");
            return false;
        }

        File file = new File( folderName );

        // Children go first because File.delete fails on a directory that is not empty. The first
        // failure stops the walk and leaves the remaining entries in place.
        if( file.isDirectory() )
        {
            String[] children = file.list();

            if (children != null)
            {
                for (String aChildren : children)
                {
                    if (!deleteRecursive(folderName + "/" + aChildren))
                    {
                        return false;
                    }
                }
            }
        }

        // Deletes a plain file or the now-empty directory. Returns false if the path does not
        // exist.
        return file.delete();
    }

    @Override
    public boolean deleteFile(String filename)
    {
        try
        {
            // A NullPointerException is reported as false, like any other failed delete.
            return context.deleteFile(filename);
        }
        catch (NullPointerException error)
        {
            return false;
        }
    }
}
