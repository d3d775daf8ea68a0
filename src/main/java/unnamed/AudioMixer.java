/*
 * Mixes several audio sources, each placed on a shared timeline by start time and duration, into
 * interleaved 16-bit PCM blocks of 1024 frames. readNextChunk decodes the tracks covering the
 * current time with MediaExtractor and MediaCodec, applies volume and fades, and splits the PCM
 * into one queue per track and output channel. On the way it averages extra channels, copies
 * missing ones and resamples, then appends the result through writeChunk. readMixed drains each
 * queue, combines the queues of the same channel and advances the shared clock by one block.
 * sortTracks, seekTo and setSampleRate must come before prepareTracks, which allocates the
 * decoders and queues that both of these methods use.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.musicg.dsp.Resampler;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.AudioDataManager;
import com.pribelio.app.exception.AudioFileNotFoundException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class AudioMixer {
    private static final int SAMPLE_HALF_RANGE = (int)Math.pow(2, 16) / 2;

    /**
     * Reused by mixSequential for each output channel; it is cleared before mixing and again after
     * every channel.
     */
    private final PcmBuffer sampleAccumulator = new PcmBuffer(1024);
    private Context context;
    private List<AudioData> audioData;
    /**
     * Both arrays are indexed by position in audioData; a null slot marks a track that failed in
     * prepareTracks, and that track is skipped.
     */
    private TrackDecoder[] bundles;
    private MediaExtractor[] extractors;


    /**
     * readBuffer holds one 2048-byte read (1024 samples) from a queue; mixBuffer holds one
     * interleaved output block of 2048 bytes per channel.
     */
    private byte[] readBuffer, mixBuffer;
    /**
     * One queue of 16-bit mono PCM per track and output channel, at index track * channelCount +
     * channel; unread data lies between position and limit, and writeChunk moves it back to start
     * at 0.
     */
    private ByteBuffer[] inputBuffers;
    private int[] channelCounts;
    private long[] sampleTimes;
    /**
     * inputEnded and outputEnded are end-of-stream flags for the extractor side and the decoder
     * side. outputEnded is also set to silence a sound track overlapped by an earlier one, and
     * after a decoder stall.
     */
    private boolean[] inputEnded;
    private boolean[] outputEnded;
    /**
     * Set by readNextChunk for tracks inside their time window; isBufferFull checks only the
     * queues of these tracks.
     */
    private boolean[] trackActive;
    /**
     * Set when a queue nears capacity. The track then skips decoding for one cycle, and keeps
     * skipping while any of its queues is more than half full.
     */
    private boolean[] needsFlush;

    private long endTimeUs;
    /**
     * Index of the track whose non-unbounded codec is running, or -1; selectCodec keeps at most
     * one such codec started.
     */
    private int activeTrack = -1;
    private int[] sampleRates;
    /**
     * Output sample rate in Hz; every track is resampled to it, and each mixed block advances the
     * clock by 1024 samples at this rate.
     */
    private int sampleRate = 48000;
    private Resampler resampler;
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Output channel count, 0 until prepareTracks sets it.
     */
    private int channelCount = 0;
    /**
     * Staging area for moving unread queue data; growBuffer keeps it at least as large as any
     * queue, so the compaction in writeChunk fits.
     */
    private byte[] scratchBuffer;
    private long currentTimeUs;
    private long startTimeMs;
    private boolean skipVolume = false;
    private boolean mixOverlapping = false;
    /**
     * Reused list of the samples averaged during downmixing, cleared for each output sample.
     */
    List<Integer> pcmSamples = new ArrayList<>();

    /**
     * Result of probeFormat: a channel count and a bitrate in bits per second.
     */
    public static class MixerFormat {
        public int channelCount = 0;
        public int bitrate = 0;
    }

    /**
     * Opens every source, reads the channel count and bitrate of its audio track and keeps the
     * largest of each. It then clamps channels to 1..2 and bitrate to 128000..320000. Example: a
     * mono 96 kbps file and a 6-channel 256 kbps file give 2 channels at 256000.
     */
    public static MixerFormat probeFormat(Context context, List<AudioData> audioData) throws AudioFileNotFoundException{
        MixerFormat result = new MixerFormat();

        for (int i = 0; i < audioData.size(); i++) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                AudioData datum = audioData.get(i);
                if (datum.isFromAssets()) {
                    AssetFileDescriptor afd = context.getAssets().openFd(datum.getFile());
                    extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    extractor.setDataSource(datum.getFile());
                }
            } catch (IOException e) {
                ErrorReporter.getInstance().report(e, AudioMixer.class.getSimpleName());
                Logger.error(e);
                extractor.release();
                // A source that cannot be opened aborts the whole probe; its extractor is released
                // here because the finally below does not cover this block.
                throw new AudioFileNotFoundException(e.getMessage());
            }

            try {
                final int trackIndex = MediaFileUtils.findAudioTrack(extractor);
                extractor.selectTrack(trackIndex);
                MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);

                int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int bitrate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);

                if (channelCount > result.channelCount)
                    result.channelCount = channelCount;

                if (bitrate > result.bitrate)
                    result.bitrate = bitrate;

            } catch (Exception e) {
                // A failure while reading the format, such as a missing key, is reported and the
                // track is left out of the maxima; the probe goes on with the next source.
                ErrorReporter.getInstance().report(e, AudioMixer.class.getSimpleName());
                Logger.error(e);
            } finally {
                extractor.release();
            }
        }

        // When no format could be read, both maxima stay 0, and the clamps turn them into 1
        // channel at 128000.
        if (result.channelCount > 2)
            result.channelCount = 2;

        if (result.channelCount < 1)
            result.channelCount = 1;

        if (result.bitrate > 320000)
            result.bitrate = 320000;

        if (result.bitrate < 128000)
            result.bitrate = 128000;

        return result;
    }


    /**
     * Only sizes the per-track flag arrays; decoders, queues and buffers come from prepareTracks.
     * The sizes are taken from the list now, so the list must keep its length afterwards.
     */
    public AudioMixer(Context context, List<AudioData> audioData) {
        this.context = context;
        this.audioData = audioData;
        scratchBuffer = new byte[0x20000];  // 128kb
        readBuffer = new byte[0x800];       // 2kb
        trackActive = new boolean[audioData.size()];
        inputEnded = new boolean[audioData.size()];
        outputEnded = new boolean[audioData.size()];
        needsFlush = new boolean[audioData.size()];
    }

    private void clearMixBuffer() {
        Arrays.fill(mixBuffer, (byte) 0);
    }

    /**
     * Can be called before prepareTracks; the null checks cover both unallocated arrays and the
     * slots of tracks that failed to open.
     */
    public void release() {
        if (bundles != null) {
            for (TrackDecoder bundle : bundles) {
                if (bundle != null)
                    bundle.release();

            }
        }

        if (extractors != null) {
            for (MediaExtractor extractor : extractors) {
                if (extractor != null)
                    extractor.release();

            }
        }
    }

    public long getCurrentTime() {
        return currentTimeUs;
    }

    /**
     * Both values are in microseconds. Before setEndTime the end is 0, so this reports true.
     */
    public boolean isAtEnd() {
        return currentTimeUs >= endTimeUs;
    }

    /**
     * Reorders the caller's list in place. Every per-track array is indexed by list position, so
     * this must run before prepareTracks.
     */
    public void sortTracks() {
        Collections.sort(audioData, new AudioDataManager.AudioDataAscComparator());
    }

    /**
     * Runs one decoding pass. It first silences overlapping sound tracks, then decodes each
     * prepared track inside its time window until a queue holds a full mix block or the codec
     * stalls. Always returns true; progress shows only through the queues and flags.
     */
    public boolean readNextChunk() throws IOException {

        boolean flag = false;

        // Only the first sound track covering the current time keeps playing
        for (int j = 0; j < audioData.size(); j++) {
            AudioData audioDatum = audioData.get(j);
            if (audioDatum.isSoundTrack() && audioDatum.getDuration() > 0) {
                if (currentTimeUs >= audioDatum.getStartTime() * 1000L && currentTimeUs <= (audioDatum.getStartTime() + audioDatum.getDuration()) * 1000L) {
                    // Sound tracks are checked in list order, so the first one covering the
                    // current time keeps playing and every later overlapping one is ended. Windows
                    // in milliseconds are scaled to microseconds for the comparison.
                    if (flag)
                        outputEnded[j] = true;
                    flag = true;
                }
            }
        }

        for (int i = 0; i < audioData.size(); i++) {
            AudioData datum = audioData.get(i);

            TrackDecoder bundle = bundles[i];
            if (bundle == null) {
                continue;
            }

            AudioData nextSoundTrack = null;
            // The volume of the next sound track is the target of the volume ramp below.
            if (datum.isSoundTrack() && i < audioData.size() - 1) {
                nextSoundTrack = findNextSoundTrack(audioData, i + 1);
            }

            trackActive[i] = false;
            // Both bounds are inclusive, and a track with zero duration never plays.
            if (currentTimeUs >= datum.getStartTime() * 1000L
                    && currentTimeUs <= (datum.getStartTime() + datum.getDuration()) * 1000L
                    && datum.getDuration() > 0
                    && !outputEnded[i]) {

                trackActive[i] = true;

                // A track whose queues neared capacity in writeChunk skips this cycle, and stays
                // flagged while any of its queues is still more than half full, so readMixed can
                // drain them.
                if (needsFlush[i]) {
                    needsFlush[i] = false;
                    for (int j = channelCount * i; j < (channelCount * i) + channelCount; j++) {
                        if (inputBuffers[j].remaining() > (inputBuffers[j].capacity() / 2)) {
                            needsFlush[i] = true;
                        }
                    }

                    // Skip decoding for this track in this cycle
                    continue;
                }

                // Determine conversion factor for this chunk
                float factor = 1f;
                // Fade-in rises linearly over the first 2000 ms: 500 ms after the start, the
                // factor is 500 / 2000 = 0.25.
                if (datum.isFadeIn() && currentTimeUs >= datum.getStartTime() * 1000L && currentTimeUs <= (datum.getStartTime() + 2000L) * 1000L) {
                    factor = (currentTimeUs / 1000L - datum.getStartTime()) / 2000f;
                } else if (!datum.isFadeOut() && nextSoundTrack != null && currentTimeUs <= (datum.getStartTime() + datum.getDuration()) * 1000L) {
                    float currentScalar = datum.getVolumeScalar();
                    float nextScalar = nextSoundTrack.getVolumeScalar();
                    if (currentScalar < nextScalar) {
                        // Ramps the volume linearly from this track's scalar to the next sound
                        // track's scalar over the track's duration; the factor is relative to the
                        // current scalar. Example: scalars 0.5 and 1.0, duration 10000 ms, 5000 ms
                        // in: factor = 1 + 5000 * 0.5 / 10000 / 0.5 = 1.5, for an effective volume
                        // of 0.75.
                        factor = 1.0f + (currentTimeUs / 1000L - datum.getStartTime()) * (nextScalar - currentScalar) / datum.getDuration() / currentScalar;
                    } else if (currentScalar > nextScalar) {
                        factor = 1.0f - (currentTimeUs / 1000L - datum.getStartTime()) * (currentScalar - nextScalar) / datum.getDuration() / currentScalar;
                    }
                } else if (datum.isFadeOut() && currentTimeUs >= (datum.getStartTime() + datum.getDuration() - 2000L) * 1000L && currentTimeUs <= (datum.getStartTime() + datum.getDuration()) * 1000L) {
                    // Fade-out falls linearly over the last 2000 ms: 400 ms before the end, the
                    // factor is 400 / 2000 = 0.2.
                    factor = (datum.getStartTime() + datum.getDuration() - currentTimeUs / 1000L) / 2000f;
                }

                MediaCodec codec = null;
                // Unbounded sounds keep their own codec running. Every other track shares the
                // single active slot in selectCodec, which resets the previous codec when the
                // track changes.
                if (datum.isUnboundedSound()) {
                    codec = openCodec(i, bundle);
                } else {
                    codec = selectCodec(i, bundle);
                }

                ByteBuffer[] codecInputBuffers = bundle.getInputBuffers();
                ByteBuffer[] outputBuffers = bundle.getOutputBuffers();

                MediaExtractor extractor = extractors[i];
                MediaFormat mediaFormat = null;
                try
                {
                    // If the codec cannot report its output format, the rate and channel count
                    // that prepareTracks read from the extractor are used instead.
                    mediaFormat = codec.getOutputFormat();
                }
                catch (Exception ex)
                {
                    ErrorReporter.getInstance().report(ex, AudioMixer.class.getSimpleName());
                    ex.printStackTrace();
                }

                int sampleRate = 0;
                if (mediaFormat != null) {
                    sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                } else {
                    sampleRate = sampleRates[i];
                }

                // The stored rate follows what the decoder reports, and the resampling step below
                // relies on it.
                if (sampleRates[i] != sampleRate) {
                    sampleRates[i] = sampleRate;
                }

                int decodedChannelCount = 0;
                if (mediaFormat != null) {
                    decodedChannelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else {
                    decodedChannelCount = channelCounts[i];
                }

                // Read and decode any data for this cycle
                int stallCount = 0;
                boolean bufferFull = false;
                // Each pass feeds at most one input buffer and drains at most one output buffer.
                // The loop ends when a written chunk fills a queue, or when stallCount, shared by
                // input and output waits, passes 100.
                do {
                    int chunkSize;
                    int index;

                    if (!inputEnded[i]) {
                        // Waits up to 10 ms for a free input buffer.
                        index = codec.dequeueInputBuffer(10000);
                        if (index >= 0) {
                            chunkSize = extractor.readSampleData(Build.VERSION.SDK_INT >= 21
                                    ? codec.getInputBuffer(index) : codecInputBuffers[index], 0);
                            // A negative size means the extractor has no more samples. An empty
                            // buffer flagged END_OF_STREAM is queued instead, so the codec can
                            // flush its output.
                            if (chunkSize < 0) {
                                inputEnded[i] = true;
                                Logger.info("Track %d saw input EOS", i);
                                chunkSize = 0;
                            } else {
                                sampleTimes[i] = extractor.getSampleTime();
                            }

                            // The last known sample time is reused for the end-of-stream buffer.
                            codec.queueInputBuffer(index, 0, chunkSize, sampleTimes[i], inputEnded[i] ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                            if (!inputEnded[i])
                                extractor.advance();

                        } else {
                            stallCount++;
                            if (stallCount > 100) {
                                Logger.warn("dequeue input buffer for track #%d", i);
                                break;
                            }
                        }
                    }

                    index = codec.dequeueOutputBuffer(info, 10_000); // 10ms
                    if (index >= 0) {
                        ByteBuffer buffer;
                        if (Build.VERSION.SDK_INT >= 21)
                            buffer = codec.getOutputBuffer(index);
                        else
                            buffer = outputBuffers[index];

                        // Samples are read in the platform's native order, which also sets the
                        // byte layout of the queues written below.
                        buffer.order(ByteOrder.nativeOrder());

                        ByteOrder order = buffer.order();

                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.info("Track %d saw output EOS", i);
                            outputEnded[i] = true;
                        }

                        // An empty buffer, such as one carrying only the end-of-stream flag, is
                        // returned without mixing.
                        chunkSize = info.size;
                        if (chunkSize == 0) {
                            codec.releaseOutputBuffer(index, false /* render */);
                            continue;
                        }

                        // Compute the mixing parameters
                        float volumeFactor = datum.getVolumeScalar() * factor;
                        // Offsets of the high and low byte within a 16-bit sample: big-endian puts
                        // the high byte first (0, 1), little-endian puts it second (1, 0).
                        int sampleShift = (ByteOrder.BIG_ENDIAN == order) ? 0 : 1;
                        int sampleInterval = (ByteOrder.BIG_ENDIAN == order) ? 1 : 0;

                        // Consume each track channel separately
                        for (int sourceChannel = 0; sourceChannel < decodedChannelCount; sourceChannel++) {
                            int destinationChannel = sourceChannel;
                            // Bytes per channel in this chunk, forced even so it holds whole
                            // 16-bit samples. Example: 4098 bytes of stereo give 2049, cut to
                            // 2048.
                            int deinterleavedChunkSize = chunkSize / decodedChannelCount;
                            if ((deinterleavedChunkSize % 2) != 0) {
                                // Never make it odd
                                deinterleavedChunkSize--;
                            }
                            byte[] destinationData = new byte[deinterleavedChunkSize];

                            // Don't consume any more source PCM channels than the passed in count
                            if (sourceChannel >= channelCount) {
                                // Source channels beyond the output count get no queue of their
                                // own; the averaging below folds them into the lower channels.
                                break;
                            }

                            buffer.position(info.offset);
                            for (int pos = 0; pos < deinterleavedChunkSize; pos += 2) {
                                // Find position of source PCM sample in interleaved input data
                                int srcPos = pos * decodedChannelCount;
                                // Interleaved offset of this channel's sample. Example: stereo,
                                // pos 2 (the second sample) and channel 1 give 2 * 2 + 1 * 2 = 6.
                                int srcSamplePos = srcPos + (sourceChannel * 2);

                                if (srcSamplePos + 1 >= chunkSize) {
                                    break;
                                }

                                // The high byte keeps its sign and the low byte is masked, giving
                                // a signed value in -32768..32767.
                                int sample = (buffer.get(srcSamplePos + sampleShift) << 8) | (buffer.get(srcSamplePos + sampleInterval) & 0xFF);
                                if (!skipVolume) {
                                    // The compound assignment truncates the scaled value back to
                                    // int.
                                    sample *= volumeFactor;
                                }

                                // Silence samples that would play past the end of the track
                                if (currentTimeUs + (pos / 2 + inputBuffers[i * channelCount].remaining() / channelCount) * 1000000L / this.sampleRate
                                        > (datum.getStartTime() + datum.getDuration()) * 1000L) {
                                    // The play time of this sample is estimated from the current
                                    // clock, its index in the chunk and a term from the track's
                                    // first queue, converted at the output rate. Anything past the
                                    // track's end is written as zero.
                                    sample = 0;
                                } else {
                                    if (decodedChannelCount >= channelCount) {
                                        // Build list of samples to be mixed
                                        pcmSamples.clear();
                                        pcmSamples.add(sample);
                                        // Averages this channel with every channelCount-th channel
                                        // after it. Example: 6 decoded channels into 2 outputs:
                                        // output 0 averages sources 0, 2 and 4, and output 1
                                        // averages 1, 3 and 5.
                                        for (int sourceSamplePos = channelCount + destinationChannel; sourceSamplePos < decodedChannelCount; sourceSamplePos = sourceSamplePos + channelCount) {
                                            int mixSourcePos = srcPos + (sourceSamplePos * 2);
                                            int mixSample = (buffer.get(mixSourcePos + sampleShift) << 8) | (buffer.get(mixSourcePos + sampleInterval) & 0xFF);
                                            if (!skipVolume) {
                                                mixSample *= volumeFactor;
                                            }
                                            pcmSamples.add(mixSample);
                                        }

                                        // Mix it down
                                        sample = averageSamples(pcmSamples);
                                    }
                                }

                                // Written back as 16 bits in the same byte layout it was read
                                // from.
                                destinationData[pos + sampleShift] = (byte) ((sample >> 8) & 0xFF);
                                destinationData[pos + sampleInterval] = (byte) (sample & 0xFF);
                            }

                            // Resample the audio data to the output sample rate
                            if (sampleRates[i] != this.sampleRate) {
                                // Resamples only this channel's data, as 16-bit samples, from the
                                // decoder's rate to the output rate.
                                destinationData = resampler.reSample(destinationData, 16, sampleRates[i], this.sampleRate);
                            }

                            // Write the deinterleaved data
                            bufferFull |= writeChunk(destinationChannel + channelCount * i, i, order, destinationData);
                            // With fewer decoded than output channels, the same data is copied to
                            // the remaining channel queues, so a mono source feeds both channels
                            // of stereo output.
                            if (decodedChannelCount < channelCount) {
                                // Spread the audio data over the number of consumers
                                for (int newDestinationChannel = decodedChannelCount; newDestinationChannel < channelCount; newDestinationChannel++) {
                                    bufferFull |= writeChunk(newDestinationChannel + (channelCount * i), i, order, destinationData);
                                }
                            }
                        }

                        codec.releaseOutputBuffer(index, false /* render */);
                        // Stops once any queue of this track holds a full mix block; further
                        // decoding is left for a later call.
                        if (bufferFull) {
                            break;
                        }

                    } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Logger.verbose("INFO_OUTPUT_BUFFERS_CHANGED");
                        // Before API 21 the output buffers come from this array, so it is
                        // refreshed when the codec replaces it.
                        bundle.setOutputBuffers(codec.getOutputBuffers());
                        outputBuffers = bundle.getOutputBuffers();

                    } else {
                        // No output yet. After more than 100 waits in total, the track is treated
                        // as finished.
                        stallCount++;
                        if (stallCount > 100) {
                            Logger.warn("dequeue output buffer for track #%d", i);
                            outputEnded[i] = true;
                            break;
                        }
                    }
                } while (true);

                // A finished track's codec is reset. Its outputEnded flag stays set, so later
                // calls do not decode it again.
                if (outputEnded[i]) {
                    Logger.info("release soundTranscoderBundle for track #%d", i);
                    bundle.reset();
                }
            }
        }

        return true;
    }

    /**
     * Adds one block of time, then mixes by running averages: each channel queue contributes up to
     * 2048 bytes, averaged with what the mix buffer already holds at the same place.
     */
    private byte[] mixOverlapping(ByteOrder order) {
        // Advance the time tracker
        currentTimeUs += (1000000l * 1024) / sampleRate;

        // Zero the mixing buffer
        clearMixBuffer();


        int offset = 0;
        // High and low byte positions in the output, laid out as in readNextChunk.
        int writeSampleShift = (ByteOrder.BIG_ENDIAN == order) ? 0 : 1;
        int writeSampleInterval = (ByteOrder.BIG_ENDIAN == order) ? 1 : 0;


        // Mix active tracks into buffer
        boolean firstSample = true;
        // Mix the same channel of every track together
        for (int j = 0; j < channelCount; j++) {


            // Average each audio track into the buffer
            for (int i = j; i < inputBuffers.length; i = i + channelCount) {
                // The queues of output channel j sit at j, j + channelCount, j + 2 * channelCount
                // and so on, one per track.
                ByteBuffer inBuffer = inputBuffers[i];
                if (inBuffer.hasRemaining()) {

                    // Reads at most 2048 bytes, one block of 1024 samples; a shorter queue leaves
                    // the rest of the block as it was.
                    int readLength = (readBuffer.length > inBuffer.remaining()) ? inBuffer.remaining() : readBuffer.length;

                    inBuffer.get(readBuffer, 0, readLength);

                    int readSampleShift = (ByteOrder.BIG_ENDIAN == inBuffer.order()) ? 0 : 1;
                    int readSampleInterval = (ByteOrder.BIG_ENDIAN == inBuffer.order()) ? 1 : 0;

                    for (int k = 0; k < readLength; k+=2) {
                        // Interleaved byte offset of sample k / 2 of channel j. Example: stereo, k
                        // = 4 and j = 1 give 4 * 2 + 2 = 10, the second channel of the third
                        // frame.
                        offset = k * channelCount + 2 * j;

                        int audioSample;
                        int trackSample;
                        if (offset + 1 >= mixBuffer.length)
                            break;

                        trackSample = (((int)mixBuffer[offset + writeSampleShift] << 8)) | (((int)mixBuffer[offset + writeSampleInterval]) & 0xFF);
                        audioSample = ((int)readBuffer[k + readSampleShift] << 8) | ((int)readBuffer[k + readSampleInterval] & 0xFF);

                        // The first queue's samples are copied as they are; after that, the
                        // average of the buffered value and the new sample is kept.
                        trackSample = (trackSample + audioSample) / 2;
                        if (!firstSample) {
                            audioSample = trackSample;
                        }

                        mixBuffer[offset + writeSampleShift] = (byte)((audioSample >> 8) & 0xFF);
                        mixBuffer[offset + writeSampleInterval] = (byte)(audioSample & 0xFF);

                    }
                    // firstSample is declared outside the channel loop, so only the first queue
                    // with data in the whole block is copied unaveraged.
                    firstSample = false;
                }
            }


        }

        return mixBuffer;
    }

    /**
     * Sets the shared clock and the start offset. prepareTracks reads the start offset to seek
     * each extractor and to build each TrackDecoder, so this call must come first.
     */
    public void seekTo(long timeMs) {
        currentTimeUs = timeMs * 1000;
        startTimeMs = timeMs;
    }

    /**
     * Adds one block of time, then for each output channel seeds the accumulator with the first
     * track's queue and adds the other tracks' samples. The sum is compressed, clamped and written
     * interleaved into the mix buffer. At 48000 Hz a block advances the clock by 1000000 * 1024 /
     * 48000 = 21333 microseconds.
     */
    private byte[] mixSequential(ByteOrder order) {
        // Advance the time tracker
        currentTimeUs += (1000000l * 1024) / sampleRate;

        // Zero the mixing buffer
        clearMixBuffer();
        // The accumulator starts empty here and is cleared again after each channel.
        sampleAccumulator.clear();

        // Mix active tracks into buffer
        for (int j = 0; j < channelCount; j++) {
            // Mix each audio track
            boolean firstSample = true;
            for (int i = j; i < inputBuffers.length; i = i + channelCount) {
                ByteBuffer inBuffer = inputBuffers[i];
                if (inBuffer.hasRemaining()) {
                    int readLength = (readBuffer.length > inBuffer.remaining()) ? inBuffer.remaining() : readBuffer.length;

                    inBuffer.get(readBuffer, 0, readLength);

                    // The first track of the channel seeds the accumulator if it has data; later
                    // tracks are added sample by sample.
                    if (firstSample) {
                        sampleAccumulator.readSamples(readBuffer, ByteOrder.BIG_ENDIAN == inBuffer.order());
                    }

                    int readSampleShift = (ByteOrder.BIG_ENDIAN == inBuffer.order()) ? 0 : 1;
                    int readSampleInterval = (ByteOrder.BIG_ENDIAN == inBuffer.order()) ? 1 : 0;

                    if (!firstSample) {
                        for (int k = 0; k < readLength; k+=2) {

                            // Uses the same interleaved bound as mixOverlapping, and stops before
                            // a sample whose output position would fall outside the block.
                            if (k * channelCount + 2 * j + 1 >= mixBuffer.length)
                                break;

                            int audioSample = ((int) readBuffer[k + readSampleShift] << 8) | ((int) readBuffer[k + readSampleInterval] & 0xFF);
                            sampleAccumulator.addToSample(k / 2, audioSample);
                        }
                    }

                }
                // Cleared even when this track had no data. If the first queue is empty, the
                // following tracks add into an empty accumulator instead of seeding it.
                firstSample = false;
            }

            // Compression and clamping run on the per-channel sum. It is then written using the
            // channel count, channel index j, 2 bytes per sample and the output byte order.
            sampleAccumulator.applyCompressor();
            sampleAccumulator.clampSamples();
            // Write to mixbuffer
            sampleAccumulator.writeSamples(mixBuffer, channelCount, j, 2 /*BYTES_PER_SAMPLE*/, order == ByteOrder.BIG_ENDIAN);
            sampleAccumulator.clear();

        }

        return mixBuffer;
    }

    /**
     * Output rate in Hz. Call before prepareTracks, which hands it to the accumulator.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Starts the codec on first use, and on later calls returns it without touching the shared
     * active slot.
     */
    private MediaCodec openCodec(int trackIndex, TrackDecoder tc) throws IOException {
        if (!tc.isCodecStarted()) {
            tc.startCodec();
        }

        return tc.getCodec();
    }

    /**
     * When set, decoded samples keep their level: neither the track's volume scalar nor any fade
     * applies.
     */
    public void setSkipVolume(boolean skipVolume) {
        this.skipVolume = skipVolume;
    }

    /**
     * Opens an extractor and a TrackDecoder for each source, seeks to where playback starts and
     * records the rate and channel count. It then allocates the mix buffer and one empty 128 KB
     * queue per track and output channel. A failed source is reported, given null slots so
     * readNextChunk skips it, and added to the returned list.
     */
    public List<ErrorCollector.Entry> prepareTracks(int chCount) throws Exception {
        List<ErrorCollector.Entry> errList = new ArrayList<>();
        this.channelCount = chCount;

        // Array for decoder objects
        bundles = new TrackDecoder[audioData.size()];
        extractors = new MediaExtractor[audioData.size()];

        resampler = new Resampler();

        channelCounts = new int[audioData.size()];
        sampleRates = new int[audioData.size()];
        sampleTimes = new long[audioData.size()];

        for (int i = 0; i < audioData.size(); i++) {
            AudioData datum = audioData.get(i);

            MediaExtractor extractor = new MediaExtractor();

            try {
                Logger.debug("loaded track: #%d  %s", i, datum.toString());

                if (datum.isFromAssets()) {
                    AssetFileDescriptor afd = context.getAssets().openFd(datum.getFile());
                    extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    extractor.setDataSource(datum.getFile());
                }

                final int trackIndex = MediaFileUtils.findAudioTrack(extractor);

                extractor.selectTrack(trackIndex);

                // The seek point in ms is the track's trimmed head plus how far playback starts
                // into the track. Example: offset start 1000, track start 5000, seekTo(8000): 1000
                // + 3000 = 4000 ms, passed as 4000000 microseconds.
                long seekToStartTime = datum.getOffsetStart() > 0 ? datum.getOffsetStart() : 0;
                seekToStartTime = seekToStartTime + (datum.getStartTime() < startTimeMs ? startTimeMs - datum.getStartTime() : 0);

                if (seekToStartTime > 0) {
                    // Seek to the sync sample closest to the desired start time
                    extractor.seekTo(seekToStartTime * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    // After seeking to the nearest sync sample, the extractor steps one sample
                    // forward.
                    extractor.advance();
                }

                MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);

                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                // These values are the fallback when the codec's output format cannot be read.
                int sampleRate = sampleRates[i] = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                long duration = datum.getDuration();
                int chanCount = channelCounts[i] = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                extractors[i] = extractor;

                Logger.debug("track info: #" + i + " mime " + mime + "; duration " + duration + "; sample rate " + sampleRate + "; channel count " + chanCount);

                bundles[i] = new TrackDecoder(context, datum, startTimeMs);

            } catch(Exception ex) {
                ErrorReporter.getInstance().report(ex, AudioMixer.class.getSimpleName());
                Logger.error(ex);
                // The null slots make readNextChunk and release skip this track.
                bundles[i] = null;
                extractor.release();
                extractors[i] = null;
                ErrorCollector.Entry entry = new ErrorCollector.Entry();
                ErrorCollector.ErrorType errorType = ErrorCollector.ErrorType.SourceError;
                entry.setMessageWithTime(datum.getFile(), datum.getStartTime());
                errList.add(entry);
            }

        }

        // 2048 bytes per output channel, 1024 16-bit samples each, matching the size of
        // readBuffer.
        mixBuffer = new byte[0x800 * channelCount];

        inputBuffers = new ByteBuffer[audioData.size() * channelCount];
        for (int i = 0; i < audioData.size() * channelCount; i++) {
            inputBuffers[i] = ByteBuffer.allocate(0x20000);
            // A limit of 0 makes each queue start with nothing to read.
            inputBuffers[i].limit(0); // Start out empty
        }

        // Uses the output rate held in the field, not the rate of the last track read.
        sampleAccumulator.setSampleRate(sampleRate);

        return errList;
    }

    /**
     * Uses running-average mixing when mixOverlapping is set, and accumulator mixing otherwise.
     * Both return the shared mixBuffer, which the next call overwrites.
     */
    public byte[] readMixed(ByteOrder order) {
        if (mixOverlapping) {
            return mixOverlapping(order);
        } else {
            return mixSequential(order);
        }
    }

    /**
     * True only when every queue of every active track holds at least 2048 bytes, enough for one
     * block. Inactive tracks are ignored, so with no active track this is true.
     */
    public boolean isBufferFull() {
        for (int i = 0; i < inputBuffers.length; i++) {
            if (trackActive[i / channelCount]) {
                if (inputBuffers[i].remaining() < readBuffer.length) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Takes milliseconds and stores microseconds for isAtEnd.
     */
    public void setEndTime(long endTime) {
        endTimeUs = endTime * 1000;
    }

    /**
     * Keeps at most one non-unbounded codec started: switching tracks resets the previously active
     * bundle before starting the new one, while the same track gets its running codec back.
     */
    private MediaCodec selectCodec(int trackIndex, TrackDecoder tc) throws IOException {

        if (trackIndex == activeTrack) {
            return tc.getCodec();
        }

        if (activeTrack != -1) {
            bundles[activeTrack].reset();
        }

        activeTrack = trackIndex;
        tc.startCodec();

        return tc.getCodec();
    }

    /**
     * Returns the first sound track at or after startIndex, or null if there is none.
     */
    private AudioData findNextSoundTrack(List<AudioData> dataList, int startIndex) {
        for (int i = startIndex; i < dataList.size(); i++) {
            AudioData datum = dataList.get(i);
            if (datum.isSoundTrack()) {
                return datum;
            }
        }

        return null;
    }

    /**
     * Integer average that truncates toward zero; a null or empty list gives 0. Example: 1000 and
     * -3 sum to 997, giving 498.
     */
    private int averageSamples(List<Integer> samples) {
        if (samples == null)
            return 0;

        if (samples.size() == 0)
            return 0;

        Integer total = 0;
        for (Integer sample : samples) {
            total += sample.intValue();
        }

        return total/samples.size();
    }

    /**
     * Appends one chunk to a queue and keeps its unread bytes at the start, so position 0 up to
     * the limit holds all data waiting to be mixed. Returns true once the queue holds at least
     * channelCount * 2048 bytes.
     */
    private boolean writeChunk(int bufferIndex, int trackIndex, ByteOrder order, byte[] destinationData) {
        ByteBuffer b = inputBuffers[bufferIndex];
        b.order(order);

        // growBuffer replaces the queue when capacity is short, and leaves the replacement
        // positioned after the copied bytes, so the puts below must not reposition it.
        boolean bufferChange = growBuffer(bufferIndex, b.capacity(), b.remaining() + destinationData.length, order);
        if (bufferChange) {
            b = inputBuffers[bufferIndex];
        }

        if (!b.hasRemaining()) {
            // Buffer is empty: fill it from the start
            if (!bufferChange) {
                b.limit(destinationData.length);
                b.position(0);
            }
            b.put(destinationData);
            b.position(0);

        } else {
            int existingLength = b.remaining();
            if (!bufferChange) {
                // Move the unread data to the start before appending
                b.get(scratchBuffer, 0, existingLength);
                b.limit(existingLength + destinationData.length);
                b.position(0);
                b.put(scratchBuffer, 0, existingLength);
            }
            b.put(destinationData);
            b.position(0);

            // Flags the track when another chunk of this size would not fit. Example: capacity
            // 131072, 100000 bytes waiting, 16384 new: 100000 + 32768 = 132768 > 131072.
            if (existingLength + (destinationData.length * 2) > b.capacity()) {
                needsFlush[trackIndex] = true;
            }
        }

        // Report whether this buffer holds at least one full mix block
        return b.limit() < (channelCount * 2048) ? false : true;
    }

    /**
     * Grows a queue only when its capacity is below requiredSize, allocating exactly requiredSize
     * and copying the unread bytes to the front. The new buffer ends with its position just after
     * those bytes and its limit at requiredSize, ready for the caller's put.
     */
    private boolean growBuffer(int bufferIndex, int allocatedLength, int requiredSize, ByteOrder order) {
        if (allocatedLength < requiredSize) {
            ByteBuffer oldBuffer = inputBuffers[bufferIndex];

            int existingLength = oldBuffer.remaining();

            // scratchBuffer grows along with the queues, which keeps the compaction in writeChunk
            // within bounds.
            if (scratchBuffer.length < requiredSize) {
                scratchBuffer = new byte[requiredSize];
            }

            oldBuffer.get(scratchBuffer, 0, existingLength);

            // Allocate a bigger buffer and fill while maintaining the limit
            inputBuffers[bufferIndex] = ByteBuffer.allocate(requiredSize);
            ByteBuffer newBuffer = inputBuffers[bufferIndex];

            newBuffer.order(order);
            newBuffer.limit(requiredSize);
            newBuffer.position(0);

            // Copy old buffer contents into new size
            newBuffer.put(scratchBuffer, 0, existingLength);

            return true;
        }

        return false;
    }
}
