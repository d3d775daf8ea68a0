/*
 * Holds three style flags decoded from the low three bits of an int: bit 2 is bold, bit 1 is
 * underlined and bit 0 is italic.
 */
package unnamed;

public class TripleFlags {
    private boolean bits[] = new boolean[3];

    /**
     * Higher bits are ignored; for example 5 (binary 101) sets bold and italic.
     */
    public TripleFlags(int bitHex) {
        for (int i = 2; i >= 0; i--) {
            bits[i] = (bitHex & 1) == 1;
            bitHex >>= 1;
        }
    }

    public boolean isBold() {
        return bits[0];
    }

    public boolean isItalic() {
        return bits[2];
    }

    public boolean isUnderlined() {
        return bits[1];
    }

    /**
     * Rebuilds the same three-bit number, so new TripleFlags(5) hashes to 5.
     */
    @Override
    public int hashCode() {
        int result = bits[0] ? 1 : 0;

        for (int i = 1; i < 3; i++) {
            result = (result << 1) + (bits[i] ? 1 : 0);
        }

        return result;
    }

    public void setBold(boolean bold) {
        bits[0] = bold;
    }

    public void setItalic(boolean italic) {
        bits[2] = italic;
    }

    public void setUnderlined(boolean underlined) {
        bits[1] = underlined;
    }
}
