/*
 * Reads the device configuration XML named by the controller's serial number with a pull parser
 * and builds a map from a running index to DeviceEntry objects. A protocol tag sets the protocol
 * number that the device tags after it inherit. Each device tag creates an entry, and the
 * deviceapp and property tags that follow fill in that entry until its end tag. Parse and I/O
 * errors are logged and whatever was collected is returned, and an opened stream is always closed.
 */
package nl.peldevel.servicetoolapp.util.devices.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.content.ServiceController;
import nl.peldevel.servicetoolapp.util.storage.StorageAccess;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the device configuration file into device entries keyed by their running index.
 */
public class DeviceConfigurationParser {

    private final AppLogger logger;

    public DeviceConfigurationParser(final AppLogger logger) {
        this.logger = logger;
    }

    /**
     * Parse devices configuration given by the service controller.
     *
     * @param deviceStorage      The device internal storage.
     * @param serviceController The service controller.
     * @return A map containing the devices that were parsed.
     */
    public Map<String, Object> parseDevices(final StorageAccess deviceStorage, final ServiceController serviceController) {
        // Keys are the running index as text ("1", "2", ...), so file order survives only in the
        // key values, not in the map's iteration order.
        final Map<String, Object> devices = new ConcurrentHashMap<String, Object>();
        InputStream stream = null;
        try {
            final XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(false);
            final XmlPullParser parser = pullParserFactory.newPullParser();
            stream = deviceStorage.openInternalFile(serviceController.getSerialNumber());
            parser.setInput(stream, null);
            int eventType = parser.getEventType();
            Integer protocolNr = null;
            // Counts only devices accepted inside a protocol, so the first accepted device gets
            // index 1.
            Integer index = 0;
            DeviceEntry device = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and other non-tag events; it is dereferenced only in
                // the two tag cases below.
                final String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("protocol")) {
                            if (parser.getAttributeValue("", "protocol.nr") != null) {
                                // A protocol tag without this attribute leaves protocolNr
                                // unchanged, which after a closing protocol tag means null, so its
                                // devices are skipped.
                                protocolNr = Integer.parseInt(parser.getAttributeValue("", "protocol.nr"));
                            }
                        } else if (name.equalsIgnoreCase("device")) {
                            if (protocolNr == null) {
                                // This break leaves only the switch, so parsing goes on with the
                                // next event. The device takes no index, and device stays null, so
                                // its deviceapp and property children are ignored too.
                                break;
                            }

                            index++;
                            device = new DeviceEntry();
                            device.setIndex(index);
                            device.setProtocolNr(protocolNr);
                            device.setManufacturerNr(Integer.parseInt(parser.getAttributeValue("", "manufacturer.nr")));
                            device.setBoilerCode(Long.parseLong(parser.getAttributeValue("", "boilercode")));

                            final String du = parser.getAttributeValue("", "du");
                            if (du.length() > 0) {
                                device.setDataUnit(du);
                            } else {
                                // An empty du attribute is stored as "x", and the same rule
                                // applies to df below.
                                device.setDataUnit("x");
                            }

                            final String dataFormat = parser.getAttributeValue("", "df");

                            if (dataFormat.length() > 0) {
                                device.setDataFormat(dataFormat);
                            } else {
                                device.setDataFormat("x");
                            }

                            final String parameter = parser.getAttributeValue("", "parameter");
                            // An empty value or "x" leaves the parameter unset, so getParameter
                            // reports -1; for parameter="42" it returns 42.
                            if (parameter.length() > 0 && !parameter.equals("x")) {
                                device.setParameter(Long.parseLong(parameter));
                            }

                            // The entry is stored before its child tags are read, and the later
                            // deviceapp and property tags change this same object.
                            devices.put(index.toString(), device);
                        } else if (name.equalsIgnoreCase("deviceapp")) {
                            if (device != null) {
                                device.setName(parser.getAttributeValue("", "name"));
                                device.setEnabled(false);
                                device.setImageName(parser.getAttributeValue("", "deviceimage"));
                            }
                        } else if (name.equalsIgnoreCase("property")) {
                            if (device != null) {
                                final String key = parser.getAttributeValue("", "name");
                                final String value = parser.getAttributeValue("", "value");
                                // A repeated property name overwrites the earlier value.
                                device.getProperties().put(key, value);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("protocol")) {
                            // Resetting on end tags keeps devices outside a protocol, and child
                            // tags outside a device, from being attributed to the previous one.
                            protocolNr = null;
                        } else if (name.equalsIgnoreCase("device")) {
                            device = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            logger.logErrorWithCause("DeviceConfigurationParser", "Exception while parsing devices configuration", e);
        } catch (IOException e) {
            logger.logErrorWithCause("DeviceConfigurationParser", "Exception while parsing devices configuration", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.logErrorWithCause("DeviceConfigurationParser", "Exception while closing devices configuration", e);
                }
            }
        }
        // When the method returns, the map is never null; after a logged parse or I/O error it
        // holds the devices read before the error, possibly none.
        return devices;
    }
}
