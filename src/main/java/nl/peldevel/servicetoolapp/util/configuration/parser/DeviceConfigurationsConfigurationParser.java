/*
 * Reads the devices configuration XML from the local file whose path ContentManager gives. It
 * builds a nested map from protocol number to protocol data, and each protocol holds its boiler
 * types keyed by boiler code. The method streams through start tags, attaching each boiler type to
 * the protocol seen most recently. It returns null when the file cannot be opened, and otherwise
 * returns whatever was collected, even after a logged parse or IO error.
 */
package nl.peldevel.servicetoolapp.util.configuration.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.business.content.ContentManager;
import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.log.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceConfigurationsConfigurationParser {
    public static final String DEVICE_CONFIG = "DeviceConfiguration";

    public static final String PROTOCOL = "protocol";
    public static final String PROTOCOL_NAME = "name";
    public static final String PROTOCOL_NR = "protocol.nr";

    public static final String BOILERTYPES = "boilertypes";
    public static final String BOILERTYPE = "boilertype";
    public static final String BOILERCODE = "boilercode";
    public static final String MANUFACTURER_NR = "manufacturer.nr";
    public static final String CONFIGNAME = "configname";

    private static final String TAG = "DevicesConfigurationParser";

    private final Logger m_logger;

    public DeviceConfigurationsConfigurationParser(final Logger logger) {
        m_logger = logger;
    }

    /**
     * For example, <protocol protocol.nr="3" name="A"><boilertype boilercode="12"
     * manufacturer.nr="4" configname="c"/></protocol> yields {3: {protocol.nr: 3, name: "A",
     * boilertypes: {12: {boilercode: 12, manufacturer.nr: 4, configname: "c"}}}}.
     */
    public Map<Integer, Object> parseDeviceConfigurationsConfiguration(final AssetProvider assetProvider, final ContentManager contentManager) {
        final Map<Integer, Object> result = new HashMap<>();

        try {
            final XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            // With namespaces off, attributes are looked up below using the empty namespace "".
            xmlFactoryObject.setNamespaceAware(false);
            final XmlPullParser parser = xmlFactoryObject.newPullParser();

            final InputStream stream = assetProvider.inputStreamFromLocalFile(contentManager.getDevicesConfigurationPath());
            // Callers get null here, not an empty map, so they can tell a missing file apart from
            // a file with no protocols.
            if (stream == null) {
                // Can't load the devices configuration because it doesn't exist
                return null;
            }

            try {
            parser.setInput(stream, null);
            int event = parser.getEventType();

            // The protocol number is set at each protocol start tag and never cleared. A
            // boilertype tag is ignored before the first protocol, and after that it attaches to
            // the most recent one.
            Integer currentProtocolNr = null;
            Integer currentBoilerCode;
            Map<String, Object> currentProtocol;
            Map<String, Object> currentBoilerType;

            while (event != XmlPullParser.END_DOCUMENT) {
                // getName gives null for non-tag events, but it is only dereferenced in the
                // START_TAG branch.
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        if (name.equalsIgnoreCase(PROTOCOL)) {
                            currentProtocol = new HashMap<>();
                            // A missing or non-numeric protocol.nr makes parseInt throw
                            // NumberFormatException. That exception is unchecked and not caught
                            // here, so it leaves this method.
                            currentProtocolNr = Integer.parseInt(parser.getAttributeValue("", PROTOCOL_NR));
                            currentProtocol.put(PROTOCOL_NR, currentProtocolNr);
                            currentProtocol.put(PROTOCOL_NAME, parser.getAttributeValue("", PROTOCOL_NAME));
                            final Map<Integer, Object> currentBoilerTypes = new HashMap<>();
                            currentProtocol.put(BOILERTYPES, currentBoilerTypes);

                            // A repeated protocol number replaces the earlier entry, which drops
                            // the boiler types already collected under it.
                            result.put(currentProtocolNr, currentProtocol);
                        } else if (name.equalsIgnoreCase(BOILERTYPE) && currentProtocolNr != null) {
                            currentBoilerType = new HashMap<>();
                            currentBoilerCode = Integer.parseInt(parser.getAttributeValue("", BOILERCODE));
                            currentBoilerType.put(BOILERCODE, currentBoilerCode);
                            currentBoilerType.put(MANUFACTURER_NR, Integer.parseInt(parser.getAttributeValue("", MANUFACTURER_NR)));
                            currentBoilerType.put(CONFIGNAME, parser.getAttributeValue("", CONFIGNAME));
                            // The protocol map is fetched back from the result map through
                            // unchecked casts, because the local protocol variable is not assigned
                            // on every path the compiler can see.
                            final Map<Integer, Object> boilerTypes = (Map<Integer, Object>) ((Map<String, Object>) result.get(currentProtocolNr)).get(BOILERTYPES);

                            // A repeated boiler code within one protocol overwrites the earlier
                            // boiler type.
                            boilerTypes.put(currentBoilerCode, currentBoilerType);
                        }
                        break;
                    }
                    default:
                        break;
                }
                event = parser.next();
            }
            } finally {
                // The stream is closed even when parsing throws. An IOException from close is
                // caught by the outer handler below.
                stream.close();
            }
        } catch (XmlPullParserException e) {
            // Parse and IO errors are logged, and the partly filled map is still returned.
            m_logger.errorLog(TAG, "Exception while parsing devices configuration", e);
        } catch (IOException e) {
            m_logger.errorLog(TAG, "Exception while parsing devices configuration", e);
        }

        return result;
    }
}
