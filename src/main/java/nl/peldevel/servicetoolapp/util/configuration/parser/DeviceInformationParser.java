/*
 * Reads the brand devices configuration XML and turns each device tag inside a protocol into a
 * DeviceInformation. Each device is keyed by a running id string: "1", "2", and so on. Start tags
 * open state, and end tags clear it. A protocol tag sets the current protocol number. A device tag
 * creates and stores the current device. Later deviceapp and property tags fill that same stored
 * object until the device end tag clears it. Errors are logged, and whatever was parsed up to that
 * point is returned.
 */
package nl.peldevel.servicetoolapp.util.configuration.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.business.content.ContentManager;
import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.log.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceInformationParser {

    public static final String DEVICES_CONFIG = "BrandDevicesConfiguration";

    public static final String PROTOCOL = "protocol";
    public static final String PROTOCOL_NR = "protocol.nr";

    public static final String DEVICE = "device";
    public static final String DEVICE_MANUFACTURER_NR = "manufacturer.nr";
    public static final String DEVICE_BOILERCODE = "boilercode";
    public static final String DEVICE_DU = "du";
    public static final String DEVICE_DF = "df";
    public static final String DEVICE_PARAMETER_NR = "parameter";
    public static final String DEVICE_NAME = "name";
    public static final String DEVICE_IMG = "deviceimage";
    public static final String DEVICE_APP = "deviceapp";
    public static final String DEVICE_PROPERTY = "property";
    public static final String DEVICE_PROPERTY_NAME = "name";
    public static final String DEVICE_PROPERTY_VALUE = "value";
    private static final String TAG = "DeviceConfigurationParser";

    private final Logger m_logger;

    public DeviceInformationParser(final Logger logger) {
        m_logger = logger;
    }

    public Map<String, Object> parseDevicesConfiguration(final AssetProvider assetProvider, final ContentManager contentManager) {
        // Keys are id strings and values are new objects, so the null keys and values that
        // ConcurrentHashMap rejects never reach it.
        final Map<String, Object> result = new ConcurrentHashMap<>();
        InputStream inputStream = null;

        try {
            final XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(false);
            final XmlPullParser parser = xmlFactoryObject.newPullParser();

            // The file path comes from ContentManager, and AssetProvider opens it from local
            // storage.
            inputStream = assetProvider.inputStreamFromLocalFile(contentManager.getBrandDevicesConfigurationPath());
            parser.setInput(inputStream, null);
            int event = parser.getEventType();

            Integer currentProtocolNr = null;
            DeviceInformation currentDeviceInformation = null;
            // The counter starts at 0 and is incremented before use, so the first device gets id
            // 1. It keeps counting across protocols, which keeps ids unique within one parse.
            Integer currentID = 0;

            while (event != XmlPullParser.END_DOCUMENT) {
                final String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        if (name.equalsIgnoreCase(PROTOCOL)) {
                            // A protocol tag without protocol.nr leaves the number null, because
                            // the previous protocol end tag cleared it, so devices under it are
                            // skipped.
                            if (parser.getAttributeValue("", PROTOCOL_NR) != null) {
                                currentProtocolNr = Integer.parseInt(parser.getAttributeValue("", PROTOCOL_NR));
                            }
                        } else if (name.equalsIgnoreCase(DEVICE)) {
                            if (currentProtocolNr == null) {
                                // This break leaves the switch without creating a device, and no
                                // id is used up. The current device stays null, so that device's
                                // deviceapp and property tags are ignored too.
                                break;
                            }
                            
                            currentID++;

                            currentDeviceInformation = new DeviceInformation();

                            currentDeviceInformation.setDeviceId(currentID);
                            currentDeviceInformation.setProtocolNumber(currentProtocolNr);
                            // Missing or non-numeric manufacturer.nr or boilercode attributes make
                            // the parse calls throw NumberFormatException, which is not caught
                            // here.
                            currentDeviceInformation.setManufacturerNumber(Integer.parseInt(parser.getAttributeValue("", DEVICE_MANUFACTURER_NR)));
                            currentDeviceInformation.setBoilerCode(Long.parseLong(parser.getAttributeValue("", DEVICE_BOILERCODE)));

                            String dU = parser.getAttributeValue("", DEVICE_DU);
                            // An empty du attribute is stored as "x". For example, du="" gives "x"
                            // and du="7" gives "7". The df attribute below follows the same rule.
                            if (dU.length() > 0) {
                                currentDeviceInformation.setdU(dU);
                            } else {
                                currentDeviceInformation.setdU("x");
                            }

                            String dF = parser.getAttributeValue("", DEVICE_DF);
                            if (dF.length() > 0) {
                                currentDeviceInformation.setdF(dF);
                            } else {
                                currentDeviceInformation.setdF("x");
                            }

                            String parameter = parser.getAttributeValue("", DEVICE_PARAMETER_NR);
                            // An empty parameter attribute leaves the number unset, so
                            // getParameterNumber later returns -1.
                            if (parameter.length() > 0) {
                                currentDeviceInformation.setParameterNumber(Long.parseLong(parameter));
                            }

                            // The device goes into the result before its child tags are read. The
                            // deviceapp and property tags then change this same stored object.
                            result.put(currentID.toString(), currentDeviceInformation);

                        } else if (name.equalsIgnoreCase(DEVICE_APP)) {
                            // The deviceapp data is applied only while a device is open. The name
                            // flag is set to false, marking the name as literal text from the
                            // attribute.
                            if (currentDeviceInformation != null) {
                                currentDeviceInformation.setDeviceName(parser.getAttributeValue("", DEVICE_NAME));
                                currentDeviceInformation.setDeviceNameInLanguage(false);
                                currentDeviceInformation.setDeviceImageName(parser.getAttributeValue("", DEVICE_IMG));
                            }
                        } else if (name.equalsIgnoreCase(DEVICE_PROPERTY)) {
                            if (currentDeviceInformation != null) {
                                // Properties go into the device's own map, so a repeated property
                                // name overwrites the earlier value.
                                currentDeviceInformation.getProperties().put(parser.getAttributeValue("", DEVICE_PROPERTY_NAME), parser.getAttributeValue("", DEVICE_PROPERTY_VALUE));
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        if (name.equalsIgnoreCase(PROTOCOL)) {
                            // Clearing the state at end tags keeps devices and child tags from
                            // attaching to a protocol or device that has already closed.
                            currentProtocolNr = null;
                        } else if (name.equalsIgnoreCase(DEVICE)) {
                            currentDeviceInformation = null;
                        }
                        break;
                    }
                    default:
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            m_logger.errorLog(TAG, "Exception while parsing devices configuration", e);
        } catch (IOException e) {
            m_logger.errorLog(TAG, "Exception while parsing devices configuration", e);
        } finally {
            // The stream may be null if opening failed before assignment. A failure while closing
            // is logged separately and does not change the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    m_logger.errorLog(TAG, "Exception while closing devices configuration", e);
                }
            }
        }

        // The result is never null, even after an error: it holds the devices parsed before the
        // failure.
        return result;
    }
}
