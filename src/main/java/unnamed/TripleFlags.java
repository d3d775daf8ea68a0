package unnamed;

public class TripleFlags {
    private boolean bits[] = new boolean[3];

    /**
     * Keeps only the low three bits, and bit 2 of the input lands in bits[0]. For 6 (binary 110),
     * bits[0] and bits[1] are true and bits[2] is false.
     */
    public TripleFlags(int bitHex) {
        for (int i = 2; i >= 0; i--) {
            bits[i] = (bitHex & 1) == 1;
            bitHex >>= 1;
        }
    }

    public boolean isBit0() {
        return bits[0];
    }

    public boolean isBit2() {
        return bits[2];
    }

    public boolean isBit1() {
        return bits[1];
    }

    @Override
    public int hashCode() {
        int result = bits[0] ? 1 : 0;

        for (int i = 1; i < 3; i++) {
            result = (result << 1) + (bits[i] ? 1 : 0);
        }

        return result;
    }

    public void setBit0(boolean bit0) {
        bits[0] = bit0;
    }

    public void setBit2(boolean bit2) {
        bits[2] = bit2;
    }

    public void setBit1(boolean bit1) {
        bits[1] = bit1;
    }
}
