package unnamed;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;

import com.pribelio.app.VideoshopApp;
import com.pribelio.app.exception.SurfaceIllegalStateException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes a picture source into an H.264 MP4 without sound: a still is shown for the set duration, an
 * animated GIF plays with its own frame delays (looping when the set duration is longer). The picture
 * is fitted into the frame, centred, on the background colour. A portrait frame that the device's
 * encoder does not take is encoded sideways with a 90 degree orientation hint.
 */
public class PhotoVideoBuilder {

    /** Length of a still when no duration was set. */
    static final int DEFAULT_STILL_DURATION = 3000;
    static final int FRAME_RATE = 30;
    private static final long TIMEOUT_US = 10000L;
    private static final int MAX_TRIES = 100;

    private final BitmapSource source;
    private float[] backgroundColor = {0f, 0f, 0f, 1f};
    private int duration;
    private int width;
    private int height;
    private VideoLayout.Orientation orientation = VideoLayout.Orientation.LANDSCAPE;
    private String outputPath;

    public PhotoVideoBuilder(BitmapSource source) {
        this.source = source;
    }

    /** Red, green, blue (and alpha), 0 to 1. */
    public void setBackgroundColor(float[] backgroundColor) {
        if (backgroundColor != null && backgroundColor.length >= 3) {
            this.backgroundColor = backgroundColor;
        }
    }

    /** Length of the video in ms; without it, the source's own length (or 3 s for a still). */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** The length the video gets. */
    public int getDuration() {
        if (duration > 0) {
            return duration;
        }
        int sourceDuration = source.getDuration();
        return sourceDuration > 0 ? sourceDuration : DEFAULT_STILL_DURATION;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setOrientation(VideoLayout.Orientation orientation) {
        this.orientation = orientation;
    }

    public VideoLayout.Orientation getOrientation() {
        return orientation;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Writes the video to the output path. A failed build leaves no file behind.
     *
     * @throws IOException                  when the encoder or the file can not be created
     * @throws SurfaceIllegalStateException when the encoder's surface can not be drawn on
     */
    public void build() throws IOException, SurfaceIllegalStateException, IllegalStateException {
        if (outputPath == null) {
            throw new IllegalStateException("No output path");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("No video size: " + width + "x" + height);
        }
        boolean sideways = width < height && !VideoLayout.getInstance().isPortraitAllowed();
        // encoders want even sides
        int frameWidth = (sideways ? height : width) & ~1;
        int frameHeight = (sideways ? width : height) & ~1;

        MediaFormat format = MediaFileUtils.buildVideoFormat(frameWidth, frameHeight,
                frameWidth * frameHeight * 4, FRAME_RATE, 1);
        MediaCodec encoder = null;
        EncoderInputSurface surface = null;
        MediaMuxer muxer = null;
        BaseGlFilter drawer = null;
        int texture = GlUtil.NO_TEXTURE;
        boolean success = false;
        try {
            encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = new EncoderInputSurface(encoder.createInputSurface());
            surface.makeCurrent();
            encoder.start();

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (sideways) {
                muxer.setOrientationHint(90);
            }
            Muxing muxing = new Muxing(muxer);

            drawer = new BaseGlFilter(SamplerType.SAMPLER_2D);
            drawer.init(VideoshopApp.getInstance());
            drawer.setViewport(frameWidth, frameHeight, sideways ? 90 : 0);

            int totalMs = getDuration();
            int frameCount = Math.max(1, (int) Math.ceil(totalMs * FRAME_RATE / 1000.0));
            int shownIndex = -1;
            for (int n = 0; n < frameCount; n++) {
                long timeUs = n * 1000000L / FRAME_RATE;
                int index = frameIndexAt(timeUs / 1000);
                if (index != shownIndex) {
                    Bitmap picture = source.getFrame(index);
                    if (picture == null) {
                        throw new IOException("No picture for frame " + index);
                    }
                    texture = GlUtil.loadTexture(picture, texture, false);
                    placePicture(drawer.getTransform(), picture.getWidth(), picture.getHeight(), sideways);
                    shownIndex = index;
                }

                GLES20.glViewport(0, 0, frameWidth, frameHeight);
                GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawer.onDraw(texture, null);
                surface.setPresentationTime(timeUs * 1000);
                if (!surface.swapBuffers()) {
                    throw new SurfaceIllegalStateException("eglSwapBuffers failed");
                }
                drain(encoder, muxing, false);
            }
            encoder.signalEndOfInputStream();
            drain(encoder, muxing, true);
            success = true;
        } finally {
            if (drawer != null) {
                drawer.release();
            }
            if (texture != GlUtil.NO_TEXTURE) {
                GlUtil.deleteTexture(texture);
            }
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (IllegalStateException e) {
                    Logger.log(e);
                }
                encoder.release();
            }
            if (surface != null) {
                surface.release();
            }
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (IllegalStateException e) {
                    if (success) {
                        throw e;
                    }
                } finally {
                    muxer.release();
                }
            }
            if (!success) {
                new File(outputPath).delete();
            }
        }
    }

    /** The source frame shown at {@code timeMs}; an animation loops. */
    int frameIndexAt(long timeMs) {
        int frames = source.getFrameCount();
        int sourceDuration = source.getDuration();
        if (frames <= 1 || sourceDuration <= 0) {
            return 0;
        }
        long t = timeMs % sourceDuration;
        for (int i = 0; i < frames; i++) {
            t -= source.getFrameDuration(i);
            if (t < 0) {
                return i;
            }
        }
        return frames - 1;
    }

    /**
     * Fits a picture of the given size into the frame as seen (width x height), keeping its shape; the
     * bitmap's rows run top down, so the quad is mirrored vertically, and turned for a sideways frame.
     */
    private void placePicture(BaseGlFilter.Transform transform, int pictureWidth, int pictureHeight, boolean sideways) {
        float fit = Math.min(width / (float) pictureWidth, height / (float) pictureHeight);
        float scaleX = pictureWidth * fit / width;
        float scaleY = pictureHeight * fit / height;
        transform.setScale(scaleX, -scaleY);
        transform.setRotation(sideways ? 90 : 0);
        transform.setTranslation(0f, 0f);
    }

    /** Moves the encoder's output into the muxer; with {@code endOfStream}, until the end. */
    private static void drain(MediaCodec encoder, Muxing muxing, boolean endOfStream) throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int tries = 0;
        while (true) {
            int status = encoder.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                if (++tries > MAX_TRIES) {
                    throw new IOException("The encoder did not finish");
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxing.start(encoder.getOutputFormat());
            } else if (status >= 0) {
                tries = 0;
                ByteBuffer data = encoder.getOutputBuffer(status);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size > 0 && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxing.write(data, info);
                }
                encoder.releaseOutputBuffer(status, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** The muxer and its one video track, started when the encoder's format is known. */
    private static final class Muxing {
        private final MediaMuxer muxer;
        private int track = -1;

        Muxing(MediaMuxer muxer) {
            this.muxer = muxer;
        }

        void start(MediaFormat format) {
            if (track >= 0) {
                throw new IllegalStateException("encoder format changed twice");
            }
            track = muxer.addTrack(format);
            muxer.start();
        }

        void write(ByteBuffer data, MediaCodec.BufferInfo info) {
            if (track < 0) {
                throw new IllegalStateException("encoder output before its format");
            }
            muxer.writeSampleData(track, data, info);
        }
    }
}
