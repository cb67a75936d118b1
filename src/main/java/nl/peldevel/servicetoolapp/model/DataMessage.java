/*
 * A message envelope that carries a device id, a data identifier, a data map and a metadata map.
 * toMap and fromMap convert it to and from a plain map that uses these four field names as keys.
 * Equality and hashing take all four fields into account, and two null fields count as equal.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.HashMap;
import java.util.Map;

public class DataMessage {
    private String deviceId;
    private String  dataIdentifier;
    private Map<String, Object> data;
    private Map<String, Object> metadata;

    public DataMessage() {
        this((String)null);
    }

    public DataMessage(String deviceId) {
        this.deviceId = deviceId;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("deviceId", deviceId);
        map.put("dataIdentifier", dataIdentifier);
        // The data and metadata maps are put in by reference, so later changes to them show up in
        // the returned map.
        map.put("data", data);
        map.put("metadata", metadata);

        return map;
    }

    public void fromMap(Map<String, Object> map) {
        // Every field is overwritten, so a key missing from the map sets that field to null,
        // including deviceId.
        this.deviceId = (String) map.get("deviceId");
        this.dataIdentifier = (String) map.get("dataIdentifier");
        this.data = (Map<String, Object>) map.get("data");
        this.metadata = (Map<String, Object>) map.get("metadata");
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getDataIdentifier() {
        return dataIdentifier;
    }



    public String getDeviceId() {
        return deviceId;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }



    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DataMessage)) {
            return false;
        }

        DataMessage that = (DataMessage)other;

        // Each field is compared null-safely through same(), so two messages with all fields null
        // are equal.
        return same(that.deviceId, this.deviceId) && same(that.dataIdentifier, this.dataIdentifier) && same(that.data, this.data)
                && same(that.metadata, this.metadata);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int hashOf(Object o) {
        // A null field counts as 1 in the product, so it leaves the other hashes unchanged.
        return o == null ? 1 : o.hashCode();
    }

    @Override
    public int hashCode() {
        // The hash is the product of the four field hashes. Equal messages therefore get equal
        // hashes, and a field whose hash is 0 makes the result 0.
        return hashOf(this.deviceId) * hashOf(this.dataIdentifier) * hashOf(this.data) * hashOf(this.metadata);
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public void setDataIdentifier(String dataIdentifier) {
        this.dataIdentifier = dataIdentifier;
    }


    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
