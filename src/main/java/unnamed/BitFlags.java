/*
 * Holds an int bit set that subclasses test through hasFlags, which needs every bit of the mask to
 * be set; addFlags ORs bits in, while setFlags and reset replace the whole set.
 */
package unnamed;

public abstract class BitFlags {
    private int flags;

    public void reset() {
        this.flags = 0;
    }

    public final void addFlags(int flag) {
        this.flags = flag | this.flags;
    }

    public final boolean isHighBitSet() {
        return hasFlags(Integer.MIN_VALUE);
    }

    protected final boolean hasFlags(int flag) {
        return (this.flags & flag) == flag;
    }

    public final void setFlags(int newFlags) {
        this.flags = newFlags;
    }

    public final boolean isMarked() {
        return hasFlags(4);
    }

    public final boolean isActive() {
        return hasFlags(1);
    }
}
