package nl.peldevel.servicetoolapp.util.download;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;

/**
 * Downloader interface for Peldevel Servicetoolapp.
 */
public interface Downloader {
    /**
     * Configure the correct environment to use to download the data.
     *
     * @param environment Content server environment to be used.
     */
    void setContentServerEnvironment(UserLevelController.Environment environment);

    /**
     * Start downloading the device configuration.
     *
     * @param deviceId  Id of the device for which to download the device configuration
     * @param address   The address from our device configuration can be found
     * @param fileName  Filename where the downloaded file will be saved (`deviceId` will always be appended to the filename)
     * @param fieldTest Whether or not to download the field test version of the device configuration
     */
    void downloadDeviceConfiguration(String deviceId, String address, String fileName, boolean fieldTest);

    /**
     * Start downloading the language item.
     *
     * @param deviceId  Id of the device for which to download the language item
     * @param address   The address from our language item can be found
     * @param fileName  Filename where the downloaded file will be saved (`deviceId` will always be appended to the filename)
     * @param fieldTest Whether or not the language item is used for Fieldtest
     */
    void downloadLanguageItem(String deviceId, String address, String fileName, boolean fieldTest);

    /**
     * Start downloading the Content package.
     *
     * @param deviceId  Id of the device for which to download the content package
     * @param df        DF number of the content package.
     * @param du        DU number of the content package.
     * @param address   The address from our device configuration can be found
     * @param directory Directory where the downloaded file will be saved (`deviceId`,`df` and `du` will always be appended to the filename)
     */
    void downloadContentPackage(String deviceId, String df, String du, String address, String directory);
}
