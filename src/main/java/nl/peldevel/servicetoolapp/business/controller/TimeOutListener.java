/*
 * Declares two no-argument callbacks, viewModelConnectionTimedOut and BLEConnectionTimedOut, for
 * implementers.
 */
package nl.peldevel.servicetoolapp.business.controller;

public interface TimeOutListener {

    void viewModelConnectionTimedOut();

    void BLEConnectionTimedOut();
}
