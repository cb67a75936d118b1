/*
 * Declares the calls for opening, closing and switching to Wi-Fi connections.
 */
package nl.peldevel.servicetoolapp;

public interface ApplicationConnection {
    void closeWifiConnection(boolean openNetworkConnection);
    void openWifiConnection();

    void goToWifiMode();
}
