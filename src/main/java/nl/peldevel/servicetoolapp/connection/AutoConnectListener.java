/*
 * Callback for an auto-connect event; ConnectionManager uses it to run a connect that was put off.
 */
package nl.peldevel.servicetoolapp.connection;

public interface AutoConnectListener {

    void onAutoConnect();

}
