/*
 * Holds an immutable segment made through the nested Builder. Callers chain setters for text or
 * bytes, times, flags and metadata, then call build. build checks that start time, end time,
 * duration and flags were set before it creates the SimpleSegment. Text, bytes and metadata may
 * stay null.
 */
package unnamed;

/**
 * The Segment made by Segment.fromString and Segment.fromBytes: text or bytes, times, flags and
 * optional metadata. The start time, end time, duration and flags must be set before build.
 */
final class SimpleSegment extends Segment {
    private final String text;
    private final byte[] bytes;
    private final long startTime;
    private final long endTime;
    private final long duration;
    private final int flags;
    private final SampleMetadata metadata;

    /**
     * Private, so instances come from Builder.build, which has already checked the required
     * values.
     */
    private SimpleSegment(String text, byte[] bytes, long startTime, long endTime, long duration, int flags,
            SampleMetadata metadata) {
        this.text = text;
        this.bytes = bytes;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.flags = flags;
        this.metadata = metadata;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /**
     * Required values are kept boxed so that null marks a value that was never set; a value set to
     * 0 still counts as given.
     */
    static final class Builder extends Segment.SegmentBuilder {
        private String text;
        private byte[] bytes;
        private Long startTime;
        private Long endTime;
        private Long duration;
        private Integer flags;
        private SampleMetadata metadata;

        Builder() {
        }

        @Override
        Segment.SegmentBuilder setText(String textData) {
            this.text = textData;
            return this;
        }

        @Override
        Segment.SegmentBuilder setBytes(byte[] bytesData) {
            this.bytes = bytesData;
            return this;
        }

        @Override
        public Segment.SegmentBuilder setStartTime(long startTimeMsec) {
            this.startTime = startTimeMsec;
            return this;
        }

        @Override
        public Segment.SegmentBuilder setEndTime(long endTimeMsec) {
            this.endTime = endTimeMsec;
            return this;
        }

        @Override
        public Segment.SegmentBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        @Override
        public Segment.SegmentBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        @Override
        public Segment.SegmentBuilder setMetadata(SampleMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * Throws IllegalStateException naming the required values that were not set.
         */
        @Override
        public Segment build() {
            // Every missing name is gathered before failing, so one exception lists them all. With
            // no start time and no flags set, the message reads "Missing required properties:
            // startTime flags".
            String missing = "";
            if (startTime == null) {
                missing += " startTime";
            }
            if (endTime == null) {
                missing += " endTime";
            }
            if (duration == null) {
                missing += " duration";
            }
            if (flags == null) {
                missing += " flags";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Unboxing here cannot meet null, since the check above throws for any unset required
            // value. Each call makes a new segment, so the builder can be used again with changed
            // values.
            return new SimpleSegment(text, bytes, startTime, endTime, duration, flags, metadata);
        }
    }
}
