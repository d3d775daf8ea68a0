/*
 * Call order is construct, start, then any number of setSourceFrame and addFrame pairs, then
 * writeBoomerang when wanted, then finish or cancel. The output size is fixed by the first frame
 * added, and the file header is written just before the first frame's pixels. addFrame keeps one
 * scaled frame pending and writes it once the next frame's source index gives its display time;
 * writeBoomerang and finish write the last pending frame with one step. Every public method except
 * cancel holds the instance lock, and cancel sets a volatile flag before taking it. I/O errors are
 * reported and logged, not thrown, so callers get no exception from a failed write.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Environment;

import com.pribelio.app.ui.activity.GifExportSettingsActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF (GIF89a, looping forever) from a sequence of bitmaps. Each frame is
 * scaled to the size of the quality, reduced to its own palette by median cut and compressed with
 * LZW. A frame is written once the next one arrives, because its display time depends on how
 * many source frames pass until then ({@link #setSourceFrame}). For a boomerang GIF the frames
 * are also kept in a {@link FrameCache}, and {@link #writeBoomerang} appends them backwards.
 */
public class GifEncoder {

    private static final String TAG = GifEncoder.class.getSimpleName();

    /** Output size and palette size. */
    public enum Quality {
        GOOD(480, 256),
        MEDIUM(360, 128),
        LOW(240, 64);

        /**
         * An upper bound only: scale caps its factor at 1, so smaller sources keep their size.
         */
        final int maxSide;
        /**
         * The most boxes median cut makes; a frame with fewer distinct 15-bit colours gets fewer
         * entries, though never fewer than 2.
         */
        final int colors;

        Quality(int maxSide, int colors) {
            this.maxSide = maxSide;
            this.colors = colors;
        }
    }

    public interface ProgressListener {
        /** 0 to 100. */
        void onProgress(int progress);
    }

    private final Quality quality;
    private final boolean boomerang;
    /** Display time of one source frame step, in ms (the frame step over the playback speed). */
    private final float stepDelayMs;
    private final int projectId;
    private final String outputPath;

    private OutputStream out;
    private FrameCache frames;
    private int width;
    private int height;
    private boolean headerWritten;
    /**
     * Volatile because cancel writes it without the lock while writeBoomerang reads it inside its
     * locked loop.
     */
    private volatile boolean cancelled;
    /**
     * Set by finish or cancel; once set, addFrame, writeBoomerang and finish return at once.
     */
    private boolean finished;

    /**
     * -1 means no index was given for the coming frame; addFrame resets it to -1 after each frame.
     */
    private int sourceFrame = -1;
    private int pendingSource = -1;
    private Bitmap pendingFrame;

    /**
     * @param settings  frame step (ms between source frames), playback speed and boomerang choice
     * @param projectId the project, whose media folder holds the boomerang frames
     */
    public GifEncoder(GifExportSettingsActivity.ExportSettings settings, Quality quality, int projectId) {
        this(settings, quality, projectId, createOutputPath());
    }

    GifEncoder(GifExportSettingsActivity.ExportSettings settings, Quality quality, int projectId, String outputPath) {
        this.quality = quality;
        this.projectId = projectId;
        // A missing or non-positive step falls back to 100 ms and a missing or non-positive speed
        // to 1. Example: step 66 at speed 2 gives 33 ms a step.
        this.boomerang = settings.boomerang != null && settings.boomerang;
        int step = settings.frameStep != null && settings.frameStep > 0 ? settings.frameStep : 100;
        float speed = settings.playbackSpeed != null && settings.playbackSpeed > 0 ? settings.playbackSpeed : 1f;
        this.stepDelayMs = step / speed;
        this.outputPath = outputPath;
    }

