package unnamed;

import com.pribelio.app.VideoshopApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The files of ErrorLogEntry, in the "error_logs" folder of the app's files.
 */
final class ErrorLogStorage {

    private ErrorLogStorage() {
    }

    private static File getFile(String fileName) {
        File dir = new File(VideoshopApp.getInstance().getFilesDir(), "error_logs");
        dir.mkdirs();
        return new File(dir, fileName);
    }

    static void writeFile(String fileName, String content) {
        try (FileOutputStream out = new FileOutputStream(getFile(fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * Null when the file is missing or not JSON; an unreadable file is deleted when
     * deleteOnError is set.
     */
    static JSONObject readJson(String fileName, boolean deleteOnError) {
        File file = getFile(fileName);
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            if (deleteOnError) {
                file.delete();
            }
            return null;
        }
    }

    static void deleteFile(String fileName) {
        getFile(fileName).delete();
    }
}
