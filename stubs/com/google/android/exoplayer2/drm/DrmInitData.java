// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.drm.DrmInitData (ExoPlayer <= 2.11 is not served here).
// The app only passes null for it when it builds caption formats, so it is a type with no members.
package com.google.android.exoplayer2.drm;

/**
 * DRM initialization data of a format.
 */
public final class DrmInitData {
    private DrmInitData() {
    }
}
