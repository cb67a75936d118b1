/*
 * Immutable pair of a country code and its display name, built by LanguageManager from the
 * available countries list.
 */
package nl.peldevel.servicetoolapp.util.language;

public class Country {
    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }
}
