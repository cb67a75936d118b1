/*
 * Callbacks for unzip outcomes: a device configuration extracts to a file, a content package keyed
 * by device id, df and du to a folder; failures pass only the source.
 */
package nl.peldevel.servicetoolapp.util.unzip;

/**
 * Interface to be notified when unzipping operations complete
 */
public interface UnzipListener {
	
	public void unzipDeviceConfigurationSucceeded(String p_deviceId, String p_fromFileUri, String p_toFileUri);
	public void unzipDeviceConfigurationFailed(String p_deviceId, String p_fromFileUri);
	
	public void unzipContentPackageSucceeded(String p_deviceId, String p_df, String p_du, String p_fromFileUri, String p_toFolderUri);
	public void unzipContentPackageFailed(String p_deviceId, String p_df, String p_du, String p_fromFileUri);
}
