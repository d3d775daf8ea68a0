package unnamed;

/**
 * A Pro feature that a prompt stands before (see DensityUtil.checkAccess and showProFeatureDialog).
 */
public enum ProFeature {
    TOOLBAR_REVERSE
}
