/*
 * Connection kinds a list item can carry; section headers use NONE.
 */
package nl.peldevel.servicetoolapp.ui.settings.bluetooth;

enum ConnectionType {
    NONE,
    WIFI,
    BLUETOOTH,
    DEMO,
    OFFLINE,
    RADIO
}
