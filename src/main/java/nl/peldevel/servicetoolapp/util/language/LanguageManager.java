/*
 * Loads UI text and OBD translation XML for the user's language and country and answers lookups
 * from two in-memory maps. The constructor reads the language, country and OBD fallback lists from
 * JSON assets. The current language and country come from stored preferences, then the device
 * locale, then fixed defaults. Each load builds candidate files, reads a version from each, sorts
 * them newest first with internal files winning ties, and parses the first one that completes.
 * Changing the language re-parses both kinds of file and then notifies language listeners, while
 * changing the country only notifies country listeners.
 */
package nl.peldevel.servicetoolapp.util.language;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

import nl.peldevel.servicetoolapp.util.logging.AppLogger;
import nl.peldevel.servicetoolapp.util.logging.CrashlyticsHelper;
import nl.peldevel.servicetoolapp.util.preferences.PreferencesStorage;
import nl.peldevel.servicetoolapp.util.storage.StorageAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LanguageManager {
    /**
     * Maps a text id to its UI string and is filled by LanguageFile.loadTranslations. Entries are
     * added without clearing the map, so ids absent from a newly loaded file keep their earlier
     * value.
     */
    private Map<String, String> texts;
    /**
     * Maps an OBD key to its translation and is filled by ObdLanguageFile.loadTranslations; like
     * texts, it is never cleared between loads.
     */
    private Map<String, String> obdTexts;
    /**
     * Set from the ObdVersion property of the OBD file being parsed. It stays null until that
     * happens, which makes getObdVersion parse on demand.
     */
    private String obdVersion;

    private final StorageAccess assets;
    private final PreferencesStorage preferences;
    private final List<Language> languages;
    private final List<Country> countries;
    private final List<LanguageChangeListener> languageListeners;
    private final List<CountryChangeListener> countryListeners;
    /**
     * Maps a language code to the code used in the second OBD tier. It stays an empty object if
     * the asset cannot be read or parsed.
     */
    private JSONObject fallbackLanguages;

    /**
     * One candidate translation file, either an internal file (isLocal) or a bundled asset. Its
     * version, read from the file itself, decides which candidate is tried first. As an inner
     * class it writes into the manager's maps.
     */
    private abstract class LanguageResource implements Comparable<LanguageResource> {
        protected final String fileName;
        private final Boolean isLocal;
        /**
         * Holds the major and minor version; it is (0, 0) until applyVersion runs.
         */
        private Pair<Integer, Integer> version;

        public LanguageResource(String fileName, Boolean isLocal) {
            this.fileName = fileName;
            this.version = new Pair<>(0, 0);
            this.isLocal = isLocal;
        }

        public abstract String readVersion(InputStream xml);
        public abstract boolean loadTranslations(InputStream xml);

        /**
         * Orders by major version, then minor version. On equal versions an internal file counts
         * as greater, so after the reverse sort in resolveVersions it comes first. For example,
         * internal 1.2 against asset 1.3 puts the asset first, while internal 1.3 against asset
         * 1.3 puts the internal file first.
         */
        @Override
        public int compareTo(LanguageResource other) {
            if (this.version.first.equals(other.version.first)) {
                if (this.version.second.equals(other.version.second)) {
                    return this.isLocal? 1 : other.isLocal? -1 : 0;
                }
                else {
                    return Integer.compare(this.version.second, other.version.second);
                }
            }
            else {
                return Integer.compare(this.version.first, other.version.first);
            }
        }

        /**
         * Internal files are opened by their bare name, while assets get an .xml suffix. A null
         * stream from either branch makes resolveVersions drop the candidate.
         */
        public InputStream openStream() {
            if (isLocal) {
                return assets.openInternalFile(fileName);
            }

            try {
                return assets.openAsset(String.format("%s.xml", fileName));
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Parses "major.minor", so "2.5" gives (2, 5). Input that does not split into exactly two
         * parts, such as "" or "1.2.3", gives (0, 0).
         */
        public void applyVersion(String version) {
            String[] parts = version.split("\\.");
            this.version = (parts.length == 2) ?
                    new Pair<>(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])) :
                    new Pair<>(0, 0);
        }
    }

    /**
     * UI text file. Its version is the value of the text element whose id is 1, and every text
     * element becomes an entry in texts.
     */
    private class LanguageFile extends LanguageResource {
        public LanguageFile(String language, Boolean internal) {
            super(language, internal);
        }

        @Override
        public String readVersion(InputStream xml) {
            try {
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(false);
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(xml,null);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Returns at the first match, so the stream is read only up to that
                        // element. No match, or any exception, gives "", which applyVersion turns
                        // into (0, 0).
                        if (name.equalsIgnoreCase("text") && parser.getAttributeValue("", "id").equals("1")) {
                            return parser.getAttributeValue("", "value");
                        }
                    }
                    event = parser.next();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public boolean loadTranslations(InputStream xml) {
            try {
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(false);
                XmlPullParser parser = pullParserFactory.newPullParser();

                parser.setInput(xml,null);
                int event = parser.getEventType();
                // Only reaching the closing language tag counts as success. A truncated or failing
                // file returns false so tryLoadFiles moves to the next candidate, though entries
                // it already added stay in texts.
                boolean loaded = false;
                while (event != XmlPullParser.END_DOCUMENT) {
                    // getName is null for non-tag events, but it is only used under START_TAG.
                    String name = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if (name.equalsIgnoreCase("text")) {
                                String id = parser.getAttributeValue("", "id");
                                // Literal backslash-n sequences in the attribute become CR LF line
                                // breaks.
                                String text = parser.getAttributeValue("", "value").replace("\\n","\r\n");
                                texts.put(id, text);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (parser.getName().equalsIgnoreCase("language")) {
                                loaded = true;
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
                return loaded;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * OBD translation file. Its version comes from the Property element named ObdVersion, and
     * descriptions, error codes and enum values become entries in obdTexts.
     */
    private class ObdLanguageFile extends LanguageResource {
        public ObdLanguageFile(String language, Boolean internal) {
            super(language, internal);
        }

        @Override
        public String readVersion(InputStream xml) {
            try {
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(false);
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(xml,null);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (name.equalsIgnoreCase("Property") && parser.getAttributeValue("", "Name").equals("ObdVersion")) {
                            return parser.getAttributeValue("", "Value");
                        }
                    }
                    event = parser.next();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public boolean loadTranslations(InputStream xml) {
            try {
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(false);
                XmlPullParser parser = pullParserFactory.newPullParser();

                // pointName, enumName and currentCategory carry state from an element to the
                // elements that follow it, so their order in the XML matters.
                String pointName = null;
                String enumName = null;
                int currentCategory = 0;
                parser.setInput(xml, null);
                int event = parser.getEventType();
                boolean loaded = false;
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if (name.equalsIgnoreCase("MetaDataPoint")) {
                                pointName = parser.getAttributeValue("", "Name");
                            } else if (name.equalsIgnoreCase("ErrorCategory")) {
                                currentCategory = Integer.parseInt(parser.getAttributeValue("", "Code"));
                            } else if (name.equalsIgnoreCase("ErrorCode")) {
                                // Combines category and code into one number; category 3 with code
                                // 17 gives (3 << 8) | 17 = 785, so the key prefix is
                                // error.code_785.
                                pointName = String.format("error.code_%d", (currentCategory << 8) | Integer.parseInt(parser.getAttributeValue("", "Code")));
                            } else if (name.equalsIgnoreCase("ShortDescription")) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag. Descriptions that appear before any point or error code
                                // are skipped.
                                if (pointName != null)
                                    obdTexts.put(pointName + "_short", parser.nextText());
                            } else if (name.equalsIgnoreCase("MediumDescription")) {
                                if (pointName != null)
                                    obdTexts.put(pointName + "_medium", parser.nextText());
                            } else if (name.equalsIgnoreCase("LongDescription")) {
                                if (pointName != null)
                                    obdTexts.put(pointName + "_long", parser.nextText());
                            } else if (name.equalsIgnoreCase("Enum")) {
                                enumName = parser.getAttributeValue("", "Name");
                            } else if (name.equalsIgnoreCase("EnumValue")) {
                                // Keys an enum value as enumName_value; for example, Enum Name
                                // Mode with Value 2 gives Mode_2, mapped to its Description
                                // attribute.
                                obdTexts.put(enumName + "_" + parser.getAttributeValue("", "Value"), parser.getAttributeValue("", "Description"));
                            } else if (name.equalsIgnoreCase("Property") && parser.getAttributeValue("", "Name").equalsIgnoreCase("ObdVersion")) {
                                // Updates the manager-wide obdVersion while parsing, even if the
                                // file later fails to complete.
                                obdVersion = parser.getAttributeValue("", "Value");
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (parser.getName().equalsIgnoreCase("Translations")) {
                                // Success requires the closing Translations tag.
                                loaded = true;
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }

                return loaded;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Creates empty collections first so the manager is usable even if every asset read fails. The
     * language preference store is opened before any getter reads it. Each of the three JSON files
     * is read on its own, and a failure is only logged, leaving that list or the fallback map
     * empty.
     */
    public LanguageManager(AppLogger logger, StorageAccess assets, PreferencesStorage preferences) {
        this.languages = new ArrayList<>();
        this.countries = new ArrayList<>();
        // Copy-on-write lists iterate over a snapshot, so a listener may add or remove listeners
        // while being notified.
        this.languageListeners = new CopyOnWriteArrayList<>();
        this.countryListeners = new CopyOnWriteArrayList<>();
        this.fallbackLanguages = new JSONObject();
        this.obdVersion = null;
        // Concurrent maps let other threads look up texts while a reload writes entries; they
        // reject null keys and values.
        this.texts = new ConcurrentHashMap<>();
        this.obdTexts = new ConcurrentHashMap<>();

        this.assets = assets;
        this.preferences = preferences;
        this.preferences.openPreferences("preferences.language");

        try {
            // Replaces the empty fallback object only when both the read and the parse succeed.
            fallbackLanguages = new JSONObject(assets.readText("I18n/fallback_languages.json"));
        }
        catch (IOException ex) {
            logger.logErrorWithCause("LanguageParser", "Could not read the fallback json", ex);
        }
        catch (JSONException ex) {
            logger.logErrorWithCause("LanguageParser", "Could not parse the fallback json", ex);
        }

        try {
            JSONObject json = new JSONObject(assets.readText("I18n/available_languages.json"));
            // Each top-level key is a code and its string value is the display name; the list
            // follows whatever order names() returns.
            JSONArray keys = json.names();
            for (int i = 0; i < keys.length(); ++i) {
                String key = keys.getString(i);
                languages.add(new Language(key, json.getString(key)));
            }
        }
        catch (IOException ex) {
            logger.logErrorWithCause("LanguageParser", "Could not read the languages json", ex);
        }
        catch (JSONException ex) {
            logger.logErrorWithCause("LanguageParser", "Could not parse the languages json", ex);
        }

        try {
            JSONObject json = new JSONObject(assets.readText("I18n/available_countries.json"));
            JSONArray keys = json.names();
            for (int i = 0; i < keys.length(); ++i) {
                String key = keys.getString(i);
                countries.add(new Country(key, json.getString(key)));
            }
        }
        catch (IOException ex) {
            logger.logErrorWithCause("LanguageParser", "Could not read the countries json", ex);
        }
        catch (JSONException ex) {
            logger.logErrorWithCause("LanguageParser", "Could not parse the countries json", ex);
        }
    }

    // Private

    private Country findCountry(String code) {
        // Exact, case-sensitive match on the code; returns null when the code is null or not in
        // the list.
        if (code == null)
            return null;

        for (Country country : countries) {
            if (country.getCode().equals(code))
                return country;
        }

        return null;
    }

    private void notifyCountryChanged() {
        for (CountryChangeListener listener : countryListeners) {
            listener.onCountryChanged();
        }
    }

    /**
     * Looks up the OBD fallback code for a language. A missing key throws JSONException, which is
     * logged and turned into null.
     */
    private String getFallbackLanguage(String language) {
        try {
            return fallbackLanguages.getString(language);
        }
        catch (JSONException e) {
            Timber.e("Could not obtain preferred fallback OBD language: %s", e);
        }

        return null;
    }

    private Language findLanguage(String code) {
        if (code == null)
            return null;

        for (Language language : languages) {
            if (language.getCode().equals(code))
                return language;
        }

        return null;
    }

    /**
     * Re-parses both file kinds before notifying, so listeners see the new texts.
     */
    private void reloadTexts() {
        parseLanguageFiles();
        parseObdFiles();
        for (LanguageChangeListener listener : languageListeners) {
            listener.onLanguageChanged();
        }
    }

    /**
     * Opens each candidate once only to read its version and drops those that cannot be opened.
     * Iterator removal needs a modifiable list, which is why callers wrap Arrays.asList in a
     * LinkedList. Sorting in reverse natural order puts the highest version first.
     */
    private void resolveVersions(List<LanguageResource> files) {
        Iterator<LanguageResource> iterator = files.iterator();
        while (iterator.hasNext()) {
            LanguageResource file = iterator.next();
            InputStream xml = file.openStream();
            if (xml != null) {
                String version = file.readVersion(xml);
                closeQuietly(xml);
                Timber.v("Found file:%s, version: %s", file.fileName, version);
                file.applyVersion(version);
            }
            else {
                iterator.remove();
            }
        }
        Collections.sort(files, Collections.reverseOrder());
    }

    /**
     * Logs a close failure as a warning instead of throwing it.
     */
    private static void closeQuietly(InputStream xml) {
        if (xml == null)
            return;
        try {
            xml.close();
        }
        catch (IOException e) {
            Timber.w(e, "Could not close language file stream");
        }
    }

    /**
     * Reopens the sorted candidates in turn and stops at the first whose loadTranslations
     * succeeds. A false result means none loaded, which sends the caller to its next tier.
     */
    private boolean tryLoadFiles(List<LanguageResource> files) {
        resolveVersions(files);
        for (LanguageResource file : files) {
            InputStream xml = file.openStream();
            boolean loaded = xml != null && file.loadTranslations(xml);
            closeQuietly(xml);
            if (loaded) {
                return true;
            }
        }
        return false;
    }

    // Public

    public List<Country> getCountries() {
        // Returns the manager's own list, not a copy.
        return countries;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public Country getCurrentCountry() {
        // Tries the stored country, then the device locale's country, then GB. The result is null
        // only if none of those codes is in the country list.
        Country country = findCountry(preferences.getString("preferences.current.country", null));

        if (country == null) {
            country = findCountry(Locale.getDefault().getCountry());
            if (country == null) {
                country = findCountry("GB");
            }
        }

        return country;
    }

    public Language getCurrentLanguage() {
        // Tries the stored language, then the device locale's language, then en. The result is
        // null only if none of those codes is in the language list.
        Language language = findLanguage(preferences.getString("preferences.current.language", null));

        if (language == null) {
            language = findLanguage(Locale.getDefault().getLanguage());
            if (language == null) {
                language = findLanguage("en"); // Always fall back to English
            }
        }

        return language;
    }

    public String getObdVersion() {
        // Parses OBD files on the first call. If no parse sets the version, it stays null and
        // every later call parses again.
        if (obdVersion == null) {
            parseObdFiles();
        }

        return obdVersion;
    }

    public String getObdText(String key) {
        // Returns null when the key has no translation.
        return obdTexts.get(key);
    }

    public void parseLanguageFiles() {
        Timber.v("parseFileForSystemLanguage()");
        // Tier one tries the internal file and the asset for the current language; code de gives
        // languages_de and Language/language-de.xml. If neither loads, tier two tries the English
        // pair.
        if (!tryLoadFiles(new LinkedList<>(Arrays.asList(
                    new LanguageFile(String.format("%s%s", "languages_", getCurrentLanguage().getCode()), true),
                    new LanguageFile(String.format("%s-%s", "Language/language", getCurrentLanguage().getCode()), false)
            )))) {
            if (!tryLoadFiles(new LinkedList<>(Arrays.asList(
                    new LanguageFile(String.format("%s%s", "languages_", "en"), true),
                    new LanguageFile("Language/language-en", false)
            )))) {
                Timber.e("None of the provided language files can be parsed!");
            }
        }
    }

    public void parseObdFiles() {
        Timber.v("parseObdFileForSystemLanguage()");
        // Tries three tiers in turn: language plus country, then the fallback code, then en-GB.
        // For example, language nl with country BE first tries obdlanguages_nl-BE and the asset
        // ObdLanguage/BDR_OBD_Translations_nl-BE.xml.
        if (!tryLoadFiles(new LinkedList<>(Arrays.asList(
                                new ObdLanguageFile(String.format("%s%s-%s", "obdlanguages_", getCurrentLanguage().getCode(), getCurrentCountry().getCode()), true),
                                new ObdLanguageFile(String.format("%s_%s-%s", "ObdLanguage/BDR_OBD_Translations", getCurrentLanguage().getCode(), getCurrentCountry().getCode()), false)
                        )))) {
            // Resolved only after the first tier fails; a language absent from the fallback map
            // gives null here.
            String fallbackLanguage = getFallbackLanguage(getCurrentLanguage().getCode());
            if (!tryLoadFiles(new LinkedList<>(Arrays.asList(
                        new ObdLanguageFile(String.format("%s%s", "obdlanguages_", fallbackLanguage), true),
                        new ObdLanguageFile(String.format("%s_%s", "ObdLanguage/BDR_OBD_Translations", fallbackLanguage), false)
                        )))) {
                if (!tryLoadFiles(new LinkedList<>(Arrays.asList(
                            new ObdLanguageFile(String.format("%s%s", "obdlanguages_", "en-GB"), true),
                            new ObdLanguageFile("ObdLanguage/BDR_OBD_Translations_en-GB", false)
                            )))) {
                 Timber.e("None of the provided language files can be parsed!");
               }
            }
        }
    }

    public void removeCountryListener(CountryChangeListener listener) {
        countryListeners.remove(listener);
    }

    public void removeLanguageListener(LanguageChangeListener listener) {
        languageListeners.remove(listener);
    }

    public void addCountryListener(CountryChangeListener listener) {
        countryListeners.add(listener);
    }

    public void setCountry(String countryCode) {
        // Records the code through CrashlyticsHelper, stores it and notifies country listeners.
        // OBD texts are not re-parsed here.
        CrashlyticsHelper.setStringKey("country", countryCode);
        preferences.putString(countryCode, "preferences.current.country");
        notifyCountryChanged();
    }

    public void setLanguage(String languageCode) {
        // Records and stores the code, then reloads both text maps; the reload also notifies
        // language listeners.
        CrashlyticsHelper.setStringKey("language", languageCode);
        preferences.putString(languageCode, "preferences.current.language");
        reloadTexts();
    }

    public void addLanguageListener(LanguageChangeListener listener) {
        languageListeners.add(listener);
    }

    public String getText(String key) {
        String value = texts.get(key);
        // An unknown id returns a visible placeholder instead of null, so id 42 gives "Missing:
        // 42".
        return (value != null)? value : String.format("Missing: %s", key);
    }
}
