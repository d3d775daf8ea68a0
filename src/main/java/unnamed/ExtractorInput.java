package unnamed;

/**
 * The stream of media bytes that a Loader reads its samples from. No reading member is called by
 * the app yet, so the type has none.
 */
interface ExtractorInput {
}
