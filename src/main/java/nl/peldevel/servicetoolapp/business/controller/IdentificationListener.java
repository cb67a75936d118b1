/*
 * Callback invoked when new identification data become available.
 */
package nl.peldevel.servicetoolapp.business.controller;

public interface IdentificationListener
{
    void newIdentificationData();
}
