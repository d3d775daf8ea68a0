package unnamed;

/**
 * A paid feature of an editor (see DensityUtil.showFeatureDialog).
 */
public enum FeatureType {
    TEXT_MOTION
}
