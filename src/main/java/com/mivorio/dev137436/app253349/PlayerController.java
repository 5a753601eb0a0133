/*
 * Declares the callback through which a live player reports coded status text and parsed stream
 * information.
 */
package com.mivorio.dev137436.app253349;

/**
 * Holds the listener a live stream's player reports to.
 */
public class PlayerController {

    /**
     * Codes -1 and -3 of onStatus mean the statistics reply was unusable; text then names the
     * stream whose reply it was.
     */
    public interface PlayerListener {
        void onStatus(String text, int code);

        void onStreamInfo(StreamInfo streamInfo);
    }
}
