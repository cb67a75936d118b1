/*
 * Implements AssetProvider on an Android Context. Bundled assets come from the context's
 * AssetManager, and local files are the app-private files opened by name through openFileInput and
 * openFileOutput. External files are plain java.io paths, except the directory listing, which
 * resolves under the external storage root. Most failures are logged and turned into false, null
 * or an empty list; only getAsset and getStringFromAsset propagate IOException. Both byte readers
 * share bytesFromInputStream, which drains and closes the stream.
 */
package nl.peldevel.servicetoolapp.util.assets;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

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

public class AssetProviderImpl implements AssetProvider {
	/**
	 * Source of the AssetManager and of the app-private file storage used by every local-file
	 * method.
	 */
	private final Context m_context;
    private static final String TAG = "AssetProvider";


    public AssetProviderImpl(Context context){
		m_context	= context;
	}

    @Override
	public List<String> getFilenamesInAssetsDir(String dirName){
		try {
			// On success the list is a fixed-size view over the returned array, so add and remove
			// throw. On failure it is an empty, modifiable list.
			return  Arrays.asList(m_context.getAssets().list(dirName));
		} catch (IOException e) {
			Log.e(TAG, "IOException whilst listing assets in dir", e);
			return new ArrayList<>();
		}
	}

	@Override
	public List<File> getFilesAndDirectoriesInExternalDir(String directoryName) {
		// Path is "<external storage root>/<directoryName>". Null means the path is missing or
		// listFiles failed, for example because it is not a directory. An existing empty directory
		// gives an empty list, not null.
		File externalDirectory = new File(String.format("%s/%s", Environment.getExternalStorageDirectory(), directoryName));
		if(!externalDirectory.exists()) {
			return null;
		}
		File[] files = externalDirectory.listFiles();
		if(files == null) {
			return null;
		}

		return Arrays.asList(files);
	}

    @Override
	public InputStream getAsset(String asset) throws IOException {
		return m_context.getAssets().open(asset);
	}

	@Override
	public String getStringFromAsset(String filename) throws IOException {
		InputStream inputStream = getAsset(filename);
		
		StringBuilder sb = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
		try {
			// readLine strips line terminators and nothing is put back, so "a\nb" becomes "ab".
			// Bytes are decoded with the platform default charset.
			while ((inputLine = reader.readLine()) != null) {
				sb.append(inputLine);
			}
		} finally {
			// Closing the reader also closes the asset stream opened above.
			reader.close();
		}

		return sb.toString();
	}

