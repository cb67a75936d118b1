/*
 * Holds a text as up to three alternatives: an id for LanguageManager.getText, a literal text and
 * an OBD key. getValue and length prefer the id, then the OBD key, then the literal. resolve looks
 * the id or OBD key up in a LanguageManager and falls back to the literal text. equals also
 * accepts a String, which matches when any of the three fields equals it.
 */
package nl.peldevel.servicetoolapp.util.language;

import java.util.regex.Pattern;

public class LocalizedText {
    private final String number;
    private final String text;
    private final String obdText;

    public LocalizedText(String number, String text, String obdText) {
        this.number = number;
        this.text = text;
        this.obdText = obdText;
    }

    private boolean isNullOrEmpty(String string) {
        return (string == null) || (string.isEmpty());
    }

    private boolean isEqualNullSafe(String string1, String string2) {
        if (string1 == null && string2 == null) {
            return true;
        }
        else if (string1 == null && string2 != null) {
            return false;
        }
        else if (string1 != null && string2 == null) {
            return false;
        }
        else {
            return string1.equals(string2);
        }
    }


    /**
     * A null field contributes 1 to the product in hashCode, leaving the other factors unchanged.
     */
    private int hashOf(Object obj) {
        return (obj == null)? 1 : obj.hashCode();
    }

    private boolean isBlank(String value) {
        return ((value == null)|| (value.length() == 0)|| (Pattern.matches("\\s*", value)));
    }

    public boolean isEmpty() {
        return isNullOrEmpty(number) && isNullOrEmpty(text) && isNullOrEmpty(obdText);
    }

    public boolean matches(String value) {
        return isEqualNullSafe(number, value) || isEqualNullSafe(text, value) || isEqualNullSafe(obdText, value);
    }

    public int length() {
        return (number != null)? number.length() : ( (obdText != null)? obdText.length() : ( ( text != null)? text.length() : 0));
    }

    @Override
    public boolean equals(Object other) {
        if (other != null && !(other instanceof String) ) {
            if (other instanceof LocalizedText) {
                LocalizedText otherRSL = (LocalizedText)other;
                return isEqualNullSafe(number, otherRSL.number) && isEqualNullSafe(text, otherRSL.text) && isEqualNullSafe(obdText, otherRSL.obdText);
            }
            return super.equals(other);
        }
        // A String argument, or null, is compared with each field through matches.
        return matches((String)other);
    }

    public String getValue() {
        return (number != null)? number : ( (obdText != null)? obdText : text);
    }

    public String resolve(LanguageManager manager) {
        // With an id, a null manager returns the id itself. An OBD key whose translation is null,
        // empty or whitespace falls back to text, which may itself be null.
        if (number != null) {
            return (manager != null)? manager.getText(number) : number;
        }
        else if (obdText != null && manager != null) {
            String obdTranslation = manager.getObdText(obdText);
            if (!isBlank(obdTranslation)){
                return obdTranslation;
            }
        }
        return text;
    }

    @Override
    public int hashCode() {
        return hashOf(number) * hashOf(text) * hashOf(obdText);
    }

    @Override
    public String toString() {
        return String.format("RSL <nr: %s | obdtxt: %s | txt: %s>", number, obdText, text);
    }
}
