/*
 * Callback that LanguageManager invokes after the stored country changes.
 */
package nl.peldevel.servicetoolapp.util.language;

public interface CountryChangeListener {
    void onCountryChanged();
}
