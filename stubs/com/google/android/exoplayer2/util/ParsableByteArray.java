// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.util.ParsableByteArray (the app used it under the
// obfuscated name util.u): a byte array read from a moving position, big-endian.
package com.google.android.exoplayer2.util;

/**
 * Wraps a byte array and reads from it at a position that each read advances. Bytes from the
 * limit on are not readable.
 */
public final class ParsableByteArray {
    private final byte[] data;
    private final int limit;
    private int position;

    /**
     * Reads the whole array.
     */
    public ParsableByteArray(byte[] data) {
        this(data, data.length);
    }

    /**
     * Reads the first limit bytes of the array.
     */
    public ParsableByteArray(byte[] data, int limit) {
        if (limit < 0 || limit > data.length) {
            throw new IllegalArgumentException("limit " + limit + " outside 0.." + data.length);
        }
        this.data = data;
        this.limit = limit;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        if (position < 0 || position > limit) {
            throw new IllegalArgumentException("position " + position + " outside 0.." + limit);
        }
        this.position = position;
    }

    public void skipBytes(int bytes) {
        setPosition(position + bytes);
    }

    public int readUnsignedByte() {
        ensureReadable(1);
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        ensureReadable(2);
        return ((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF);
    }

    public int readInt() {
        ensureReadable(4);
        return ((data[position++] & 0xFF) << 24)
                | ((data[position++] & 0xFF) << 16)
                | ((data[position++] & 0xFF) << 8)
                | (data[position++] & 0xFF);
    }

    private void ensureReadable(int bytes) {
        if (bytes > limit - position) {
            throw new IndexOutOfBoundsException(
                    "reading " + bytes + " bytes at " + position + ", limit " + limit);
        }
    }
}