    /** A new file in the public Pictures folder. */
    static String createOutputPath() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VideoEditor");
        dir.mkdirs();
        // The suffix is the current millis modulo 1000, from 0 to 999, with no zero padding.
        return new File(dir, "GIF_" + FileUtils.getTimestamp() + "_" + System.currentTimeMillis() % 1000 + ".gif")
                .getAbsolutePath();
    }

    public String getOutputPath() {
        return outputPath;
    }

    /** Opens the output file. */
    public synchronized void start() {
        try {
            // When opening fails, out stays null and every later public call returns early, so
            // nothing is written and the caller sees no exception.
            out = new BufferedOutputStream(new FileOutputStream(outputPath));
            if (boomerang) {
                // Only boomerang mode keeps frames; writeBoomerang reads them back from this
                // cache.
                frames = new FrameCache(projectId, "gif_frames_boomerang");
            }
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e, TAG);
            Logger.error(e);
            out = null;
        }
    }

    /** The index (in steps of the frame step) of the source frame that the next addFrame brings. */
    public synchronized void setSourceFrame(int sourceFrameIndex) {
        this.sourceFrame = sourceFrameIndex;
    }

    /** Adds the next frame; the previous one is written now that its display time is known. */
    public synchronized void addFrame(Bitmap bitmap) {
        if (out == null || cancelled || finished || bitmap == null) {
            return;
        }
        // scale hands back a copy or a scaled bitmap rather than the caller's own bitmap, which is
        // then held pending and cached.
        Bitmap scaled = scale(bitmap);
        // Without setSourceFrame the frame counts as the next index: after source 4, this frame is
        // 5.
        int source = sourceFrame >= 0 ? sourceFrame : pendingSource + 1;
        if (pendingFrame != null) {
            // The gap in source indices sets the pending frame's delay: pending 3 and new 7 give 4
            // steps. The floor of 1 covers equal or backward indices.
            int steps = Math.max(1, source - pendingSource);
            writePending(steps);
        }
        pendingFrame = scaled;
        pendingSource = source;
        sourceFrame = -1;
        if (frames != null) {
            frames.addFrame(scaled);
        }
    }

    /**
     * Appends the kept frames backwards (without repeating the turning frames), so the GIF plays
     * forth and back. Progress runs from 0 to 100 over those frames.
     */
    public synchronized void writeBoomerang(ProgressListener listener) {
        if (out == null || cancelled || finished) {
            return;
        }
        // No later frame exists to measure against, so the pending frame gets one step.
        if (pendingFrame != null) {
            writePending(1);
        }
        if (frames == null) {
            return;
        }
        int count = frames.getFrameCount();
        // Runs from count - 2 down to 1, leaving out the last frame (already written forwards) and
        // frame 0 (where the loop restarts). Example: 5 frames write 3, 2, 1 with progress 33, 66,
        // 100. With 2 frames or fewer nothing is written; the floor of 1 keeps the division valid.
        int total = Math.max(1, count - 2);
        for (int i = count - 2, done = 1; i >= 1 && !cancelled; i--, done++) {
            Bitmap frame = frames.getFrame(i);
            if (frame != null) {
                // Every backward frame shows for one step, whatever gaps the forward frames had.
                writeFrame(frame, delayCentis(1));
            }
            if (listener != null) {
                listener.onProgress(done * 100 / total);
            }
        }
    }

    /** Writes the last frame and the trailer and closes the file. */
    public synchronized void finish() {
        if (out == null || finished) {
            return;
        }
        finished = true;
        try {
            // A cancelled encoder drops the pending frame instead of writing it.
            if (pendingFrame != null && !cancelled) {
                writePending(1);
            }
            // The 0x3B trailer goes out only after a header; when no frame was written the file is
            // closed with zero bytes.
            if (headerWritten) {
                out.write(0x3B);
            }
            out.close();
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e, TAG);
            Logger.error(e);
        } finally {
            // In finally, so the pending frame and cache are freed even when the write or close
            // fails.
            releaseFrames();
        }
    }

    /**
     * Stops, closes and deletes the unfinished file. The flag is set before the lock is taken, so a
     * running writeBoomerang stops at its next frame.
     */
    public void cancel() {
        cancelled = true;
        synchronized (this) {
            if (out != null && !finished) {
                finished = true;
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                // Deletion happens only for an open, unfinished file; a file already finished
                // stays on disk.
                new File(outputPath).delete();
            }
            // Runs even when start failed or finish already ran, in which case there is nothing
            // left to free.
            releaseFrames();
        }
    }

    private void releaseFrames() {
        pendingFrame = null;
        if (frames != null) {
            frames.release();
            frames = null;
        }
    }

    private int delayCentis(int steps) {
        // Hundredths of a second, rounded, at least 2. Example: 33 ms times 1 step is 3.3, so 3;
        // 10 ms rounds to 1 and is raised to 2.
        return Math.max(2, Math.round(stepDelayMs * steps / 10f));
    }

    private void writePending(int steps) {
        writeFrame(pendingFrame, delayCentis(steps));
        pendingFrame = null;
    }

    private Bitmap scale(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The first frame fixes the size for the whole file; later frames are scaled to it even
        // when their aspect ratio differs. Example: 1920x1080 at GOOD gives factor 0.25 and
        // 480x270.
        if (width == 0) {
            float factor = Math.min(1f, (float) quality.maxSide / Math.max(w, h));
            width = Math.max(1, Math.round(w * factor));
            height = Math.max(1, Math.round(h * factor));
        }
        if (w == width && h == height) {
            // Copy even at the right size, so the pending and cached frames don't share the
            // caller's bitmap.
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private void writeFrame(Bitmap frame, int delayCentis) {
        // Every frame reaching here came from scale, so it is exactly width x height and the
        // stride matches.
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        writePixels(argb, delayCentis);
    }

    /** Writes one frame of width x height ARGB pixels (the header first, before the first frame). */
    void writePixels(int[] argb, int delayCentis) {
        try {
            if (!headerWritten) {
                writeHeader();
            }
            Palette palette = Palette.build(argb, quality.colors);
            byte[] indices = palette.map(argb);
            writeGraphicControl(delayCentis);
            writeImage(palette, indices);
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e, TAG);
            Logger.error(e);
        }
    }

    private void writeHeader() throws IOException {
        out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
        // GIF numbers are 16-bit little endian (see writeShort).
        writeShort(width);
        writeShort(height);
        // no global colour table; 8 bits of colour resolution
        out.write(0x70);
        // Background colour index 0 and pixel aspect ratio 0.
        out.write(0);
        out.write(0);
        // NETSCAPE2.0 application extension: loop forever
        out.write(0x21);
        out.write(0xFF);
        out.write(11);
        out.write(new byte[]{'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0'});
        // A 3-byte data sub-block: id 1, loop count 0, then a zero terminator.
        out.write(3);
        out.write(1);
        writeShort(0);
        out.write(0);
        headerWritten = true;
    }

    private void writeGraphicControl(int delayCentis) throws IOException {
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        // disposal 1 (keep), no transparency
        out.write(0x04);
        // Then transparent index 0, unused since the transparency flag is clear, and the block
        // terminator.
        writeShort(delayCentis);
        out.write(0);
        out.write(0);
    }

    private void writeImage(Palette palette, byte[] indices) throws IOException {
        int bits = palette.tableBits();
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        // 0x80 flags a local colour table; the low three bits hold bits - 1 and the table has
        // 2^bits entries. Example: 200 colours give bits 8, field 7 and a 768-byte table; entries
        // past size stay black.
        out.write(0x80 | (bits - 1));
        byte[] table = new byte[3 << bits];
        for (int i = 0; i < palette.size; i++) {
            // Colours are 0xRRGGBB; the byte casts keep the low 8 bits of each shift.
            table[i * 3] = (byte) (palette.colors[i] >> 16);
            table[i * 3 + 1] = (byte) (palette.colors[i] >> 8);
            table[i * 3 + 2] = (byte) palette.colors[i];
        }
        out.write(table);
        // GIF's minimum code size is at least 2, so a 2-colour table (bits 1) still uses 2, and
        // the LZW codes start at 3 bits.
        int minCodeSize = Math.max(2, bits);
        out.write(minCodeSize);
        new LzwWriter(out, minCodeSize).encode(indices);
        // A zero-length sub-block ends the image data.
        out.write(0);
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /**
     * A palette made by median cut over the colours reduced to 5 bits a channel, and the mapping of
     * pixels to their nearest palette entry.
     */
    static final class Palette {
        final int[] colors;
        final int size;

        private Palette(int[] colors, int size) {
            this.colors = colors;
            this.size = size;
        }

        /** Bits of the colour table: its size is 2^bits, at least 2 entries. */
        int tableBits() {
            // Example: size 2 gives 1, size 3 gives 2, sizes 129 to 256 give 8.
            int bits = 1;
            while ((1 << bits) < size) {
                bits++;
            }
            return bits;
        }

        static int key(int argb) {
            // Packs the top 5 bits of red, green and blue into 15 bits and drops alpha. Example:
            // 0xFFFF8000 gives red 31, green 16, blue 0, key 0x7E00.
            return ((argb >> 9) & 0x7C00) | ((argb >> 6) & 0x03E0) | ((argb >> 3) & 0x001F);
        }

        static Palette build(int[] argb, int maxColors) {
            int[] histogram = new int[32768];
            for (int pixel : argb) {
                histogram[key(pixel)]++;
            }
            int distinct = 0;
            for (int count : histogram) {
                if (count > 0) {
                    distinct++;
                }
            }
            // The distinct keys in ascending order; each box is a [from, to) range into this
            // array.
            int[] keys = new int[distinct];
            int n = 0;
            for (int k = 0; k < histogram.length; k++) {
                if (histogram[k] > 0) {
                    keys[n++] = k;
                }
            }
            int[][] boxes = new int[maxColors][];
            boxes[0] = new int[]{0, distinct};
            int boxCount = 1;
            // Each round picks, over all boxes with at least 2 keys, the one whose widest channel
            // spans most; ties keep the earlier box and channel. The loop ends early when no box
            // can be split, so few colours give few boxes.
            while (boxCount < maxColors) {
                int best = -1;
                int bestRange = 0;
                int bestChannel = 0;
                for (int b = 0; b < boxCount; b++) {
                    int from = boxes[b][0];
                    int to = boxes[b][1];
                    if (to - from < 2) {
                        continue;
                    }
                    for (int channel = 0; channel < 3; channel++) {
                        int min = 31;
                        int max = 0;
                        for (int i = from; i < to; i++) {
                            int v = channelOf(keys[i], channel);
                            min = Math.min(min, v);
                            max = Math.max(max, v);
                        }
                        if (max - min > bestRange) {
                            bestRange = max - min;
                            best = b;
                            bestChannel = channel;
                        }
                    }
                }
                if (best < 0) {
                    break;
                }
                int from = boxes[best][0];
                int to = boxes[best][1];
                // The counting sort is stable, so keys equal on this channel keep their order.
                sortByChannel(keys, from, to, bestChannel);
                // split at the median pixel count
                long total = 0;
                for (int i = from; i < to; i++) {
                    total += histogram[keys[i]];
                }
                long running = 0;
                int split = to - 1;
                for (int i = from; i < to - 1; i++) {
                    running += histogram[keys[i]];
                    // Splits after the first key where the running pixel count reaches half, and
                    // never at the ends, so both halves keep a key. Example: counts 5, 1, 1, 1
                    // split into [5] and [1, 1, 1].
                    if (running * 2 >= total) {
                        split = i + 1;
                        break;
                    }
                }
                boxes[best] = new int[]{from, split};
                boxes[boxCount++] = new int[]{split, to};
            }
            // At least 2 entries; with a single box the second stays 0 (black). Empty input gives
            // one empty box and two black entries.
            int[] colors = new int[Math.max(2, boxCount)];
            for (int b = 0; b < boxCount; b++) {
                long r = 0;
                long g = 0;
                long bl = 0;
                long total = 0;
                for (int i = boxes[b][0]; i < boxes[b][1]; i++) {
                    int k = keys[i];
                    long count = histogram[k];
                    r += ((k >> 10) & 31) * count;
                    g += ((k >> 5) & 31) * count;
                    bl += (k & 31) * count;
                    total += count;
                }
                if (total > 0) {
                    // The pixel-weighted mean of the 5-bit values, scaled to 0..255 and truncated;
                    // a box of pure red 31 gives 255.
                    int rr = (int) (r * 255 / (31 * total));
                    int gg = (int) (g * 255 / (31 * total));
                    int bb = (int) (bl * 255 / (31 * total));
                    colors[b] = (rr << 16) | (gg << 8) | bb;
                }
            }
            return new Palette(colors, Math.max(2, boxCount));
        }

        private static int channelOf(int key, int channel) {
            return (key >> (10 - channel * 5)) & 31;
        }

        /** Counting sort of keys[from, to) by one 5-bit channel. */
        private static void sortByChannel(int[] keys, int from, int to, int channel) {
            // Offset by one so that, after the prefix sums, counts[v] is where value v starts in
            // the output.
            int[] counts = new int[33];
            for (int i = from; i < to; i++) {
                counts[channelOf(keys[i], channel) + 1]++;
            }
            for (int v = 1; v < counts.length; v++) {
                counts[v] += counts[v - 1];
            }
            int[] sorted = new int[to - from];
            for (int i = from; i < to; i++) {
                sorted[counts[channelOf(keys[i], channel)]++] = keys[i];
            }
            System.arraycopy(sorted, 0, keys, from, sorted.length);
        }

        /** The palette index of each pixel (nearest colour, looked up once per 15-bit colour). */
        byte[] map(int[] argb) {
            // One nearest search per 15-bit key; -1 marks a key not yet looked up.
            short[] lookup = new short[32768];
            Arrays.fill(lookup, (short) -1);
            byte[] indices = new byte[argb.length];
            for (int p = 0; p < argb.length; p++) {
                int k = key(argb[p]);
                int index = lookup[k];
                if (index < 0) {
                    // The key is expanded back to 0..255, so all pixels sharing a key get the same
                    // index, whatever their low bits.
                    index = nearest(((k >> 10) & 31) * 255 / 31, ((k >> 5) & 31) * 255 / 31, (k & 31) * 255 / 31);
                    lookup[k] = (short) index;
                }
                // Indices above 127 become negative bytes; the LZW writer masks each with 0xFF.
                indices[p] = (byte) index;
            }
            return indices;
        }

        private int nearest(int r, int g, int b) {
            int best = 0;
            int bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                int dr = ((colors[i] >> 16) & 0xFF) - r;
                int dg = ((colors[i] >> 8) & 0xFF) - g;
                int db = (colors[i] & 0xFF) - b;
                // Squared distance weighted 2, 4 and 3 for red, green and blue; on a tie the lower
                // index wins.
                int distance = dr * dr * 2 + dg * dg * 4 + db * db * 3;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
            return best;
        }
    }

    /**
     * The GIF flavour of LZW: variable code width from minCodeSize + 1 up to 12 bits, a clear code
     * when the table is full, codes packed least significant bit first into sub-blocks of at most
     * 255 bytes.
     */
    static final class LzwWriter {
        private static final int MAX_BITS = 12;
        private static final int MAX_CODES = 1 << MAX_BITS;
        private static final int HASH_SIZE = 8192;

        private final OutputStream out;
        private final int initBits;
        private final int clearCode;
        private final int endCode;
        /**
         * Open addressing: a key is (prefix << 8 | byte) + 1, so 0 marks an empty slot. 8192 slots
         * outnumber the at most 4096 codes, so probing always finds a free slot.
         */
        private final int[] hashKeys = new int[HASH_SIZE];
        private final int[] hashCodes = new int[HASH_SIZE];

        private int bits;
        private int maxCode;
        private int freeCode;
        private boolean clearFlag;

        /**
         * Bits not yet written, least significant first.
         */
        private int bitBuffer;
        private int bitCount;
        private final byte[] block = new byte[255];
        private int blockLength;

        LzwWriter(OutputStream out, int minCodeSize) {
            this.out = out;
            this.initBits = minCodeSize + 1;
            this.clearCode = 1 << minCodeSize;
            this.endCode = clearCode + 1;
        }

        void encode(byte[] pixels) throws IOException {
            // Each encode restarts at the initial width and opens with a clear code.
            bits = initBits;
            maxCode = (1 << bits) - 1;
            freeCode = clearCode + 2;
            clearHash();
            output(clearCode);
            if (pixels.length == 0) {
                output(endCode);
                flush();
                return;
            }
            int prefix = pixels[0] & 0xFF;
            for (int p = 1; p < pixels.length; p++) {
                int c = pixels[p] & 0xFF;
                // Example: prefix code 5 followed by byte 3 gives key 0x504.
                int key = ((prefix << 8) | c) + 1;
                int slot = find(key);
                // A known string grows; otherwise the prefix code is emitted and the byte starts a
                // new string.
                if (hashKeys[slot] == key) {
                    prefix = hashCodes[slot];
                    continue;
                }
                output(prefix);
                prefix = c;
                if (freeCode < MAX_CODES) {
                    hashKeys[slot] = key;
                    hashCodes[slot] = freeCode++;
                } else {
                    clearHash();
                    freeCode = clearCode + 2;
                    clearFlag = true;
                    output(clearCode);
                }
            }
            output(prefix);
            output(endCode);
            flush();
        }

        private int find(int key) {
            // Keeps the top 13 bits of the product, a slot from 0 to 8191; collisions probe
            // linearly and wrap with the mask.
            int slot = (key * 0x9E3779B1) >>> (32 - 13);
            while (hashKeys[slot] != 0 && hashKeys[slot] != key) {
                slot = (slot + 1) & (HASH_SIZE - 1);
            }
            return slot;
        }

        private void clearHash() {
            Arrays.fill(hashKeys, 0);
        }

        private void output(int code) throws IOException {
            // A code is at most 12 bits and bitCount below 8 here, so the buffer never exceeds 20
            // bits.
            bitBuffer |= code << bitCount;
            bitCount += bits;
            while (bitCount >= 8) {
                writeByte(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
            if (clearFlag) {
                bits = initBits;
                maxCode = (1 << bits) - 1;
                clearFlag = false;
            } else if (freeCode > maxCode) {
                bits++;
                maxCode = bits == MAX_BITS ? MAX_CODES : (1 << bits) - 1;
            }
        }

        private void writeByte(int value) throws IOException {
            block[blockLength++] = (byte) value;
            // A full sub-block holds 255 data bytes after its length byte.
            if (blockLength == 255) {
                writeBlock();
            }
        }

        private void writeBlock() throws IOException {
            if (blockLength > 0) {
                out.write(blockLength);
                out.write(block, 0, blockLength);
                blockLength = 0;
            }
        }

        private void flush() throws IOException {
            // The last partial byte is padded with zero bits.
            if (bitCount > 0) {
                writeByte(bitBuffer & 0xFF);
                bitBuffer = 0;
                bitCount = 0;
            }
            writeBlock();
        }
    }
}
