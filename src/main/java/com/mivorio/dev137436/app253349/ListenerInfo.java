/*
 * Plain holder of a stream's statistics with public counters. A new instance has every count at 0
 * and an empty title.
 */
package com.mivorio.dev137436.app253349;

/**
 * A stream's listener statistics. empty() is one shared instance, which callers compare by
 * reference: it stands for "no statistics", as for a file.
 */
public class ListenerInfo {

    /**
     * Checks for "no statistics" use ==, so a separate instance with the same zero values does not
     * count as empty.
     */
    private static final ListenerInfo EMPTY = new ListenerInfo();

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    public static ListenerInfo empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
