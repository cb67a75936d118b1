/*
 * Called by notifyIdentificationChanged after identification data arrives, is restored from cache
 * or resets.
 */
package nl.peldevel.servicetoolapp.connection;

public interface IdentificationListener {

    void onIdentificationChanged();

}
