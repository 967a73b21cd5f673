/*
 * A key/value pair with an enabled flag, written as JSON text by toJSON and rebuilt from that text
 * by parse.
 */
package nu.draranor.inbrowser.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderItem {
    private String value;
    private String key;
    private boolean enabled;

    public HeaderItem(String key, String value, boolean enabled) {
        super();
        this.key = key;
        this.value = value;
        this.enabled = enabled;
    }

    /**
     * Text that does not parse as JSON gives an empty key and value with enabled true. Valid JSON
     * missing a field gives "" for strings and false for enabled, because optBoolean defaults to
     * false.
     */
    public static HeaderItem parse(String data) {
        String value = "";
        String key = "";
        boolean enabled = true;

        try {
            JSONObject json = new JSONObject(data);

            value = json.optString("value");
            key = json.optString("key");
            enabled = json.optBoolean("enabled");

        } catch (JSONException e) {
        }

        return new HeaderItem(key, value, enabled);
    }

    public String toJSON() {
        try {
            return new JSONObject()
                    .put("value", value)
                    .put("key", key)
                    .put("enabled", enabled)
                    .toString();
        } catch (Exception e) {
            // Returns null when building the JSON fails.
            return null;
        }
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
