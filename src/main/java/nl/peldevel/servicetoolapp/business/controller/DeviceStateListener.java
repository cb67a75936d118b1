/*
 * Callback invoked when new device state data become available.
 */
package nl.peldevel.servicetoolapp.business.controller;

public interface DeviceStateListener
{
    void newDeviceState();
}
