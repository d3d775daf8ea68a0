package unnamed;

/**
 * Metadata attached to a Segment. The app reads none of it yet, so the type has no members.
 */
interface SampleMetadata {
}
