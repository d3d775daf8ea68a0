/*
 * Picks camcorder quality levels by probing ordered candidate lists with
 * CamcorderProfile.hasProfile. It also sizes captures against the chosen profile, maps rotation
 * degrees to EXIF orientation, builds timestamped output paths and plays a system sound. Each
 * probe stops at the first supported entry, so list order sets preference. getCaptureSize reads
 * whichever profile getHighProfile or getLowProfile chose.
 */
package unnamed;

import android.graphics.Point;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.SoundPool;

import com.pribelio.app.config.CameraProfiles;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUtils {
  /**
   * facing is passed as the camera id to hasProfile; if no LOW_PROFILES entry is supported, the
   * result is QUALITY_LOW.
   */
  public static int findSupportedProfile(int facing) throws IllegalStateException {
    int supported = CamcorderProfile.QUALITY_LOW;
    for (int quality : CameraProfiles.LOW_PROFILES) {
      if (CamcorderProfile.hasProfile(facing, quality)) {
        supported = quality;
        break;
      }
    }

    return supported;
  }

  public static int getHighProfile() throws IllegalStateException {
    return findFirstSupported(CameraProfiles.HIGH_PROFILES);
  }

  public static int findSupportedProfileOrDefault(int facing) throws IllegalStateException {
    // Returned unchanged when no TIME_LAPSE_PROFILES entry is supported.
    int supported = 1000;
    for (int quality : CameraProfiles.TIME_LAPSE_PROFILES) {
      if (CamcorderProfile.hasProfile(facing, quality)) {
        supported = quality;
        break;
      }
    }

    return supported;
  }

  public static Point getCaptureSize(int width, int height, boolean highQuality) {
    CamcorderProfile profile =
        CamcorderProfile.get(highQuality ? CameraUtils.getHighProfile() : CameraUtils.getLowProfile());

    int videoWidth = width;
    int videoHeight = height;
    // Only the width is compared, and both dimensions are replaced together: 1920x1080 with a
    // 1280x720 profile becomes 1280x720, while 640x480 is kept.
    if (profile.videoFrameWidth < videoWidth) {
      Logger.debug("old resolution: %dx%d", videoWidth, videoHeight);
      videoWidth = profile.videoFrameWidth;
      videoHeight = profile.videoFrameHeight;
      Logger.debug("new resolution: %dx%d", videoWidth, videoHeight);
    }

    return new Point(videoWidth, videoHeight);
  }

  public static int getLowProfile() throws IllegalStateException {
    return findFirstSupported(CameraProfiles.LOW_PROFILES);
  }

  public static int rotationToExifOrientation(int rotation) {
    int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
    // Any other rotation, including 0, 360 or negative values, maps to ORIENTATION_NORMAL.
    switch (rotation) {
      case 90:
        exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
        break;
      case 180:
        exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
        break;
      case 270:
        exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
        break;
    }

    return exifOrientation;
  }

  public static class ShutterSound {
    private SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
    /**
     * SoundPool loads asynchronously, so this id exists before the sample is ready to play.
     */
    private int soundId = soundPool.load("/system/media/audio/ui/VideoRecord.ogg", 1);

    public void play() {
      // Both volumes 1, priority 1, no loop, and rate 2, which is double speed.
      soundPool.play(soundId, 1, 1, 1, 0, 2);
    }

    public void replay() {
      soundPool.play(soundId, 1, 1, 1, 0, 2);
    }

    public void release() {
      soundPool.release();
    }
  }

  /**
   * Uses the hasProfile overload that takes no camera id, and falls back to QUALITY_LOW.
   */
  private static int findFirstSupported(int[] items) throws IllegalStateException {
    int quality = CamcorderProfile.QUALITY_LOW;
    for (int item : items) {
      if (CamcorderProfile.hasProfile(item)) {
        quality = item;
        break;
      }
    }

    return quality;
  }

  public static File createMediaFile(String outputDir, boolean photo) {
    File mediaStorageDir = new File(outputDir);
    if (!mediaStorageDir.exists()) {
      // Returns null when the directory cannot be created; the returned File is only a path and is
      // not created on disk.
      if (!mediaStorageDir.mkdirs()) {
        return null;
      }
    }

    // Create a media file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSS", Locale.US).format(new Date());
    // The name resolves time to milliseconds, so two calls of the same kind within one millisecond
    // give the same path.
    File mediaFile;
    if (photo) {
      mediaFile = new File(mediaStorageDir.getPath()
          + File.separator
          + "camera_img_"
          + timeStamp
          + ".jpeg");
    } else {
      mediaFile = new File(mediaStorageDir.getPath()
          + File.separator
          + "camera_video_"
          + timeStamp
          + ".mp4");
    }

    return mediaFile;
  }
}
