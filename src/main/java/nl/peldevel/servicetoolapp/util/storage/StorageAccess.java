package nl.peldevel.servicetoolapp.util.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Interface for access to the application's assets, internal files and cache directory.
 */
public interface StorageAccess
{
    /**
     * Gets the content of an asset with given filename as a string
     * @param filename  The filename of the asset
     * @return          The content as a string
     */
    String readText(String filename)
        throws IOException;

    /**
     * Creates a stream of an asset with the given filename
     * @param filename  The filename of the asset
     * @return          The InputStream containing the content
     * @throws IOException
     */
    InputStream openAsset(String filename)
        throws IOException;

    /**
     * Creates a stream of a data internally stored for the application.
     * @param filename  The identifier for the data
     * @return          The InputStream containing the content, or null if the file does not exist
     */
    InputStream openInternalFile(String filename);

    /**
     * Writes the given text to an internal file of the application
     * @param filename  The file name where to save the information
     * @param contents  The contents to write
     * @return          The success of the operation
     */
    boolean writeText(String filename, String contents);

    /**
     * Deletes a file or a folder with all its contents.
     * @param folderName        The fully qualified path of the folder to delete
     * @return                  The success of the operation
     */
    boolean deleteRecursive( String folderName );

    /**
     * Deletes an internal file of the application.
     * @param filename          The name of the file
     * @return                  The success of the operation
     */
    boolean deleteFile(String filename);

    /**
     * Reads an internal file of the application
     * @param filename  The name of the file to read
     * @return          The file contentns
     */
    byte[] readBytes(String filename);

    /**
     * Writes the given content to an internal file of the application
     * @param filename  Where to store the file
     * @param content   The file content
     * @return          The success of the operation
     */
    boolean writeBytes( String filename, byte[] content );

    /**
     * Reads a whole file given by its full path rather than by an internal file name.
     */
    byte[] readPath(String path);

    /**
     * Lists the files in the named subdirectory of the cache directory.
     */
    List<File> listCacheFiles(String dirName);

    /**
     * Lists the asset names directly under the given asset directory.
     */
    List<String> listAssets(String dirName);

    /**
     * Opens a stream on a file given by its full path.
     */
    InputStream openPath(String path);
}
