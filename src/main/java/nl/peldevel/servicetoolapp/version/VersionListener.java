/*
 * Callback fired by VersionChecker when a version check turns out compatible.
 */
package nl.peldevel.servicetoolapp.version;

public interface VersionListener {
    void onCompatible();
}
