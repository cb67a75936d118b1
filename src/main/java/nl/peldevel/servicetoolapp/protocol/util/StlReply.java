/*
 * Parses a reply string into a result code, data and metadata objects, and an error message.
 */
package nl.peldevel.servicetoolapp.protocol.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class that offers structured access to Json string responses.
 *
 */
public class StlReply {

    private String errorMessage;
    private final int resultCode;
    private JSONObject data;
    private JSONObject metadata;

    /**
     * Fallback reply used when building a real one failed: code 999, empty data and metadata, and
     * a fixed message.
     */
    public StlReply() {
        data=new JSONObject();
        metadata=new JSONObject();
        resultCode=999;
        errorMessage="STL reply triggered internal Exception";
    }

    public JSONObject getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public int getResultCode() {
        return resultCode;
    }

    public StlReply(String stringRepresentation) throws JSONException {
        data=new JSONObject();
        metadata=new JSONObject();
        // Text that is not valid JSON makes this throw JSONException.
        JSONObject rootObject=new JSONObject(stringRepresentation);
        // A missing or non-integer "result" field throws JSONException.
        resultCode = rootObject.getInt("result");
        // Data and metadata stay empty objects unless the reply holds non-null values.
        // getJSONObject throws if they are present but are not objects.
        if (resultCode == 0) {
            // Success
            if (!rootObject.isNull("data")) {
                data = rootObject.getJSONObject("data");
            }
            if (!rootObject.isNull("metadata")) {
                metadata = rootObject.getJSONObject("metadata");
            }
        } else if (resultCode == 255) {
            // Result 255 is raised as an StlException
            errorMessage = (String) rootObject.get("errorMessage");
            // Throwing here means the caller gets no StlReply at all for code 255.
            throw new StlException(errorMessage);
        } else {
            // Other result codes: use errorMessage if available
            if (!rootObject.isNull("errorMessage")) {
                // Without an errorMessage field, the field stays null for these codes, and also
                // for code 0.
                errorMessage = (String) rootObject.get("errorMessage");
            }
        }
    }

}
