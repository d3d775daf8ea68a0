/*
 * Abstract timed segment with start, end and duration. Its builders come from factories that hold
 * text or raw bytes.
 */
package unnamed;

public abstract class Segment {

    /**
     * Both factories return a SimpleSegment builder whose flags have only the sign bit set.
     */
    public static SegmentBuilder fromString(String segment) {
        final SimpleSegment.Builder builder = new SimpleSegment.Builder();
        builder.setFlags(Integer.MIN_VALUE);
        builder.setText(segment);
        return builder;
    }

    public static SegmentBuilder fromBytes(byte[] segment) {
        final SimpleSegment.Builder builder = new SimpleSegment.Builder();
        builder.setFlags(Integer.MIN_VALUE);
        builder.setBytes(segment);
        return builder;
    }

    /**
     * The text and byte setters are package-private, so outside the package content can only be
     * set through the factories. Timing, flags and metadata stay public.
     */
    public abstract static class SegmentBuilder {
        abstract SegmentBuilder setText(String textData);

        abstract SegmentBuilder setBytes(byte[] bytesData);

        public abstract SegmentBuilder setStartTime(long startTimeMsec);

        public abstract SegmentBuilder setEndTime(long endTimeMsec);

        public abstract SegmentBuilder setDuration(long duration);

        public abstract SegmentBuilder setFlags(int flags);

        public abstract SegmentBuilder setMetadata(SampleMetadata metadata);

        /**
         * Which fields build needs is decided by the concrete builder.
         */
        public abstract Segment build();

    }

    public abstract long getStartTime();

    public abstract long getEndTime();

    public abstract long getDuration();
}
