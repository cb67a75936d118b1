/*
 * Reply that holds a caller-given identifier and value alongside the parsed reply fields.
 */
package nl.peldevel.servicetoolapp.protocol.util;

import org.json.JSONException;

public class ValueReply extends StlReply {

    private final String identifier;
    private final String value;
    /**
     * Fallback form: it inherits code 999 and uses an empty identifier and value.
     */
    public ValueReply() {
        super();
        identifier="";
        value="";
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getValue() {
        return value;
    }

    public ValueReply(String string, String identifier, String value) throws
            JSONException {
        // Parsing runs first, so a 255 reply throws StlException before the identifier and value
        // are stored.
        super(string);
        this.identifier=identifier;
        this.value=value;
    }

}
