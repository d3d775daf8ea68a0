/*
 * Keeps social media info in private shared preferences and acts as its storage. A single lazily
 * created instance loads the stored JSON once, falling back to empty info when parsing fails. save
 * writes the encrypted JSON and replaces the in-memory copy only if serialization succeeded.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribelio.app.VideoshopApp;
import com.pribelio.app.entity.SocialMediaInfo;

public class ResourceStorage implements SocialMediaInfo.Storage {

    private static ResourceStorage instance;
    private Context context;

    private SharedPreferences preferences;
    private SocialMediaInfo socialMediaInfo;

    public static ResourceStorage getInstance() {
        if (instance == null) {
            instance = new ResourceStorage();
        }
        return instance;
    }

    /**
     * Errors during loading are reported and logged rather than thrown, so getInstance always
     * returns an instance.
     */
    private ResourceStorage() {
        context = VideoshopApp.getInstance().getApplicationContext();
        try {
            loadInfo();
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, ResourceStorage.class.getSimpleName());
            Logger.error(e);
        }
    }

    private void loadInfo() throws Exception {
        this.preferences = context.getSharedPreferences("resource_storage", Context.MODE_PRIVATE);

        try {
            // With nothing stored, the default empty JSON object is parsed.
            socialMediaInfo = new SocialMediaInfo(this.preferences.getString("social_media_info", "{}"));
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, ResourceStorage.class.getSimpleName());
            Logger.error(e);
            socialMediaInfo = new SocialMediaInfo();
        }
        // Links the info back to this storage so that its save requests come through save below.
        socialMediaInfo.setStorage(this);
    }

    public SocialMediaInfo getSocialMediaInfo() {
        return socialMediaInfo;
    }

    public VideoLayout getSession() {
        return VideoLayout.getInstance();
    }

    @Override
    public void save(SocialMediaInfo info) {
        try {
            // apply writes to disk asynchronously; the in-memory field is updated straight after.
            this.preferences
                    .edit()
                    .putString("social_media_info", info.toEncryptedJson().toString())
                    .apply();
            this.socialMediaInfo = info;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, ResourceStorage.class.getSimpleName());
            Logger.error(e);
        }
    }

}
