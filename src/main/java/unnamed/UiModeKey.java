/*
 * Glide cache key that pairs the key from AppVersionKeys.getSignature with the night-mode bits of
 * the current configuration, so entries cached in night mode and day mode differ.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A {@link Key} that includes night mode state in addition to the signature.
 */
public final class UiModeKey implements Key {
  private final int uiMode;
  private final Key key;

  private UiModeKey(int uiMode, Key key) {
    this.uiMode = uiMode;
    this.key = key;
  }

  public static Key create(Context context) {
    Key key = AppVersionKeys.getSignature(context);
    // The mask keeps only the night bits, so other uiMode changes leave the key unchanged.
    int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    return new UiModeKey(uiMode, key);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UiModeKey)) return false;

    UiModeKey that = (UiModeKey) o;
    return uiMode == that.uiMode && key.equals(that.key);
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    key.updateDiskCacheKey(messageDigest);
    // Appends uiMode as four big-endian bytes after the signature's bytes, so the disk key changes
    // with night mode.
    messageDigest.update(
        ByteBuffer.allocate(4)
            .putInt(uiMode)
            .array());
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares.
    return Util.hashCode(key, uiMode);
  }
}
