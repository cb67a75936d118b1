/*
 * Declares one no-argument callback, newServiceCodeData, for implementers to be notified through.
 */
package nl.peldevel.servicetoolapp.business.controller;

public interface ServiceCodeListener {
    void newServiceCodeData();
}
