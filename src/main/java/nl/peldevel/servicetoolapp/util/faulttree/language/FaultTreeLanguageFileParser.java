package nl.peldevel.servicetoolapp.util.faulttree.language;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.util.logging.AppLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the language file for devices fault tree documentation.
 */
public class FaultTreeLanguageFileParser {

    // Parameters
    private final Map<String, String> texts = new ConcurrentHashMap<String, String>();
    private final AppLogger logger;

    /**
     * Constructor of the FaultTreeLanguageFileParser object
     *
     * @param logger the application logging object
     */
    public FaultTreeLanguageFileParser(AppLogger logger) {
        this.logger = logger;
    }

    /**
     * Parses the xml language data from the given stream
     *
     * @param stream the input stream of the file
     */
    public void parse(InputStream stream) {
        try {
            // Try and parse the stream with our language data
            XmlPullParserFactory pf = XmlPullParserFactory.newInstance();
            // With namespaces off, attributes are read with the empty namespace "".
            pf.setNamespaceAware(false);

            XmlPullParser xpp = pf.newPullParser();
            // A null encoding lets the parser detect it from the document.
            xpp.setInput(stream, null);

            // Parsing loop
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = xpp.getName();
                // The event check runs first, so getName() is only used on start tags; it is null
                // on other events. The tag name matches in any case. A later text with the same id
                // replaces an earlier one. ConcurrentHashMap rejects null, so a text element
                // without an id or value attribute throws NullPointerException, which is not
                // caught here.
                if (eventType == XmlPullParser.START_TAG && tagName.equalsIgnoreCase("text"))
                    texts.put(xpp.getAttributeValue("", "id"), xpp.getAttributeValue("", "value"));

                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // A parse error stops reading, but entries already stored stay in the map. Repeated
            // calls add to the same map.
            logger.logErrorWithCause("FaultTreeLanguageFileParser", "Exception while parsing devices fault tree documentation", e);
        } catch (IOException e) {
            logger.logErrorWithCause("FaultTreeLanguageFileParser", "Exception while parsing devices fault tree documentation", e);
        }
    }

    /**
     * Gets a description text from the languagefile.
     *
     * @param key ID of the description text
     * @return The description text or <code>null</code>, if there is no description for the ID.
     */
    public String getText(String key) {
        // ConcurrentHashMap.get throws NullPointerException for a null key.
        return texts.get(key);
    }

}
