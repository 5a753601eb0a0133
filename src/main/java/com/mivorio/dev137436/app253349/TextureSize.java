/*
 * Shared mutable limits, both starting at 2048 pixels; any code can overwrite them.
 */
package com.mivorio.dev137436.app253349;

/**
 * The largest bitmap size a hardware canvas takes, recorded by MaxTextureSizeLinearLayout.
 */
public final class TextureSize {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private TextureSize() {
    }
}
