/*
 * Called through the hub's notifyDfDuChanged whenever "df.du" data arrives, is restored from cache
 * or resets.
 */
package nl.peldevel.servicetoolapp.connection;

public interface DfDuListener {
    void refreshValues();
}
