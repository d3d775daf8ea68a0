package unnamed;

/**
 * The frame size (landscape) that clips made on the device are built at: photo clips, reversed
 * clips and the pictures decoded for the screen.
 */
public enum Quality {
    /** For low-memory devices. */
    SD(854, 480),
    HD(1280, 720);

    private final int width;
    private final int height;

    Quality(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
