/*
 * Wraps a text that may be given by id, by OBD key or as plain text, and resolves it through a
 * LanguageParser. The id takes priority over the OBD key, which takes priority over the plain
 * text, in translateValue, originalValue and length alike. Equality also accepts a String,
 * matching it against any of the three fields.
 */
package nl.peldevel.servicetoolapp.util.language;

import java.util.regex.Pattern;

public class LocalizedString {
    private final String m_nr;
    private final String m_txt;
    private final String m_obdTxt;

    public LocalizedString(String nr, String txt, String obdTxt) {
        m_nr = nr;
        m_txt = txt;
        m_obdTxt = obdTxt;
    }

    public static LocalizedString localizedString(String nr, String txt, String obdTxt) {
        return new LocalizedString(nr, txt, obdTxt);
    }

    /**
     * With an id the result comes from textForId, so an unknown id gives the parser's missing
     * marker rather than the plain text.
     */
    public String translateValue(LanguageParser languageParser) {
        if(m_nr != null) {
            if(languageParser == null) {
                // No languageparser available, the only thing we can do is return the number.
                return m_nr;
            }

            return languageParser.textForId(m_nr);
        }

        if(m_obdTxt != null && languageParser != null) {
            // Try to look up an obd text if the nr is not available and we have a languageparser
            String obdTxt = languageParser.obdTextForId(m_obdTxt);
            // A blank OBD translation counts as absent so the plain text is shown instead.
            if(!translationEmpty(obdTxt)) {
                return obdTxt;
            }
        }

        // Either there is no nr, no obd translation or no languageParser available;
        // the only thing to do is return the txt.
        return m_txt;
    }

    private boolean translationEmpty(String translation) {
        if(translation == null) {
            return true;
        }

        if(translation.length() == 0) {
            return true;
        }

        // Matches strings made only of whitespace, for example three spaces.
        return Pattern.matches("\\s*", translation);
    }

    public String originalValue() {
        if(m_nr != null) {
            return m_nr;
        }

        if(m_obdTxt != null) {
            return m_obdTxt;
        }

        return m_txt;
    }

    /**
     * True only when all three fields are null or empty.
     */
    public boolean isEmpty() {

        return nullableEmpty(m_nr) && nullableEmpty(m_txt) && nullableEmpty(m_obdTxt);
    }

    private boolean nullableEmpty(String string) {
        if(string == null) {
            return true;
        }

        return string.isEmpty();
    }

    @Override
    public boolean equals(Object oth) {
        // A String equals this object when it matches any one field, so one String can equal
        // objects that are not equal to each other.
        if(oth instanceof String || oth == null) {
            return isEqualToString((String) oth);
        }

        if(oth instanceof LocalizedString) {
            LocalizedString localizedString = (LocalizedString) oth;
            // Field-by-field comparison where two nulls count as equal.
            return nullableEquals(m_nr, localizedString.m_nr) && nullableEquals(m_txt, localizedString.m_txt) &&
                    nullableEquals(m_obdTxt, localizedString.m_obdTxt);
        }

        return super.equals(oth);
    }

    public boolean isEqualToString(String string) {
        return nullableEquals(m_nr, string) || nullableEquals(m_txt, string) || nullableEquals(m_obdTxt, string);
    }

    private boolean nullableEquals(String one, String others) {

        if(one == null && others == null) {
            return true;
        }

        if(one == null && others != null) {
            return false;
        }

        if(one != null && others == null) {
            return false;
        }

        return one.equals(others);
    }

    @Override
    public int hashCode() {
        // Product of the three hash codes with a null field counting as 1, so fields nr "a" and
        // txt "b" hash the same as fields nr "b" and txt "a".
        return nullableHashCode(m_nr) *
                nullableHashCode(m_txt) *
                nullableHashCode(m_obdTxt);
    }

    private int nullableHashCode(String string) {
        if(string == null) {
            return 1;
        }

        return string.hashCode();
    }

    /**
     * Length of the first non-null field in id, OBD key, plain text order, or 0 when all are null.
     */
    public int length() {
        if(m_nr != null) {
            return m_nr.length();
        }

        if(m_obdTxt != null) {
            return m_obdTxt.length();
        }

        if(m_txt != null) {
            return m_txt.length();
        }

        return 0;
    }

    public String description() {
        return toString();
    }

    @Override
    public String toString() {
        // Always write the original localized string
        return String.format("RSL <nr: %s | obdtxt: %s | txt: %s>", m_nr, m_obdTxt, m_txt);
    }
}
