/*
 * Callback invoked when new data of the DfDu kind arrive.
 */
package nl.peldevel.servicetoolapp.business.controller;

public interface DfDuListener {
    void newDfDuData();
}