    @Override
	public boolean writeLocalAssetToFile(String filename, String asset){
		try {
			// MODE_PRIVATE replaces any existing file of that name. The text is encoded with the
			// platform default charset.
			FileOutputStream fostream = m_context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				fostream.write(asset.getBytes());
			} finally {
				// The close runs even when write throws, and that IOException is still caught
				// below and turned into false.
				fostream.close();
			}

            return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException whilst writing asset to file", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException whilst writing asset to file", e);
		}

        return false;
	}

    @Override
	public boolean writeLocalAssetToFile(String filename, byte[] data) {
		try {
			FileOutputStream fostream = m_context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				fostream.write(data);
			} finally {
				fostream.close();
			}

            return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException whilst writing asset to file", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException whilst writing asset to file", e);
		}

        return false;
	}

    @Override
	public boolean writeLocalAssetToFile(String filename, InputStream asset) {
		try {
			FileOutputStream fostream = m_context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				int readByte = 0;
				// Copies one byte per read call until end of stream. The input is closed once the
				// copy ends or fails.
				while (readByte != -1){
					readByte = asset.read();
					if (readByte != -1) {
						fostream.write(readByte);
					}
				}
			} finally {
				// The nested finally closes the output stream even when closing the input throws.
				try {
					asset.close();
				} finally {
					fostream.close();
				}
			}

            return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException whilst writing asset to file", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException whilst writing asset to file", e);
		}

        return false;
	}

    @Override
	public InputStream inputStreamFromLocalFile(String filename){
		try {
			// A missing file is logged by name only and gives null, not an exception.
			return m_context.openFileInput(filename);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found: "+ filename);
			return null;
		}
	}

    @Override
    public byte[] bytesFromLocalFile(String filename){
        // A null stream from a missing file passes straight through as a null result.
        return bytesFromInputStream(inputStreamFromLocalFile(filename));
    }

    @Override
    public boolean writeExternalAssetToFile(String fileName, byte[] data){
        try {
            // fileName is used as given, so unlike the listing method it is not resolved under the
            // external storage root. An existing file is deleted first; otherwise missing parent
            // directories are created. The results of delete and mkdirs are ignored, and a failure
            // surfaces as FileNotFoundException from the stream, which gives false.
            File file = new File(fileName);
            File parentFolder = file.getParentFile();
            if (file.exists ()) {
                file.delete ();
            } else if (!parentFolder.exists()){
                parentFolder.mkdirs();
            }

            FileOutputStream fostream = new FileOutputStream(file);
            try {
                fostream.write(data);
            } finally {
                fostream.close();
            }

            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException whilst writing asset to file", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException whilst writing asset to file", e);
        }

        return false;
    }

    @Override
    public InputStream inputStreamFromExternalFile(String fileName){
        try {
            return new FileInputStream(new File(fileName));
        } catch (FileNotFoundException e) {
            // Logged only as a warning, then null.
            Log.w(TAG, "File not found: "+ fileName);
            return null;
        }
    }

    @Override
    public byte[] bytesFromExternalFile(String fileName){
        return bytesFromInputStream(inputStreamFromExternalFile(fileName));
    }

    /**
     * Reads a local file as one string with line breaks dropped, as in getStringFromAsset. It
     * returns null on any failure and prints the stack trace instead of logging under TAG.
     */
    public String getDownloadedAsset(String filename){
        String returnValue = null;

        try {
            InputStream inputStream = m_context.openFileInput(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            StringBuilder sb = new StringBuilder();

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            try {
                String recieveString = "";
                while ((recieveString = bufferedReader.readLine()) != null) {
                    sb.append(recieveString);
                }

                returnValue = sb.toString();
            } finally {
                bufferedReader.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        }

        return returnValue;
    }

    @Override
    public boolean deleteLocalAsset(String filename){
        try {
            // deleteFile returns false when no such file exists, and a NullPointerException is
            // also reported as false.
            return m_context.deleteFile(filename);
        }
        catch (NullPointerException e){
            return false;
        }
    }

    @Override
    public boolean deleteExternalAsset(String fileOrDirectory){
        if(fileOrDirectory == null) {
            Log.e(TAG, "File to delete is null");
            return false;
        }

        File file = new File(fileOrDirectory);
        // File.delete only removes empty directories, so children are deleted depth-first before
        // their parent. The first child that fails stops the walk and returns false, leaving the
        // rest of the tree in place. A null child list is treated as no children.
        if(file.isDirectory()) {
            String[] children = file.list();
            if(children != null) {
                for (String child : children) {
                    if (!deleteExternalAsset(fileOrDirectory + "/" + child)) {
                        return false;
                    }
                }
            }
        }

        return file.delete();
    }

    private byte[] bytesFromInputStream(InputStream inputStream){
        if(inputStream == null){
            return null;
        }

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        try {
            // Drains in 1024-byte chunks, so a 2500-byte file takes reads of 1024, 1024 and 452
            // bytes. A read error gives null rather than a partial array.
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len;
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            return byteBuffer.toByteArray();
        }
        catch (IOException e) {
            Log.e(TAG, "IOException whilst reading asset from file", e);
            return null;
        }
        finally {
            try {
                // Always closes the caller's stream. An error while closing is only logged and
                // does not change the result.
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException whilst closing asset file", e);
            }
        }
    }
}
