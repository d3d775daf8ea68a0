// Stand-in for org.vinuxproject.sonic.Sonic (the Android wrapper of Bill Cox's Sonic library, which is
// not published on Maven). Written here from the calls VideoTranscoder makes: it changes the speed of
// interleaved 16-bit little-endian PCM without changing its pitch, by dropping or repeating whole pitch
// periods with a cross-fade (pitch-synchronous overlap-add).
package org.vinuxproject.sonic;

/**
 * A speed-changing PCM stream. Bytes go in with {@link #putBytes}, the changed stream comes out with
 * {@link #receiveBytes}; {@link #flush} pushes out what is still held back at the end.
 */
public class Sonic {

    private static final int MIN_PITCH = 65;
    private static final int MAX_PITCH = 400;
    /** Pitch search runs on a copy reduced to about this rate, to keep it cheap. */
    private static final int SEARCH_RATE = 4000;

    private final int sampleRate;
    private final int numChannels;
    private final int minPeriod;
    private final int maxPeriod;
    private final int maxRequired;
    private final int skip;

    private float speed = 1f;

    private short[] inputBuffer;
    private int numInputSamples;
    private short[] outputBuffer;
    private int numOutputSamples;
    /** Input frames that are copied straight through before the next period is searched. */
    private int remainingInputToCopy;

    public Sonic(int sampleRate, int numChannels) {
        if (sampleRate <= 0 || numChannels <= 0) {
            throw new IllegalArgumentException("Bad stream: " + sampleRate + " Hz, " + numChannels + " channels");
        }
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
        minPeriod = sampleRate / MAX_PITCH;
        maxPeriod = sampleRate / MIN_PITCH;
        maxRequired = 2 * maxPeriod;
        skip = Math.max(1, sampleRate / SEARCH_RATE);
        inputBuffer = new short[maxRequired * numChannels * 2];
        outputBuffer = new short[maxRequired * numChannels * 2];
    }

    /** The speed factor: 2 plays twice as fast, 0.5 half as fast. */
    public void setSpeed(float speed) {
        if (speed <= 0) {
            throw new IllegalArgumentException("Speed must be positive: " + speed);
        }
        this.speed = speed;
    }

    /** Adds {@code lenBytes} bytes of 16-bit little-endian interleaved PCM and processes what it can. */
    public void putBytes(byte[] buffer, int lenBytes) {
        int frames = lenBytes / (2 * numChannels);
        ensureInput(frames);
        int base = numInputSamples * numChannels;
        for (int i = 0; i < frames * numChannels; i++) {
            inputBuffer[base + i] = (short) ((buffer[2 * i] & 0xFF) | (buffer[2 * i + 1] << 8));
        }
        numInputSamples += frames;
        processStream();
    }

    /** The number of processed bytes waiting to be received. */
    public int availableBytes() {
        return numOutputSamples * numChannels * 2;
    }

    /**
     * Moves up to {@code maxBytes} processed bytes (whole frames only) into {@code ret}.
     *
     * @return the number of bytes written
     */
    public int receiveBytes(byte[] ret, int maxBytes) {
        int frames = Math.min(numOutputSamples, maxBytes / (2 * numChannels));
        int count = frames * numChannels;
        for (int i = 0; i < count; i++) {
            short sample = outputBuffer[i];
            ret[2 * i] = (byte) (sample & 0xFF);
            ret[2 * i + 1] = (byte) ((sample >> 8) & 0xFF);
        }
        System.arraycopy(outputBuffer, count, outputBuffer, 0, (numOutputSamples - frames) * numChannels);
        numOutputSamples -= frames;
        return count * 2;
    }

    /**
     * Processes the input still held back (less than two pitch periods) by padding it with silence, and
     * keeps only as much output as the held input should give at this speed.
     */
    public void flush() {
        int remainingSamples = numInputSamples;
        int expectedOutput = numOutputSamples + (int) (remainingSamples / speed + 0.5f);
        ensureInput(maxRequired * 2);
        for (int i = numInputSamples * numChannels; i < (numInputSamples + maxRequired * 2) * numChannels; i++) {
            inputBuffer[i] = 0;
        }
        numInputSamples += maxRequired * 2;
        processStream();
        if (numOutputSamples > expectedOutput) {
            numOutputSamples = expectedOutput;
        }
        numInputSamples = 0;
        remainingInputToCopy = 0;
    }

    private void processStream() {
        if (speed > 0.99999f && speed < 1.00001f) {
            copyToOutput(0, numInputSamples);
            numInputSamples = 0;
            remainingInputToCopy = 0;
            return;
        }
        if (numInputSamples < maxRequired) {
            return;
        }
        int position = 0;
        do {
            if (remainingInputToCopy > 0) {
                int frames = Math.min(maxPeriod, remainingInputToCopy);
                copyToOutput(position, frames);
                remainingInputToCopy -= frames;
                position += frames;
            } else {
                int period = findPitchPeriod(position);
                if (speed > 1f) {
                    position += period + skipPitchPeriod(position, period);
                } else {
                    position += insertPitchPeriod(position, period);
                }
            }
        } while (position + maxRequired <= numInputSamples);
        removeInput(position);
    }

