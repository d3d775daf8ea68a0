package unnamed;

/**
 * Hands out the track outputs of an extraction.
 */
interface ExtractorOutput {
    /**
     * Returns the output of the track with this id, making it on the first call. type is the
     * track type (1 audio, 2 video, 3 text).
     */
    TrackOutput track(int id, int type);
}
