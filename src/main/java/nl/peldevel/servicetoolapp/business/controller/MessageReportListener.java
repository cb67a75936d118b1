/*
 * Callback invoked when a new message report becomes available.
 */
package nl.peldevel.servicetoolapp.business.controller;

public interface MessageReportListener
{
    void newMessageReport();
}
