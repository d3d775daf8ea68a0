/*
 * Decodes one still image from a video clip at a requested time and returns it as a Bitmap of a
 * requested size. extractFrame first calls prepare, which builds a MediaExtractor, a MediaCodec
 * decoder and a FrameOutputSurface for the frame's clip, or reuses them while the same clip object
 * is asked for again. It then seeks and feeds samples to the decoder until the first non-empty
 * output buffer is drawn on the surface and read back. configureDecoder sets rotation, flip and
 * center-crop scale on the surface's texture renderer. close releases everything and forgets the
 * clip, so the next call rebuilds it.
 */
package com.pribelio.app.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoFrame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.ErrorReporter;
import unnamed.FrameOutputSurface;
import unnamed.Logger;
import unnamed.MediaFileUtils;

public class VideoFrameExtractor {
    /**
     * Offscreen target the decoder draws into; its texture renderer holds rotation, flip and
     * scale, and getBitmap reads the drawn image back.
     */
    private FrameOutputSurface renderer;
    private MediaCodec decoder;
    private MediaExtractor extractor;
    /**
     * Index of the video track selected in the extractor; a sample from any other track is only
     * logged.
     */
    private int trackIndex;
    /**
     * Set only at the end of configureDecoder and cleared by releaseResources; prepare reuses
     * resources only while it is true.
     */
    private boolean prepared;
    /**
     * Clip the current resources were built for, compared by reference in prepare.
     */
    private VideoClip clip;

    /**
     * Frees the surface, then the decoder, then the extractor, nulling each so a repeated call
     * skips it; an exception from any step is logged and reported instead of thrown, and the steps
     * after it are skipped.
     */
    private void releaseResources() {
        try {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }

            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }

            if (extractor != null) {
                extractor.release();
                extractor = null;
            }

