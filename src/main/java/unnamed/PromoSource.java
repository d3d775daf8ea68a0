package unnamed;

/**
 * Where a Pro prompt was opened from (recorded with the prompt, see DensityUtil.showProPrompt).
 */
public enum PromoSource {
    TOOLBAR_FLIP,
    TOOLBAR_REVERSE,
    TOOLBAR_VOICE
}
