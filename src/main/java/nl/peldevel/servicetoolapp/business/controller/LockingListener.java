/*
 * Callback invoked when new lockings data become available.
 */
package nl.peldevel.servicetoolapp.business.controller;

public interface LockingListener
{
    void newLockingsData();
}
