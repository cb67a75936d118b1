/*
 * Reads BrandedConfiguration/BrandConfiguration.xml once in the constructor with an XmlPullParser.
 * It keeps the brand id plus three attribute maps, for properties, colors and passwords, grouped
 * in m_brandingInformation. The getters afterwards only look values up in these maps. Only start
 * tags are examined, and matching is case-insensitive and ignores nesting, so a property tag
 * anywhere in the file is collected. A parse or read error is logged and keeps whatever was stored
 * up to that point, so any lookup may return null.
 */
package nl.peldevel.servicetoolapp.util.branding;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.log.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BrandingParser{
	public static final String BRAND	= "brand";
	public static final String BRAND_ID	= "id";

    public static final String PROPERTIES			= "properties";
    public static final String PROPERTY				= "property";
    public static final String PROPERTY_NAME		= "name";
    public static final String PROPERTY_VALUE		= "value";

    public static final String COLORS		= "colors";
    public static final String COLOR		= "color";
    public static final String COLOR_ID		= "id";
    public static final String COLOR_RGB	= "rgb";

    public static final String PASSWORDS		= "passwords";
    public static final String PASSWORD			= "password";
    public static final String USER_LEVEL		= "userlevel";
    public static final String PASSWORD_VALUE	= "value";

    private static final String TAG = "BrandingParser";

    private String          	  m_brandId;
    /**
     * Outer map keyed by PROPERTIES, COLORS and PASSWORDS. The three inner HashMaps are put in
     * before parsing starts, so the getters always find their group, even when reading the file
     * fails.
     */
    private final Map<String, Object> m_brandingInformation = new ConcurrentHashMap<>();
    public static final String PROPERTY_IDENTIFIER = "identifier";

    public BrandingParser(AssetProvider p_refAssetProvider, Logger p_refLogger){

        Map<String, Object> properties	=	new HashMap<>();
        Map<String, Object> colors		= 	new HashMap<>();
        Map<String, Object> passwords	=	new HashMap<>();

        m_brandingInformation.put(PROPERTIES, properties);
        m_brandingInformation.put(COLORS, colors);
        m_brandingInformation.put(PASSWORDS, passwords);

        XmlPullParserFactory factory;
        InputStream inputStream = null;
        try{
            factory			= XmlPullParserFactory.newInstance();
            // Without namespaces, attributes are looked up below with the empty namespace "".
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            inputStream	= p_refAssetProvider.getAsset("BrandedConfiguration/BrandConfiguration.xml");
            // A null encoding lets the parser determine the encoding itself.
            parser.setInput(inputStream, null);
            int	eventTag;

            for(eventTag = parser.getEventType(); eventTag != XmlPullParser.END_DOCUMENT; eventTag = parser.next()){
                // getName is null for text and other non-tag events, but it is only used in the
                // START_TAG branch.
                String xmlTag = parser.getName();
                switch (eventTag){
                    case XmlPullParser.START_TAG: {
                        // If a tag repeats, the later value replaces the earlier one, both for
                        // brand ids and for map keys. A missing attribute is stored as null, which
                        // HashMap accepts for keys and values.
                        if (xmlTag.equalsIgnoreCase(BRAND)) {
                            m_brandId	= parser.getAttributeValue("", BRAND_ID);
                        }else if (xmlTag.equalsIgnoreCase(PROPERTY)){
                            properties.put(parser.getAttributeValue("", PROPERTY_NAME), parser.getAttributeValue("", PROPERTY_VALUE));
                        }else if (xmlTag.equalsIgnoreCase(COLOR)){
                            colors.put(parser.getAttributeValue("", COLOR_ID), parser.getAttributeValue("", COLOR_RGB));
                        }else if (xmlTag.equalsIgnoreCase(PASSWORD)){
                            passwords.put(parser.getAttributeValue("", USER_LEVEL), parser.getAttributeValue("", PASSWORD_VALUE));
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            p_refLogger.errorLog(TAG, "Exception while parsing devices configuration", e);
        } catch (IOException e) {
            p_refLogger.errorLog(TAG, "Exception while parsing devices configuration", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    p_refLogger.errorLog(TAG, "Exception while closing devices configuration", e);
                }
            }
        }
    }

    public String getBrandId() {
        return m_brandId;
    }

    public String getProperty(String propertiesName){
        // Returns null for a name that was not in the file.
        Map<String, Object> properties = (Map)m_brandingInformation.get(PROPERTIES);
        return (String)properties.get(propertiesName);
    }

    /**
     * Turns a stored "r,g,b" decimal triple into "#rrggbb". For example, "255,0,10" gives ff, 0
     * and a, padded to "#ff000a". An unknown id, fewer than three parts, or spaces around the
     * numbers make this throw; parts after the third are ignored.
     */
    public String getColorString(String colorId){
        Map<String, Object> colors = (Map)m_brandingInformation.get(COLORS);
        String rgb = (String)colors.get(colorId);

        String[] colorValues = rgb.split(",");
        String hexValue =	"#";

        String red = Integer.toHexString(Integer.parseInt(colorValues[0]));
        String green = Integer.toHexString(Integer.parseInt(colorValues[1]));
        String blue = Integer.toHexString(Integer.parseInt(colorValues[2]));

        // Pads single hex digits to two, so components 0 to 255 always give six digits in total.
        // Larger values give longer strings.
        hexValue += (red.length() == 1 ? "0":"") + red;
        hexValue += (green.length() == 1 ? "0":"") + green;
        hexValue += (blue.length() == 1 ? "0":"") + blue;

        return hexValue;
    }

    public String getPassword(String userLevel){
        // Keyed by the userlevel attribute text exactly as written in the file.
        Map<String, Object> passwords = (Map)m_brandingInformation.get(PASSWORDS);
        return (String)passwords.get(userLevel);
    }
}
