/*
 * Reads the branding XML asset once, in the constructor, into three string maps (properties,
 * colors, passwords) plus a brand id, and serves lookups from them afterwards. The constructor
 * pull-parses the whole document and keys each map by a fixed attribute of its element type. It
 * logs parse and read errors rather than throwing, so a broken file leaves the maps partly or
 * fully empty. getHexColor turns a stored comma-separated decimal colour into a hex string.
 */
package nl.peldevel.servicetoolapp.util.branding;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.util.storage.StorageAccess;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BrandingConfig
{

    /**
     * Holds the three maps under fixed keys; the getters cast them back to Map<String, String>, so
     * only such maps may be stored here.
     */
    private final Map<String, Object> storage;
    /**
     * Id attribute of the last brand element read; null if none was found.
     */
    private String sections;

    /**
     * Constructs a branding object
     *
     * @param storage The storage access interface
     */
    public BrandingConfig(StorageAccess storage, AppLogger logger)
    {
        this.storage = new ConcurrentHashMap<>();
        Map<String, String> properties = new HashMap<>();
        Map<String, String> colors = new HashMap<>();
        Map<String, String> passwords = new HashMap<>();

        this.storage.put("properties", properties);
        this.storage.put("colors", colors);
        this.storage.put("passwords", passwords);

        InputStream input = null;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);

            XmlPullParser xpp = factory.newPullParser();
            input = storage.openAsset("BrandedConfiguration/BrandConfiguration.xml");
            xpp.setInput(input, null);

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // getName is null for events other than tags, so it is only used inside the
                // START_TAG branch.
                String elementName = xpp.getName();

                if (eventType == XmlPullParser.START_TAG)
                {
                    if (elementName.equalsIgnoreCase("brand"))
                    {
                        sections = xpp.getAttributeValue("", "id");
                    }
                    else if (elementName.equalsIgnoreCase("property"))
                    {
                        // Element names match case-insensitively; a repeated key overwrites the
                        // earlier value, and a missing attribute stores null.
                        properties.put(xpp.getAttributeValue("", "name"), xpp.getAttributeValue("", "value"));
                    }
                    else if (elementName.equalsIgnoreCase("color"))
                    {
                        colors.put(xpp.getAttributeValue("", "id"), xpp.getAttributeValue("", "rgb"));
                    }
                    else if (elementName.equalsIgnoreCase("password"))
                    {
                        passwords.put(xpp.getAttributeValue("", "userlevel"), xpp.getAttributeValue("", "value"));
                    }
                }

                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException ex)
        {
            // Parsing stops at the first error; entries read before it stay in the maps.
            logger.logErrorWithCause("BrandingParser", "Exception while parsing devices configuration", ex);
        }
        catch (IOException ex)
        {
            logger.logErrorWithCause("BrandingParser", "Exception while parsing devices configuration", ex);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException ex)
                {
                    logger.logErrorWithCause("BrandingParser", "Exception while closing devices configuration", ex);
                }
            }
        }
    }

    public String getBrandId()
    {
        return sections;
    }

    /**
     * Provides the color in a HEX format
     *
     * @param id The color's id
     * @return The color in a HEX format
     */
    public String getHexColor(String id)
    {
        // The id must be present with a value of at least three comma-separated decimal integers,
        // each expected in 0–255; further components are ignored.
        String value = ((Map<String, String>) storage.get("colors")).get(id);
        String[] rgb = value.split(",");
        String colorString = "#";

        // only the red, green and blue components are used
        for (int i = 0; i < 3; i++)
        {
            String shex = Integer.toHexString(Integer.parseInt(rgb[i]));
            // Pads single-digit values to two digits, e.g. "255,8,0" gives ff, 08 and 00, so the
            // result is #ff0800.
            if (shex.length() == 1)
            {
                shex = "0" + shex;
            }
            colorString += shex;
        }

        return colorString;
    }

    /**
     * Provides the password for the given user level
     *
     * @param key The password's key
     * @return The password
     */
    public String getPassword(String key)
    {
        // Returns null when no password element had this userlevel.
        return ((Map<String, String>) storage.get("passwords")).get(key);
    }

    /**
     * Provides the property
     *
     * @param key The property key
     * @return The property
     */
    public String getProperty(String key)
    {
        return ((Map<String, String>) storage.get("properties")).get(key);
    }
}
