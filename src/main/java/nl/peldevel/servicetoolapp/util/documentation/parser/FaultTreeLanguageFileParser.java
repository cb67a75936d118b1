package nl.peldevel.servicetoolapp.util.documentation.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.util.log.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XmlParser parsing the fault tree language file
 */
public class FaultTreeLanguageFileParser {
    private static final String TAG = "FaultTreeLanguageFileParser";
    //The texts main identifiers.
    public static final String TEXT = "text";
    public static final String TEXT_ID = "id";
    public static final String TEXT_VALUE = "value";

    /* All texts associated with an id from the xml file. */
    private final Map<String, String> m_textStrings = new ConcurrentHashMap<>();
    private final Logger m_logger;

    /**
     * Construct a FaultTreeLanguageFileParser object
     *
     * @param logger Use logger for error logging, null will throw a NPE
     **/
    public FaultTreeLanguageFileParser(Logger logger) {
        m_logger = logger;
    }

    /**
     * get the text associated with an ID.
     *
     * @param id id of the text
     * @return the text, or null when the id is unknown
     */
    public String textForId(String id) {
        // Returns null when the id was never parsed or no file has been parsed yet.
        return m_textStrings.get(id);
    }

    /**
     * parse the language file.
     *
     * @param languageFileData stream with the xml content of the language file
     */
    public void parseLanguageFile(InputStream languageFileData) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            // With namespaces off, attributes are looked up with the empty namespace below.
            parserFactory.setNamespaceAware(false);

            XmlPullParser parser = parserFactory.newPullParser();
            // A null encoding lets the parser take it from the document itself.
            parser.setInput(languageFileData, null);

            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                String tagName = parser.getName();

                // getName() is null for text and document events; checking START_TAG first keeps
                // equalsIgnoreCase from running on those events.
                if (eventType == XmlPullParser.START_TAG && tagName.equalsIgnoreCase(TEXT)) {
                    String id = parser.getAttributeValue("", TEXT_ID);
                    String text = parser.getAttributeValue("", TEXT_VALUE);
                    // A later duplicate id overwrites the earlier text. Both attributes must be
                    // present, because ConcurrentHashMap accepts no null keys or values.
                    m_textStrings.put(id, text);
                }
            }
        } catch (XmlPullParserException e) {
            // Parsing stops at the first error; texts read before it stay in the map.
            m_logger.errorLog(TAG, "Exception while parsing devices fault tree documentation", e);
        } catch (IOException e) {
            m_logger.errorLog(TAG, "Exception while parsing devices fault tree documentation", e);
        }
    }

    /**
     * Return current language, always English
     *
     * @return currentLanguage
     */
    public String getCurrentLanguage() {
        return "en";
    }
}
