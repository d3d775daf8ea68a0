/*
 * Contract for getting and returning Bitmaps, measuring their byte size and deriving string keys
 * from dimensions and config or from a bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

interface KeyedBitmapPool {
  Bitmap acquireBitmap();

  Bitmap acquireBitmap(int width, int height, Bitmap.Config config);

  void releaseBitmap(Bitmap bitmap);

  int getByteCount(Bitmap bitmap);

  String getKey(int width, int height, Bitmap.Config config);

  String getKeyFor(Bitmap bitmap);
}
