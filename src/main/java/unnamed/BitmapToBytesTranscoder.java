/*
 * Glide transcoder that turns a decoded Bitmap resource into an in-memory byte array by
 * compressing it, using the format and quality given at construction, or JPEG at quality 100 by
 * default.
 */
package unnamed;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import java.io.ByteArrayOutputStream;

public class BitmapToBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {

    private final Bitmap.CompressFormat compressFormat;

    private final int quality;

    public BitmapToBytesTranscoder(final Bitmap.CompressFormat compressFormat, final int quality) {
        this.compressFormat = compressFormat;
        this.quality = quality;
    }

    public BitmapToBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    @Override
    public Resource<byte[]> transcode(final Resource<Bitmap> inputResource, final Options options) {
        final ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        final Bitmap srcBitmap = inputResource.get();
        // Bitmap.compress takes a quality from 0 to 100, and the lossless PNG format ignores it.
        srcBitmap.compress(this.compressFormat, this.quality, bytesStream);
        // The input resource is recycled only after compression has finished reading the bitmap.
        inputResource.recycle();
        return new BytesResource(bytesStream.toByteArray());
    }
}
