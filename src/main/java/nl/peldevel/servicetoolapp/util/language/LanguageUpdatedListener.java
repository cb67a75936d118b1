/*
 * Callback run after the current language changes and texts are re-parsed.
 */
package nl.peldevel.servicetoolapp.util.language;

public interface LanguageUpdatedListener {
    void languageUpdated();
}
