/*
 * Declares a single no-argument callback, countryUpdated, for listeners to implement.
 */
package nl.peldevel.servicetoolapp.util.language;

public interface CountryUpdatedListener {
    void countryUpdated();
}
