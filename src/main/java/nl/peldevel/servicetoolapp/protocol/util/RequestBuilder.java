/*
 * Builds the JSON request bodies that the protocol layer sends, with one static factory per
 * request kind. Most factories fill a HashMap under fixed tag keys and pass it to
 * JsonObjectConverter. The rest put fields straight into a JSONObject. discoverRequest and
 * userLevelRequest read the user level from the application's service settings, and
 * discoverRequest also reads the current app mode, so MainApplication must be set up before either
 * is called. No state is kept between calls.
 */
package nl.peldevel.servicetoolapp.protocol.util;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.model.DataMessage;
import nl.peldevel.servicetoolapp.util.json.JsonObjectConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {

    private static final String TAG_COMMAND_IDENTIFIER = "commandIdentifier";
    private static final String TAG_COMMAND = "command";
    private static final String TAG_TYPE = "type";
    private static final String TAG_DATA = "data";
    private static final String TAG_DATA_IDENTIFIER = "dataIdentifier";
    private static final String TAG_DATA_FORMAT = "dataFormat";
    /**
     * This is a value, not a key: read requests send it under dataFormat.
     */
    private static final String FORMAT_TYPE = "base64";
    private static final String TAG_USERLEVEL = "userLevel";
    private static final String TAG_DEVICE_ADDRESS = "deviceAddress";
    private static final String TAG_SELECTION_IDENTIFIERS = "selectionIDs";

    public static JSONObject discoverRequest() throws JSONException {
        // Adds one to the stored index, so index 0 is sent as userLevel 1.
        int userLevel = MainApplication.getInstance().getServiceSettings().getRepository().getUserLevelIndex()+1;
        JSONObject obj = new JSONObject();
        obj.put(TAG_USERLEVEL, userLevel);
        AppModeManager.Mode mode = MainApplication.getInstance().getAppModeManager().getMode();
        // WIFI and DEMO modes share one gateway value. Any other mode throws instead of sending a
        // discover request with no gateway.
        switch (mode) {
            case WIFI_MODE:
            case DEMO_MODE:
                obj.put("gateway", "gtw05");
                break;
            case BLUETOOTH_MODE:
                obj.put("gateway", "gtw35");
                break;
            default:
                throw new IllegalStateException(String.format(Locale.US, "Cannot discover in applicationmode %s", mode.toString()));
        }
        return obj;
    }

    /**
     * Asks for one data item of one device, always in the base64 format.
     */
    public static JSONObject readDataRequest(final String deviceAddress, final String dataIdentifier) throws JSONException {
        final Map<String, Object> dataRequest = new HashMap<>();
        dataRequest.put(TAG_DEVICE_ADDRESS, deviceAddress);
        dataRequest.put(TAG_DATA_IDENTIFIER, dataIdentifier);
        dataRequest.put(TAG_DATA_FORMAT, FORMAT_TYPE);
        return JsonObjectConverter.toJsonObject(dataRequest);
    }

    public static JSONObject userLevelRequest() throws JSONException {
        // Uses the same plus-one level as discoverRequest, but without a gateway field.
        int userLevel = MainApplication.getInstance().getServiceSettings().getRepository().getUserLevelIndex()+1;
        JSONObject obj = new JSONObject();
        obj.put(TAG_USERLEVEL, userLevel);
        return obj;
    }

    public static JSONObject addressRequest(final String deviceAddress) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(TAG_DEVICE_ADDRESS, deviceAddress);
        return obj;
    }

    public static JSONObject selectionRequest(final String deviceAddress, final String dataIdentifier, final List<String> selectionIds) throws JSONException {
        final Map<String, Object> dataRequest = new HashMap<>();
        dataRequest.put(TAG_DATA_IDENTIFIER, dataIdentifier);
        dataRequest.put(TAG_DEVICE_ADDRESS, deviceAddress);
        // A null list leaves the selectionIDs key out altogether instead of sending null.
        if (selectionIds != null) {
            dataRequest.put(TAG_SELECTION_IDENTIFIERS, selectionIds);
        }
        return JsonObjectConverter.toJsonObject(dataRequest);
    }

    /**
     * Builds the same single-field body as addressRequest.
     */
    public static JSONObject deviceRequest(String deviceAddress) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(RequestBuilder.TAG_DEVICE_ADDRESS, deviceAddress);
        return obj;
    }

    public static JSONObject commandRequest(final String deviceAddress, final String commandIdentifier, final JSONObject command) throws JSONException {
        final Map<String, Object> dataRequest = new HashMap<>();
        // A commandIdentifier takes priority: when it is set, any command object is ignored.
        if (commandIdentifier != null) {
            dataRequest.put(TAG_COMMAND_IDENTIFIER, commandIdentifier);
            dataRequest.put(TAG_DEVICE_ADDRESS, deviceAddress);
        } else if (command != null) {
            // For an inline command, the identifier field carries the literal "command", and the
            // type is "command" too.
            dataRequest.put(TAG_COMMAND_IDENTIFIER, TAG_COMMAND);
            dataRequest.put(TAG_DEVICE_ADDRESS, deviceAddress);
            dataRequest.put(TAG_TYPE, TAG_COMMAND);
            dataRequest.put(TAG_COMMAND, command);
        } else {
            // When both are null, only an error is logged. The map has no keys, so the request
            // carries neither a device address nor a command.
            Timber.e("Neither a string or JSONObject command were set!");
        }
        return JsonObjectConverter.toJsonObject(dataRequest);
    }

    public static JSONObject writeDataRequest(final String deviceAddress, final DataMessage dataMessage) throws JSONException {
        final Map<String, Object> dataRequest = new HashMap<>();
        // dataMessage must not be null. Its identifier and data are sent as given, with type
        // "request".
        dataRequest.put(TAG_DATA_IDENTIFIER, dataMessage.getDataIdentifier());
        dataRequest.put(TAG_DEVICE_ADDRESS, deviceAddress);
        dataRequest.put(TAG_TYPE, "request");
        dataRequest.put(TAG_DATA, dataMessage.getData());
        return JsonObjectConverter.toJsonObject(dataRequest);
    }

    /** @return JSONObject requesting the Version, OBDVersion and libraryVersion fields
     * @throws JSONException */
    public static JSONObject versionRequest() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("Version", true);
        obj.put("OBDVersion", true);
        obj.put("libraryVersion", true);
        return obj;
    }

}
