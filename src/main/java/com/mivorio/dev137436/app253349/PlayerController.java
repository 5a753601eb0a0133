package com.mivorio.dev137436.app253349;

/**
 * Holds the listener a live stream's player reports to.
 */
public class PlayerController {

    /**
     * Codes -1 and -3 of onStatus and onError mean the statistics reply was unusable; text is
     * then the reply itself.
     */
    public interface PlayerListener {
        default void onStatus(String text, int code) {
        }

        default void onError(String text, int code) {
        }

        void onStreamInfo(StreamInfo streamInfo);
    }
}
