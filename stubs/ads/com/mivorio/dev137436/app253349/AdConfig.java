package com.mivorio.dev137436.app253349;

/**
 * Stand-in for the ad network's placement settings (see AdHelper).
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPosition {
        NONE
    }
}
