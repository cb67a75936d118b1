/*
 * Callback that LanguageManager invokes after a language change has reloaded both text maps.
 */
package nl.peldevel.servicetoolapp.util.language;

public interface LanguageChangeListener {
    void onLanguageChanged();
}