    /** Drops one period: cross-fades it into the next one. Returns the frames written. */
    private int skipPitchPeriod(int position, int period) {
        int newSamples;
        if (speed >= 2f) {
            newSamples = (int) (period / (speed - 1f));
        } else {
            newSamples = period;
            remainingInputToCopy = (int) (period * (2f - speed) / (speed - 1f));
        }
        ensureOutput(newSamples);
        overlapAdd(newSamples, position, position + period);
        numOutputSamples += newSamples;
        return newSamples;
    }

    /** Repeats one period: copies it, then a cross-fade back into it. Returns the input frames used. */
    private int insertPitchPeriod(int position, int period) {
        int newSamples;
        if (speed < 0.5f) {
            newSamples = (int) (period * speed / (1f - speed));
        } else {
            newSamples = period;
            remainingInputToCopy = (int) (period * (2f * speed - 1f) / (1f - speed));
        }
        ensureOutput(period + newSamples);
        System.arraycopy(inputBuffer, position * numChannels, outputBuffer, numOutputSamples * numChannels,
                period * numChannels);
        numOutputSamples += period;
        overlapAdd(newSamples, position + period, position);
        numOutputSamples += newSamples;
        return newSamples;
    }

    /** Writes {@code frames} frames that fade out the input at {@code downStart} and fade in the one at {@code upStart}. */
    private void overlapAdd(int frames, int downStart, int upStart) {
        int out = numOutputSamples * numChannels;
        for (int c = 0; c < numChannels; c++) {
            for (int t = 0; t < frames; t++) {
                int down = inputBuffer[(downStart + t) * numChannels + c];
                int up = inputBuffer[(upStart + t) * numChannels + c];
                outputBuffer[out + t * numChannels + c] = (short) ((down * (frames - t) + up * t) / frames);
            }
        }
    }

    /**
     * The period (in frames) that best repeats at {@code position}: the smallest average magnitude
     * difference between the signal and itself shifted by the period, searched on a downsampled mono mix.
     */
    private int findPitchPeriod(int position) {
        int minLag = Math.max(1, minPeriod / skip);
        int maxLag = maxPeriod / skip;
        int length = maxPeriod * 2 / skip;
        int[] mono = new int[length];
        for (int i = 0; i < length; i++) {
            int sum = 0;
            for (int s = 0; s < skip; s++) {
                int frame = position + i * skip + s;
                for (int c = 0; c < numChannels; c++) {
                    sum += inputBuffer[frame * numChannels + c];
                }
            }
            mono[i] = sum / (skip * numChannels);
        }
        int bestLag = maxLag;
        long bestDiff = Long.MAX_VALUE;
        for (int lag = minLag; lag <= maxLag; lag++) {
            long diff = 0;
            for (int i = 0; i < lag; i++) {
                diff += Math.abs(mono[i] - mono[i + lag]);
            }
            // compare diff/lag values without dividing
            if (bestDiff == Long.MAX_VALUE || diff * bestLag < bestDiff * lag) {
                bestDiff = diff;
                bestLag = lag;
            }
        }
        return Math.max(minPeriod, Math.min(maxPeriod, bestLag * skip));
    }

    private void copyToOutput(int position, int frames) {
        ensureOutput(frames);
        System.arraycopy(inputBuffer, position * numChannels, outputBuffer, numOutputSamples * numChannels,
                frames * numChannels);
        numOutputSamples += frames;
    }

    private void removeInput(int frames) {
        int remaining = numInputSamples - frames;
        System.arraycopy(inputBuffer, frames * numChannels, inputBuffer, 0, remaining * numChannels);
        numInputSamples = remaining;
    }

    private void ensureInput(int extraFrames) {
        int needed = (numInputSamples + extraFrames) * numChannels;
        if (needed > inputBuffer.length) {
            short[] bigger = new short[Math.max(needed, inputBuffer.length * 2)];
            System.arraycopy(inputBuffer, 0, bigger, 0, numInputSamples * numChannels);
            inputBuffer = bigger;
        }
    }

    private void ensureOutput(int extraFrames) {
        int needed = (numOutputSamples + extraFrames) * numChannels;
        if (needed > outputBuffer.length) {
            short[] bigger = new short[Math.max(needed, outputBuffer.length * 2)];
            System.arraycopy(outputBuffer, 0, bigger, 0, numOutputSamples * numChannels);
            outputBuffer = bigger;
        }
    }
}
