package unnamed;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One logged app event: its name, its parameters as a JSON string (a Bundle does not serialize),
 * the time it was logged and the user id set at that time.
 */
class MultimapValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String eventName;
    private final String parametersJson;
    private final long logTimeMillis;
    private final String userId;

    /**
     * String, number and boolean parameters keep their type; any other value is stored as its
     * string form. Null params give an empty parameter object.
     */
    MultimapValue(String eventName, Bundle params, String userId) {
        this.eventName = eventName;
        JSONObject json = new JSONObject();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                try {
                    if (value == null || value instanceof String || value instanceof Number
                            || value instanceof Boolean) {
                        json.put(key, value);
                    } else {
                        json.put(key, String.valueOf(value));
                    }
                } catch (JSONException e) {
                    throw new IllegalArgumentException("Bad value for event parameter " + key, e);
                }
            }
        }
        this.parametersJson = json.toString();
        this.logTimeMillis = System.currentTimeMillis();
        this.userId = userId;
    }
}
