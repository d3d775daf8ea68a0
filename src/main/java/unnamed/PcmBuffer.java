package unnamed;

/**
 * Buffer of 16-bit PCM samples with a simple compressor and clamping.
 */
public class PcmBuffer {

    /**
     * 2^16 / 2 = 32768, so NEG_LIMIT is -32768. Samples can go outside this range (for example
     * through addToSample) until clampSamples runs.
     */
    private static final int LIMIT = (int) (Math.pow(2, 16) / 2);
    private static final int NEG_LIMIT = -LIMIT;

    private long[] samples;
    /**
     * Starts at 0.5 and carries over between applyCompressor calls. It is not reset per buffer.
     */
    private float gain = 0.5f;
    private float attackStep = 0;
    private float releaseStep = 0;

    /**
     * Constructs a PCM buffer with the given size.
     *
     * @param size size
     */
    public PcmBuffer(int size) {
        samples = new long[size];
        setSampleRate(44100);
    }

    /**
     * Recomputes the compressor's attack and release steps for the given sample rate.
     */
    public void setSampleRate(int rate) {
        // Integer division: 44100 gives 44. So attackStep = 0.3 / 6.6 ≈ 0.045 and releaseStep =
        // 0.3 / 220 ≈ 0.0014 per sample. A rate below 1000 gives 0 here, which makes both steps
        // infinite.
        float rate0001 = rate / 1000;
        attackStep = 0.3f / (rate0001 * 0.15f);
        releaseStep = 0.3f / (rate0001 * 5);
    }

    private long add(long a, long b) {
        return a + b;
    }

    /**
     * Applies compression to the samples in the buffer.
     */
    public void applyCompressor() {
        for (int i = 0; i < samples.length; i++) {
            float se = samples[i];
            // The threshold is 0.7 × 32768 ≈ 22938 after gain. While a sample stays over it, gain
            // drops by one attackStep per sample, down to 0.
            if (se * gain > LIMIT * 0.7f
                    || se * gain < NEG_LIMIT * 0.7f) {
                gain -= attackStep;
                if (gain < 0f) {
                    gain = 0f;
                }
            } else if (gain < 1) {
                gain += releaseStep;
            }

            // Uses the gain already updated for this sample.
            samples[i] = Math.round(se * gain);
        }
    }

    /**
     * Clamps the samples.
     */
    public void clampSamples() {
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] < NEG_LIMIT) {
                samples[i] = NEG_LIMIT;
            }

            if (samples[i] > LIMIT - 1) {
                samples[i] = LIMIT - 1;
            }
        }
    }

    /**
     * Sets all the samples to zero.
     */
    public void clear() {
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0;
        }
    }

    /**
     * Modifies sample at the given index adding the value.
     *
     * @param index index of the sample
     * @param value to be added to the sample value
     */
    public void addToSample(int index, int value) {
        samples[index] = add(samples[index], value);
    }

    /**
     * Reads the samples from the byte array.
     *
     * @param buffer    byte buffer
     * @param bigEndian whether the input is big endian or not
     */
    public void readSamples(byte[] buffer, boolean bigEndian) {
        int a = bigEndian ? 0 : 1;
        int b = a ^ 1;
        // Reads buffer.length / 2 samples. The length must be even and at most twice
        // samples.length, or indexing throws.
        for (int i = 0; i < buffer.length; i += 2) {
            // The high byte keeps its sign through the shift, and the low byte is masked to
            // 0..255. For example, 0x80 0x00 big-endian gives -32768.
            int sample = ((buffer[i + a] << 8) | ((buffer[i + b]) & 0xFF));
            samples[i / 2] = sample;
        }
    }

    /**
     * Writes the samples into the byte array.
     *
     * @param buffer         byte buffer
     * @param channels       number of channels
     * @param channel        channel index (zero-based)
     * @param bytesPerSample number of bytes per sample
     * @param bigEndian      whether the output should be big endian or not
     */
    public void writeSamples(byte[] buffer, int channels, int channel,
                             int bytesPerSample, boolean bigEndian) {
        int a = bigEndian ? 0 : 1;
        int b = a ^ 1;
        // Samples are interleaved, with a stride of channels × bytesPerSample starting at this
        // channel's slot.
        int index = channel * bytesPerSample;
        for (long s : samples) {
            // Only two bytes are written per sample, whatever bytesPerSample is. Bits above the
            // low 16 are dropped.
            buffer[index + a] = (byte) (((s >> 8) & 0xFF));
            buffer[index + b] = (byte) (s & 0xFF);
            index += channels * bytesPerSample;
            // Checked after advancing, so the first sample is always written. The loop stops once
            // the next slot's second byte would fall outside buffer.
            if (index + 1 >= buffer.length) {
                break;
            }
        }
    }
}
