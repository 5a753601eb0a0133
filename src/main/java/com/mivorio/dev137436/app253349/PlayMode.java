/*
 * Two constants; renaming either would stop stored preference names matching.
 */
package com.mivorio.dev137436.app253349;

/**
 * How a podcast episode plays by default: streamed, or downloaded first. Stored by name as the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
