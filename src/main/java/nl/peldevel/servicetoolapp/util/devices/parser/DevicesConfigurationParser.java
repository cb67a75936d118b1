/*
 * Reads the devices configuration XML named by the controller's device name and builds a nested
 * map. Each protocol number maps to a protocol map holding "protocol.nr", "name" and a
 * "boilertypes" map. That map in turn maps each boiler code to a map of "boilercode",
 * "manufacturer.nr" and "configname". Only start tags are handled, so the current protocol number
 * persists from one protocol tag to the next. Parse and I/O errors are logged and the partly
 * filled map is returned.
 */
package nl.peldevel.servicetoolapp.util.devices.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.content.ServiceController;
import nl.peldevel.servicetoolapp.util.storage.StorageAccess;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the devices configuration file into a map of protocols and their boiler types.
 */
public class DevicesConfigurationParser {

    private final AppLogger logger;

    public DevicesConfigurationParser(final AppLogger logger) {
        this.logger = logger;
    }

    /**
     * Parse devices configuration given by the service controller.
     *
     * @param deviceStorage      The device internal storage.
     * @param serviceController The service controller.
     * @return A map containing the devices, or null if the file could not be opened.
     */
    public Map<Integer, Object> parseDevices(final StorageAccess deviceStorage, final ServiceController serviceController) {
        final Map<Integer, Object> deviceMap = new HashMap<Integer, Object>();
        InputStream stream = null;
        try {
            final XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(false);
            final XmlPullParser parser = parserFactory.newPullParser();
            stream = deviceStorage.openInternalFile(serviceController.getDeviceName());
            // Returns null when no stream is available, which callers must tell apart from an
            // empty map for a file with no protocols; the finally block then has nothing to close.
            if (stream == null) {
                return null;
            }
            parser.setInput(stream, null);
            Integer protocolNr = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                final String tag = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (tag.equalsIgnoreCase("protocol")) {
                            final Map<String, Object> protoMap = new HashMap<String, Object>();
                            // A repeated protocol number replaces the earlier protocol map,
                            // dropping the boiler types already filed under it.
                            protocolNr = Integer.parseInt(parser.getAttributeValue("", "protocol.nr"));
                            protoMap.put("protocol.nr", protocolNr);
                            protoMap.put("name", parser.getAttributeValue("", "name"));
                            protoMap.put("boilertypes", new HashMap<Integer, Object>());
                            deviceMap.put(protocolNr, protoMap);
                        } else if (tag.equalsIgnoreCase("boilertype") && protocolNr != null) {
                            // Boiler types before the first protocol tag are skipped; after one,
                            // they are filed under the latest protocol read, even past its closing
                            // tag.
                            final Map<String, Object> boilerMap = new HashMap<String, Object>();
                            // This boiler map is filed under the current protocol's "boilertypes"
                            // map. The cast there holds because protocolNr is only set together
                            // with a put of a protocol map whose "boilertypes" entry is a HashMap
                            // keyed by Integer. A repeated boiler code within one protocol
                            // overwrites the earlier entry.
                            final Integer boilerCode = Integer.parseInt(parser.getAttributeValue("", "boilercode"));
                            boilerMap.put("boilercode", boilerCode);
                            boilerMap.put("manufacturer.nr", Integer.parseInt(parser.getAttributeValue("", "manufacturer.nr")));
                            boilerMap.put("configname", parser.getAttributeValue("", "configname"));

                            //noinspection unchecked
                            ((Map<Integer, Object>) ((Map) deviceMap.get(protocolNr)).get("boilertypes")).put(boilerCode, boilerMap);
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            logger.logErrorWithCause("DevicesConfigurationParser", "Exception while parsing devices configuration", e);
        } catch (IOException e) {
            logger.logErrorWithCause("DevicesConfigurationParser", "Exception while parsing devices configuration", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.logErrorWithCause("DevicesConfigurationParser", "Exception while closing devices configuration", e);
                }
            }
        }
        return deviceMap;
    }
}
