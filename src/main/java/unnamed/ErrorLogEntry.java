/*
 * Keeps one error message with a timestamp in seconds and persists it as a small JSON file through
 * ErrorLogStorage. A new entry takes its file name from the timestamp, and an entry built from a
 * File reads that JSON back. save writes only when both fields are set.
 */
package unnamed;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorLogEntry {
    private String fileName;
    private Long timestamp;
    private String errorMessage;

    public ErrorLogEntry(String errorMessage) {
        // Seconds, not milliseconds, so two entries created within the same second get the same
        // file name.
        timestamp = System.currentTimeMillis() / 1000;
        this.errorMessage = errorMessage;
        fileName = new StringBuffer()
                .append("error_log_")
                .append(timestamp)
                .append(".json")
                .toString();
    }

    /**
     * Orders newest first by comparing the argument's timestamp to this one: this=100 and
     * other=200 gives a positive result. A null timestamp on this entry puts it first.
     */
    public int compareByTimestamp(ErrorLogEntry errorLogEntry) {
        if (timestamp == null) {
            return -1;
        } else if (errorLogEntry.timestamp == null) {
            return 1;
        } else {
            return (errorLogEntry.timestamp).compareTo(timestamp);
        }
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            if (timestamp != null) {
                result.put("timestamp", timestamp);
            }

            result.put("error_message", errorMessage);
        } catch (JSONException e2) {
            // A JSON failure yields null, and toString passes that null on.
            result = null;
        }
        return result;
    }

    public void save() {
        if (isValid()) {
            ErrorLogStorage.writeFile(fileName, toString());
        }
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        return json == null ? null : json.toString();
    }

    public ErrorLogEntry(File f) {
        this.fileName = f.getName();
        JSONObject json = ErrorLogStorage.readJson(fileName, true);
        if (json != null) {
            // A missing timestamp becomes 0, not null; if the file gave no JSON, both fields stay
            // null and isValid is false.
            this.timestamp = json.optLong("timestamp", 0);
            this.errorMessage = json.optString("error_message", null);
        }
    }

    public void delete() {
        ErrorLogStorage.deleteFile(fileName);
    }

    public boolean isValid() {
        return (errorMessage != null) && (timestamp != null);
    }
}
