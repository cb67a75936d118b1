/*
 * Declares the requests the app can make to the content server: configuration, list, package and
 * language downloads, plus sending interests. No method returns a value, so results reach callers
 * through the implementation's listener. setContentServerEnvironment chooses the server these
 * requests go to.
 */
package nl.peldevel.servicetoolapp.connection.content;

import java.util.List;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;

public interface ContentServerConnection {

    // Preferences
    static final String PREFERENCES_CONNECTION = "preferences.connection";
    static final String PREFERENCE_MOBILE_ALLOWED = "mobile.allowed";
    // Methods

    void setContentServerEnvironment(UserLevelController.Environment environment);

    void requestOBDConfiguration(boolean testVersion);

    void requestDevicesConfiguration(boolean testVersion);

    void requestDeviceConfigurationsList(boolean testVersion);

    void requestBrandDevicesConfiguration(String brand, String device, String language);

    void requestPackagesList(String language, String brand, String device);

    void requestLanguagesList();

    void requestOBDLanguagesList();

    void putInterests(String installationId, String language, String brand, String device, List<String> interests);


}
