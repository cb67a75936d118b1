/*
 * Holds a language code and a language name, both set once in the constructor and returned
 * unchanged by the getters.
 */
package nl.peldevel.servicetoolapp.util.language;

public class Language {
    private final String m_languageCode;
    private final String m_languageName;

    public Language(String languageCode, String languageName) {
        m_languageCode = languageCode;
        m_languageName = languageName;
    }

    public String getCode() {
        return m_languageCode;
    }

    public String getLanguageName() {
        return m_languageName;
    }
}
