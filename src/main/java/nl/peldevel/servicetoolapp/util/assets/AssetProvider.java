/*
 * Contract for file access across three stores: bundled read-only assets addressed by relative
 * name, app-local files addressed by bare filename, and external files addressed by path. Write
 * methods report success as a boolean.
 */
package nl.peldevel.servicetoolapp.util.assets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface AssetProvider{
	public List<String> getFilenamesInAssetsDir(String directory);

	public List<File> getFilesAndDirectoriesInExternalDir(String directory);

	/**
	 * The returned stream belongs to the caller, who must close it.
	 */
	public InputStream getAsset(String filename) throws IOException;

	public String getStringFromAsset(String filename) throws IOException;

	public boolean writeLocalAssetToFile(String filename, String asset);

	public boolean writeLocalAssetToFile(String filename, byte[] asset);

	public boolean writeLocalAssetToFile(String filename, InputStream asset);

	public InputStream inputStreamFromLocalFile(String filename);

	public byte[] bytesFromLocalFile(String filename);

    public boolean writeExternalAssetToFile(String fileName, byte[] data);

    public InputStream inputStreamFromExternalFile(String fileName);

    public byte[] bytesFromExternalFile(String fileName);

	boolean deleteLocalAsset(String localAsset);

	boolean deleteExternalAsset(String externalAsset);
}
