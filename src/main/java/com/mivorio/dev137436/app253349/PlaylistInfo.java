/*
 * Plain holder of three tag strings, each empty by default.
 */
package com.mivorio.dev137436.app253349;

/**
 * The tags of a track that a track-info dialog shows.
 */
public class PlaylistInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
