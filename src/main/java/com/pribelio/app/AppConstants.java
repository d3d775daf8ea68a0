package com.pribelio.app;

import android.os.Environment;

/**
 * Fixed places the app uses outside its own folders.
 */
public final class AppConstants {

    /** The device's camera folder (DCIM); files under it belong to the gallery, not to a project. */
    public static final String CAMERA_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

    /** Where the camera screen records when the user keeps recordings in the gallery. */
    public static final String SHARED_OUTPUT_DIR = CAMERA_DIR + "/VideoEditor";

    private AppConstants() {
    }
}
