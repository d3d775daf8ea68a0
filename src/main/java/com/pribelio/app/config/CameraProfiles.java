/*
 * Holds three fixed lists of CamcorderProfile quality constants, each ordered from the highest
 * resolution down to the lowest.
 */
package com.pribelio.app.config;

import android.media.CamcorderProfile;

/**
 * The camcorder qualities that CameraUtils tries, best first.
 */
public final class CameraProfiles {
    public static final int[] HIGH_PROFILES = {
            CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P};
    public static final int[] LOW_PROFILES = {
            CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF};
    /**
     * These use the separate time-lapse quality constants, with the same 720P, 480P and CIF steps
     * as LOW_PROFILES.
     */
    public static final int[] TIME_LAPSE_PROFILES = {
            CamcorderProfile.QUALITY_TIME_LAPSE_720P, CamcorderProfile.QUALITY_TIME_LAPSE_480P,
            CamcorderProfile.QUALITY_TIME_LAPSE_CIF};

    private CameraProfiles() {
    }
}
