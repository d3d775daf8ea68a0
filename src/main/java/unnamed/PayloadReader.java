package unnamed;

/**
 * Reads the payload of one elementary stream of a transport stream.
 */
interface PayloadReader {

    /**
     * Gives out the track ids (and matching format ids) of the tracks that readers create: the
     * first id, then each time the increment more.
     */
    final class TrackIdGenerator {
        private static final int ID_UNSET = Integer.MIN_VALUE;

        private final int firstTrackId;
        private final int trackIdIncrement;
        private int trackId;
        private String formatId;

        TrackIdGenerator(int firstTrackId, int trackIdIncrement) {
            this.firstTrackId = firstTrackId;
            this.trackIdIncrement = trackIdIncrement;
            this.trackId = ID_UNSET;
        }

        void generateNewId() {
            trackId = trackId == ID_UNSET ? firstTrackId : trackId + trackIdIncrement;
            formatId = String.valueOf(trackId);
        }

        /**
         * The id made by the latest generateNewId, which must have been called.
         */
        int getTrackId() {
            checkGenerated();
            return trackId;
        }

        String getFormatId() {
            checkGenerated();
            return formatId;
        }

        private void checkGenerated() {
            if (trackId == ID_UNSET) {
                throw new IllegalStateException("generateNewId() must be called first");
            }
        }
    }
}