            prepared = false;
        } catch (Exception ex) {
            Logger.error(ex);
            ErrorReporter.getInstance().report(ex, VideoFrameExtractor.class.getSimpleName());
        }
    }

    /**
     * Synchronized because every call drives the same decoder and surface. Returns null when
     * nothing is prepared, after more than 50 empty output polls, on a negative codec status, or
     * when the stream ends with no drawable frame.
     */
    public synchronized Bitmap extractFrame(final VideoFrame frame, final int outWidth, final int outHeight) throws IOException {
        prepare(frame.getVideoClip(), outWidth, outHeight);

        if (extractor == null) {
            Logger.warn("no prepared clip for the frame");
            return null;
        }

        // milliseconds to microseconds
        extractor.seekTo(frame.getPosMilliseconds() * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        // SEEK_TO_CLOSEST_SYNC lands on a nearby key frame, so the bitmap is the first decodable
        // frame from there, not necessarily the exact requested time.
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean outputDone = false;
        boolean inputDone = false;
        int tryAgainCount=0;

        while (!outputDone) {
            if (!inputDone) {
                // Waits up to 10 ms (the timeout is in microseconds) for a free input buffer;
                // without one, the loop goes straight on to poll output.
                int inputBufIndex = decoder.dequeueInputBuffer(10000);

                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    int chunkSize = extractor.readSampleData(inputBuf, 0);

                    // A negative size means the extractor has no more samples; an empty buffer
                    // flagged end-of-stream lets the decoder drain what it holds.
                    if (chunkSize < 0) {
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            Logger.error("WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                        }

                        long presentationTimeUs = extractor.getSampleTime();

                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0);
                        extractor.advance();
                    }
                }
            }

            if (!outputDone) {
                int decoderStatus = decoder.dequeueOutputBuffer(info, 10000);

                // Each empty 10 ms poll counts, so the give-up comes after at least half a second;
                // the flush leaves the decoder reusable for the next call.
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    tryAgainCount++;
                    if (tryAgainCount > 50) {
                        decoder.flush();
                        return null;
                    }
                    continue;
                }

                if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    continue;
                }

                if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    decoder.getOutputFormat();
                } else if (decoderStatus < 0) {
                    Logger.error("fail result");
                    decoder.flush();
                    return null;
                } else { // decoderStatus >= 0
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }

                    // Buffers with no data are released without rendering; only a real picture is
                    // sent to the surface.
                    boolean doRender = (info.size != 0);

                    decoder.releaseOutputBuffer(decoderStatus, doRender);

                    if (doRender) {
                        // Waits until the released buffer has reached the surface, so the drawn
                        // and read image is the new frame.
                        renderer.awaitNewImage();
                        renderer.drawImage(0, 0);

                        try {
                            // The finally flushes after the bitmap is taken, dropping queued input
                            // so the next seek starts with an empty decoder.
                            return renderer.getBitmap();
                        } finally {
                            decoder.flush();
                        }
                    }
                }
            }
        }

        return null;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public synchronized void close() {
        releaseResources();
        clip = null;
    }

    private void prepare(VideoClip clip, final int outWidth, final int outHeight) throws IOException {
        // Same clip object and still prepared: only flip is re-applied. The requested size is not
        // compared, so a reused clip keeps the surface size it was built with.
        if (this.clip == clip && prepared) {
            renderer.getTextureRender().setFlipped(this.clip.isFlipped());

            return;
        }

        releaseResources();

        this.clip = clip;

        configureDecoder(outWidth, outHeight);
    }

    private void configureDecoder(int outWidth, int outHeight) throws IOException {
        // Maps the file's rotation and the API level to a renderer angle: 90 gives 90 below API 21
        // and -180 from 21 on; 180 gives 0 below API 21; every other case, 0 and 270 included,
        // gives -180.
        int rawRotation = MediaFileUtils.getRotation(clip.getFile());
        float targetAngle = 0;
        int pseudoRotation = rawRotation == 90 || rawRotation == 270 ? 90 : 0;
        int width = clip.getVideoWidth();
        int height = clip.getVideoHeight();

        if (rawRotation == 90 && pseudoRotation == 90) {
            if (Build.VERSION.SDK_INT < 21) {
                targetAngle = 90;
            } else {
                targetAngle = -180;
            }
        } else if (rawRotation == 90 && pseudoRotation == 0) {
            if (Build.VERSION.SDK_INT < 21) {
                targetAngle = 90;
            } else {
                targetAngle = -180;
            }
        } else if (rawRotation == 270 && pseudoRotation == 0) {
            if (Build.VERSION.SDK_INT < 21) {
                targetAngle = -90;
            } else {
                targetAngle = -180;
            }
        } else if (rawRotation == 270 && pseudoRotation == 90) {
            targetAngle = -180;
        } else if ((rawRotation == 180 && pseudoRotation == 0 || rawRotation == 180 && pseudoRotation == 90)
                && Build.VERSION.SDK_INT < 21) {
            targetAngle = 0;
        } else {
            targetAngle = -180;
        }

        File inputFile = new File(clip.getFile());
        // Checked first so an unreadable path fails with FileNotFoundException before any
        // extractor exists.
        if (!inputFile.canRead()) {
            throw new FileNotFoundException("Unable to read " + inputFile);
        }

        extractor = new MediaExtractor();
        extractor.setDataSource(clip.getFile());
        trackIndex = MediaFileUtils.findVideoTrack(extractor);

        // Without a video track this throws, leaving prepared false so the next call starts over.
        if (trackIndex < 0) {
            throw new RuntimeException("No video track found in " + inputFile);
        }

        extractor.selectTrack(trackIndex);

        MediaFormat format = extractor.getTrackFormat(trackIndex);

        renderer = new FrameOutputSurface(outWidth, outHeight);
        // The decoder is chosen by the track's MIME type and renders straight into the renderer's
        // surface, so frames come back only through getBitmap.
        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, renderer.getSurface(), null, 0);
        decoder.start();
        renderer.getTextureRender().setRotation(targetAngle);

        // Any axis scale below 1 is lifted to 1 by its reciprocal, x checked first, and the other
        // axis grows with it; e.g. {0.5, 1.2} gives factor 2 and final {1.0, 2.4}. The x scale is
        // negated when applied.
        float[] scales = MediaFileUtils.computeScale(width, height, outWidth, outHeight, pseudoRotation, rawRotation);
        float centerCropFactor = 1;

        if (scales[0] < 1) {
            centerCropFactor = 1 / scales[0];
        } else if (scales[1] < 1) {
            centerCropFactor = 1 / scales[1];
        }

        renderer.getTextureRender().setFlipped(clip.isFlipped());
        renderer.getTextureRender().setScale(-scales[0] * centerCropFactor, (scales[1] * centerCropFactor));

        Logger.debug("scale " + scales[0] + " " + scales[1] + "; centerCropFactor " + centerCropFactor + "; calculated rotation " + targetAngle + "; orientation " + pseudoRotation + "; rotation " + rawRotation + "; flip " + clip.isFlipped());

        prepared = true;
    }
}
