/*
 * Connection kinds tagged on device list entries; section headers use NONE.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

enum ConnectionType
{
    NONE,
    WIFI,
    BLUETOOTH,
    DEMO,
    OFFLINE,
    RADIO,
}
