/*
 * Loads the app's UI texts and its OBD texts from XML files into two string maps, and tracks which
 * language and country are current. The constructor reads the available languages, countries and
 * per-language fallback locales from bundled JSON assets. Each parse method first tries a local
 * file by its storage name, then a bundled asset for the current language, then an English asset.
 * Changing the language through setCurrentLanguage re-parses both files before notifying
 * listeners, so listeners read new texts. Lookups read the maps and never trigger a parse, except
 * getObdLanguageVersion.
 */
package nl.peldevel.servicetoolapp.util.language;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LanguageParser {

    /**
     * Element and attribute names of the UI text file: a language root holding text elements, each
     * with an id and a value attribute; all names are matched ignoring case.
     */
    public static final String LANGUAGE = "language";
    public static final String TEXT = "text";
    public static final String TEXT_ID = "id";
    public static final String TEXT_VALUE = "value";

    /**
     * Element and attribute names of the OBD translation file; three of them share the attribute
     * name Name because they belong to different elements.
     */
    public static final String TRANSLATIONS = "Translations";
    public static final String METADATA_POINT = "MetaDataPoint";
    public static final String METADATA_POINT_NAME = "Name";
    public static final String MEDIUM_DESCRIPTION = "MediumDescription";
    public static final String SHORT_DESCRIPTION = "ShortDescription";
    public static final String LONG_DESCRIPTION = "LongDescription";
    public static final String OBD_VERSION = "ObdVersion";
    public static final String ENUM = "Enum";
    public static final String ENUM_NAME = "Name";
    public static final String ENUM_VALUE = "EnumValue";
    public static final String ENUM_VALUE_VALUE = "Value";
    public static final String ENUM_VALUE_DESCRIPTION = "Description";
    public static final String PROPERTY = "Property";
    public static final String PROPERTY_NAME = "Name";
    public static final String PROPERTY_VALUE = "Value";

    /**
     * Appended to a MetaDataPoint name to form the OBD map key of each description, for example
     * point X gives X_short, X_medium and X_long.
     */
    public static final String MEDIUM_SUFFIX = "_medium";
    public static final String SHORT_SUFFIX = "_short";
    public static final String LONG_SUFFIX = "_long";

    /**
     * Prefixes for files read by name through the asset provider's local files (REMOTE_) and for
     * bundled assets (LOCAL_); the language or locale code and, for assets, .xml are appended.
     */
    public static final String REMOTE_LANGUAGE_PARTIAL_FILEPATH = "languages_";
    public static final String LOCAL_LANGUAGE_PARTIAL_FILEPATH = "Language/language";
    public static final String LOCAL_FALLBACK_LANGUAGE_FILEPATH = "Language/language-en.xml";

    public static final String OBD_REMOTE_LANGUAGE_PARTIAL_FILEPATH = "obdlanguages_";
    public static final String OBD_LOCAL_LANGUAGE_PARTIAL_FILEPATH = "ObdLanguage/BDR_OBD_Translations";
    public static final String OBD_LOCAL_FALLBACK_LANGUAGE_FILEPATH = "ObdLanguage/BDR_OBD_Translations_en-GB.xml";

    /**
     * Last codes tried by getCurrentLanguage and getCurrentCountry when neither the saved
     * preference nor the device locale matches an available entry.
     */
    private static final String FALLBACK_LANGUAGE = "en";
    private static final String FALLBACK_COUNTRY = "GB";

    private static final String TAG = "LanguageParser";

    /**
     * Holds UI texts by id; filled by parseXmlSystemLanguageFile and never cleared, so ids missing
     * from a newly parsed file keep their earlier text.
     */
    private final Map<String, String> m_textStrings;
    /**
     * Holds OBD texts keyed by point name plus suffix, or by enum name, underscore and enum value.
     */
    private final Map<String, String> m_obdTextString;
    /**
     * Filled once by the constructor from the JSON assets and returned directly by the getters;
     * they stay empty if an asset cannot be read.
     */
    private final List<Language> m_availableLanguages;
    private final List<Country> m_availableCountries;
    /**
     * Copy-on-write lists, so listeners may be added or removed while a notification loop is
     * running; the loop sees the list as it was when it started.
     */
    private final List<LanguageUpdatedListener> m_languageUpdatedListeners;
    private final List<CountryUpdatedListener> m_countryUpdatedListeners;
    private final Logger m_logger;
    private final AssetProvider m_assetProvider;
    private final Preferences m_preferences;
    /**
     * Maps a language code to the locale string used for OBD files when the exact language-country
     * file is absent; stays an empty object if the asset fails, so every lookup then fails.
     */
    private JSONObject fallbackLanguages =  new JSONObject();

    private static final String PREFERENCES_LANGUAGE = "preferences.language";
    private static final String PREFERENCES_CURRENT_LANGUAGE = "preferences.current.language";
    private static final String PREFERENCES_CURRENT_COUNTRY = "preferences.current.country";

    /**
     * Set only when an OBD file holds a Property named ObdVersion; null until then.
     */
    private String m_obdLangaugeVersion = null;

    /**
     * Each of the three JSON assets is read in its own try block, so a failure in one is logged
     * and leaves only its own field at its default.
     */
    public LanguageParser(Logger logger, AssetProvider assetProvider,
                           Preferences preferences) {
        this.m_textStrings = new ConcurrentHashMap<>();
        this.m_obdTextString = new ConcurrentHashMap<>();
        this.m_availableLanguages = new ArrayList<>();
        this.m_availableCountries = new ArrayList<>();
        this.m_languageUpdatedListeners = new CopyOnWriteArrayList<>();
        this.m_countryUpdatedListeners = new CopyOnWriteArrayList<>();
        this.m_logger = logger;
        this.m_assetProvider = assetProvider;
        this.m_preferences = preferences;
        // Must run before any retrieveString or saveString on the language preferences.
        this.m_preferences.initializePreferences(PREFERENCES_LANGUAGE);
        try {
            fallbackLanguages = new JSONObject(m_assetProvider.getStringFromAsset("I18n/fallback_languages.json"));
        } catch (IOException e) {
            m_logger.errorLog(TAG, "Could not read the fallback json", e);
        } catch (JSONException e) {
            m_logger.errorLog(TAG, "Could not parse the fallback json",e);
        }

        try {
            // Each key of the JSON object is a language code and its value the display name,
            // giving one Language per key.
            JSONObject languages = new JSONObject(m_assetProvider.getStringFromAsset("I18n/available_languages.json"));
            JSONArray languageCodes = languages.names();
            for (int i = 0; i < languageCodes.length(); i++) {
                String languageCode = languageCodes.getString(i);
                this.m_availableLanguages.add(new Language(languageCode, languages.getString(languageCode)));
            }
        } catch (IOException e) {
            m_logger.errorLog(TAG, "Could not read the languages json", e);
        } catch (JSONException e) {
            m_logger.errorLog(TAG, "Could not parse the languages json",e);
        }

        try {
            // Same key-to-name layout as the languages asset, giving one Country per key.
            JSONObject countries = new JSONObject(m_assetProvider.getStringFromAsset("I18n/available_countries.json"));
            JSONArray countryCodes = countries.names();
            for (int i = 0; i < countryCodes.length(); i++) {
                String countryCode = countryCodes.getString(i);
                this.m_availableCountries.add(new Country(countryCode, countries.getString(countryCode)));
            }
        } catch (IOException e) {
            m_logger.errorLog(TAG, "Could not read the countries json", e);
        } catch (JSONException e) {
            m_logger.errorLog(TAG, "Could not parse the countries json",e);
        }
    }

    /**
     * Never returns null: an id absent from the map yields a marker string, for example id 42
     * gives "Missing: 42", so gaps show on screen.
     */
    public String textForId(String id) {
        String text = m_textStrings.get(id);
        if (text == null) {
            return String.format("Missing: %s", id);
        }
        return text;
    }

    /**
     * Returns null when the key is absent, unlike textForId.
     */
    public String obdTextForId(String id) {
        return m_obdTextString.get(id);
    }

    public List<Language> getAvailableLanguages() {
        return m_availableLanguages;
    }

    public List<Country> getAvailableCountries() { return m_availableCountries; }

    /**
     * Parses the OBD file on first use; if the file holds no ObdVersion property the version stays
     * null and every call parses again.
     */
    public String getObdLanguageVersion() {
        if(m_obdLangaugeVersion == null) {
            parseObdFileForSystemLanguage();
        }

        return m_obdLangaugeVersion;
    }

    /**
     * Both files are parsed before the loop so each listener already sees the new texts.
     */
    private void languageUpdated() {
        parseFileForSystemLanguage();
        parseObdFileForSystemLanguage();

        for(LanguageUpdatedListener languageUpdatedListener : m_languageUpdatedListeners) {
            languageUpdatedListener.languageUpdated();
        }
    }

    /**
     * Only notifies; the OBD file is not re-parsed here even though its file name includes the
     * country code.
     */
    private void countryUpdated() {
        for(CountryUpdatedListener countryUpdatedListener : m_countryUpdatedListeners) {
            countryUpdatedListener.countryUpdated();
        }
    }

    /**
     * Tries three codes in order: the saved preference, the device locale's language, then "en";
     * each must match an available language exactly, and the result is null if none does.
     */
    public Language getCurrentLanguage() {
        Language currentLanguage = languageForCode(m_preferences.retrieveString(PREFERENCES_CURRENT_LANGUAGE, null));
        if (currentLanguage == null) {
            currentLanguage = languageForCode(Locale.getDefault().getLanguage());
            if (currentLanguage == null) {
                currentLanguage = languageForCode(FALLBACK_LANGUAGE);
            }
        }
        return currentLanguage;
    }

    /**
     * The code is saved as given, even if it is not in the available list; getCurrentLanguage then
     * falls through to the device locale.
     */
    public void setCurrentLanguage(String languageCode) {
        m_preferences.saveString(languageCode, PREFERENCES_CURRENT_LANGUAGE);
        languageUpdated();
    }

    /**
     * Linear, case-sensitive scan; returns null for a null or unknown code.
     */
    private Language languageForCode(String languageCode) {
        if (languageCode == null) {
            return null;
        }

        for (Language language : m_availableLanguages) {
            if (language.getLanguageCode().equals(languageCode)) {
                return language;
            }
        }
        return null;
    }

    /**
     * Same three-step resolution as getCurrentLanguage, using the device locale's country and
     * "GB".
     */
    public Country getCurrentCountry() {
        Country currentCountry = countryForCode(m_preferences.retrieveString(PREFERENCES_CURRENT_COUNTRY, null));
        if (currentCountry == null) {
            currentCountry = countryForCode(Locale.getDefault().getCountry());
            if (currentCountry == null) {
                currentCountry = countryForCode(FALLBACK_COUNTRY);
            }
        }
        return currentCountry;
    }

    public void setCurrentCountry(String countryCode) {
        m_preferences.saveString(countryCode, PREFERENCES_CURRENT_COUNTRY);
        countryUpdated();
    }

    private Country countryForCode(String countryCode) {
        if (countryCode == null) {
            return null;
        }

        for (Country country : m_availableCountries) {
            if (country.getCountryCode().equals(countryCode)) {
                return country;
            }
        }
        return null;
    }

    /**
     * Only falls back when the local file is absent or parseXmlSystemLanguageFile returns false,
     * that is, the closing language tag was not reached.
     */
    public void parseFileForSystemLanguage() {
        InputStream inputStream = inputStreamForSystemLanguage(REMOTE_LANGUAGE_PARTIAL_FILEPATH);
        if (inputStream == null || !parseXmlSystemLanguageFile(inputStream)) {
            /*
                If no local file appears to be present or if the file is corrupt, parse the bundled asset file
             */
            try {
                // For current language nl this opens the asset Language/language-nl.xml.
                String localLanguageFilePartialPath = String.format("%s-%s.xml", LOCAL_LANGUAGE_PARTIAL_FILEPATH, getCurrentLanguage().getLanguageCode());
                inputStream = m_assetProvider.getAsset(localLanguageFilePartialPath);
            } catch (IOException ioe) {
                m_logger.errorLog(TAG, String.format("Cannot find a local language file for the language: %s", getCurrentLanguage().getLanguageName()));
                try {
                    inputStream = m_assetProvider.getAsset(LOCAL_FALLBACK_LANGUAGE_FILEPATH);
                } catch (IOException e) {
                    m_logger.errorLog(TAG, String.format("Cannot find a fallback language file: %s", LOCAL_FALLBACK_LANGUAGE_FILEPATH));
                }
            }

            // The result of this second parse is not checked, so a failed asset parse is logged
            // only by its stack trace.
            if (inputStream != null) {
                parseXmlSystemLanguageFile(inputStream);
            } else {
                m_logger.errorLog(TAG, "None of the provided language files could be parsed, even the fallback failed!!");
            }
        }
    }

    /**
     * Returns true only when a closing language tag was seen and no exception occurred; texts are
     * put into the map as they are read, so a failed parse still leaves the entries read before
     * the failure.
     */
    private boolean parseXmlSystemLanguageFile(InputStream inputStream) {
        boolean allTextsRead;
        String id;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xmlPullParser = factory.newPullParser();

            // A null encoding lets the parser detect the encoding from the stream itself.
            xmlPullParser.setInput(inputStream, null);

            int eventType = xmlPullParser.getEventType();
            allTextsRead = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                String name;

                // Null for events without a name, such as the document start; it is only
                // dereferenced for start tags.
                name = xmlPullParser.getName();

                switch (eventType) {
                    case XmlPullParser.END_TAG:

                        if (xmlPullParser.getName().equalsIgnoreCase(LANGUAGE)) {
                            allTextsRead = true;
                        }
                        break;

                    case XmlPullParser.START_TAG:

                        if (name.equalsIgnoreCase(TEXT)) {

                            id = xmlPullParser.getAttributeValue("", TEXT_ID);
                            String value = xmlPullParser.getAttributeValue("", TEXT_VALUE);
                            // Turns each literal backslash-n pair in the attribute into a carriage
                            // return and line feed.
                            value = value.replace("\\n", "\r\n");

                            // A text element without a value attribute makes replace throw, which
                            // ends the parse with false.
                            m_textStrings.put(id, value);
                        }

                        break;

                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed on every path, so the caller must not reuse it after this call.
            closeInputStream(inputStream);
        }
        return allTextsRead;
    }


    /**
     * Like parseFileForSystemLanguage but for OBD texts, whose local file names use a
     * language-country locale, and with the second parse result also checked.
     */
    public void parseObdFileForSystemLanguage() {
        InputStream inputStream = inputStreamForSystemLocale(OBD_REMOTE_LANGUAGE_PARTIAL_FILEPATH);
        if (inputStream == null || !parseXmlObdLanguageFile(inputStream)) {
            /*
                If no local file appears to be present or if the file is corrupt, parse the bundled asset file
             */
            try {
                // For language nl and country BE this opens
                // ObdLanguage/BDR_OBD_Translations_nl-BE.xml.
                String localLanguageFilepath = String.format("%s_%s-%s.xml", OBD_LOCAL_LANGUAGE_PARTIAL_FILEPATH,
                        getCurrentLanguage().getLanguageCode(), getCurrentCountry().getCountryCode());

                inputStream = m_assetProvider.getAsset(localLanguageFilepath);

            } catch (IOException ioe) {
                m_logger.errorLog(TAG, String.format("Cannot find a local obd language file for the language: %s", getCurrentLanguage().getLanguageName()));
                try {
                    inputStream = m_assetProvider.getAsset(OBD_LOCAL_FALLBACK_LANGUAGE_FILEPATH);
                } catch (IOException e) {
                    m_logger.errorLog(TAG, String.format("Cannot find a obd fallback language file: %s", OBD_LOCAL_FALLBACK_LANGUAGE_FILEPATH));
                }
            }

            if (inputStream == null || !parseXmlObdLanguageFile(inputStream)) {
                m_logger.errorLog(TAG, "None of the provided obd language files could be parsed, even the fallback failed!!");
            }
        }
    }

    /**
     * Same success rule as parseXmlSystemLanguageFile, here requiring a closing Translations tag;
     * the description and enum entries depend on the state carried between elements in currentName
     * and enumName.
     */
    private boolean parseXmlObdLanguageFile(InputStream inputStream) {
        boolean allTextsRead;
        String currentName = null;
        String enumName = null;


        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xmlPullParser = factory.newPullParser();

            xmlPullParser.setInput(inputStream, null);

            int eventType = xmlPullParser.getEventType();
            allTextsRead = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xmlPullParser.getName();

                switch (eventType) {
                    case XmlPullParser.END_TAG:

                        if (xmlPullParser.getName().equalsIgnoreCase(TRANSLATIONS)) {
                            allTextsRead = true;
                        }
                        break;

                    case XmlPullParser.START_TAG:

                        if (name.equalsIgnoreCase(METADATA_POINT)) {
                            // Stays set for all following description elements until the next
                            // MetaDataPoint, so descriptions are tied to the nearest preceding
                            // point.
                            currentName = xmlPullParser.getAttributeValue("", METADATA_POINT_NAME);
                        } else if (name.equalsIgnoreCase(SHORT_DESCRIPTION)) {
                            if (currentName != null) {
                                // nextText reads the element's text and moves the parser to its
                                // end tag, so the following next() continues after the element.
                                m_obdTextString.put(currentName + SHORT_SUFFIX, xmlPullParser.nextText());
                            }
                        } else if (name.equalsIgnoreCase(MEDIUM_DESCRIPTION)) {
                            if (currentName != null) {
                                m_obdTextString.put(currentName + MEDIUM_SUFFIX, xmlPullParser.nextText());
                            }

                        } else if (name.equalsIgnoreCase(LONG_DESCRIPTION)) {
                            if (currentName != null) {
                                m_obdTextString.put(currentName + LONG_SUFFIX, xmlPullParser.nextText());
                            }

                        } else if (name.equalsIgnoreCase(ENUM)) {
                            // Applies to every later EnumValue until the next Enum element.
                            enumName = xmlPullParser.getAttributeValue("", ENUM_NAME);
                        } else if (name.equalsIgnoreCase(ENUM_VALUE)) {
                            String enumValueName = xmlPullParser.getAttributeValue("", ENUM_VALUE_VALUE);
                            String enumValueDescription = xmlPullParser.getAttributeValue("", ENUM_VALUE_DESCRIPTION);
                            // For enum Mode and value 3 the key is Mode_3 and the entry is the
                            // Description attribute.
                            m_obdTextString.put(enumName + "_" + enumValueName, enumValueDescription);
                        } else if (name.equalsIgnoreCase(PROPERTY)) {
                            String propertyName = xmlPullParser.getAttributeValue("", PROPERTY_NAME);
                            // A Property without a Name attribute throws here and the whole parse
                            // returns false.
                            if(propertyName.equalsIgnoreCase(OBD_VERSION)) {
                                m_obdLangaugeVersion = xmlPullParser.getAttributeValue("", PROPERTY_VALUE);
                            }
                        }

                        break;

                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeInputStream(inputStream);
        }
        return allTextsRead;
    }

    /**
     * A close failure is only logged, so callers see the parse result unchanged.
     */
    private void closeInputStream(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            m_logger.errorLog(TAG, "Could not close the language file", e);
        }
    }

    /**
     * For language nl this opens the local file languages_nl; English alone has a second try,
     * languages_gb.
     */
    private InputStream inputStreamForSystemLanguage(String partialFileName) {
        String externalStorageFileName = String.format("%s%s", partialFileName, getCurrentLanguage().getLanguageCode());

        InputStream inputStream = m_assetProvider.inputStreamFromLocalFile(externalStorageFileName);
        if (inputStream == null && getCurrentLanguage().getLanguageCode().equals(Locale.ENGLISH.getLanguage())) {
            inputStream = m_assetProvider.inputStreamFromLocalFile(String.format("%s%s", partialFileName, "gb"));
        }
        return inputStream;
    }

    /**
     * Tries three local names in order, for example obdlanguages_nl-BE, then obdlanguages_ plus
     * the fallback locale listed for nl, then obdlanguages_en-GB; returns null if all are absent.
     */
    private InputStream inputStreamForSystemLocale(String partialFileName) {
        String locale = String.format("%s-%s", getCurrentLanguage().getLanguageCode(), getCurrentCountry().getCountryCode());
        String externalStorageFileName = String.format("%s%s", partialFileName, locale);
        InputStream inputStream = m_assetProvider.inputStreamFromLocalFile(externalStorageFileName);

        if (inputStream == null) {
            String fallbackLocale = getFallbackLocale(getCurrentLanguage().getLanguageCode());
            if(fallbackLocale != null) {
                externalStorageFileName = String.format("%s%s", partialFileName, fallbackLocale);
                inputStream = m_assetProvider.inputStreamFromLocalFile(externalStorageFileName);
            }
        }

        if(inputStream == null) {
            externalStorageFileName = String.format("%s%s", partialFileName, "en-GB");
            inputStream = m_assetProvider.inputStreamFromLocalFile(externalStorageFileName);
        }
        return inputStream;
    }

    /**
     * Returns null and logs when the key is absent or fallbackLanguages is empty.
     */
    private String getFallbackLocale(String key) {
        try {
            return fallbackLanguages.getString(key);
        } catch (JSONException e) {
            m_logger.errorLog(TAG, "Could not obtain preferred language", e);
        }
        return null;
    }

    @SuppressWarnings("unused")
    private InputStream assetsInputStreamForSystemLocale(String partialFileName) {
        String locale = String.format("%s-%s", getCurrentLanguage().getLanguageCode(), getCurrentCountry().getCountryCode());
        String assetsFilename = String.format("%s%s.xml", partialFileName, locale);
        InputStream inputStream = getAssetInputStream(assetsFilename);

        if (inputStream == null) {
            String fallbackLocale = getFallbackLocale(getCurrentLanguage().getLanguageCode());
            if(fallbackLocale != null) {
                assetsFilename = String.format("%s%s.xml", partialFileName, fallbackLocale);
                inputStream = getAssetInputStream(assetsFilename);
            }
        }

        if(inputStream == null) {
            assetsFilename = String.format("%s%s.xml", partialFileName, "en-GB");
            inputStream = getAssetInputStream(assetsFilename);
        }
        return inputStream;
    }

    /**
     * Turns a missing asset into null so callers can chain attempts with null checks.
     */
    private InputStream getAssetInputStream(String assetsFilename) {
        InputStream inputStream;
        try {
            inputStream = m_assetProvider.getAsset(assetsFilename);
        } catch (IOException ioe) {
            inputStream = null;
        }
        return inputStream;
    }

    /**
     * Adding the same listener twice stores it twice and it is notified twice; each remove call
     * drops one occurrence.
     */
    public void setLanguageUpdatedListener(LanguageUpdatedListener languageUpdatedListener) {
        m_languageUpdatedListeners.add(languageUpdatedListener);
    }

    public void removeLanguageUpdatedListener(LanguageUpdatedListener languageUpdatedListener) {
        m_languageUpdatedListeners.remove(languageUpdatedListener);
    }

    public void setCountryUpdatedListener(CountryUpdatedListener countryUpdatedListener) {
        m_countryUpdatedListeners.add(countryUpdatedListener);
    }

    public void removeCountryUpdatedListener(CountryUpdatedListener countryUpdatedListener) {
        m_countryUpdatedListeners.remove(countryUpdatedListener);
    }

}
