/*
 * Parses the statistics page's comma list into the inherited ListenerInfo fields, in its fixed
 * order.
 */
package com.mivorio.dev137436.app253349;

/**
 * The statistics a SHOUTcast v1 server reports in /7.html:
 * CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE inside the page's markup. The song
 * title may hold commas. An unusable reply throws a RuntimeException.
 */
public class StreamInfo extends ListenerInfo {

    StreamInfo(String html) {
        // Tags are stripped first; the limit of 7 keeps the title whole, so
        // "<body>5,1,9,100,7,128,A, B</body>" gives the title "A, B". Fewer than 7 fields, or a
        // non-number in the first six, throws.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        currentListeners = Integer.parseInt(fields[0]);
        status = Integer.parseInt(fields[1]);
        peakListeners = Integer.parseInt(fields[2]);
        maxListeners = Integer.parseInt(fields[3]);
        uniqueListeners = Integer.parseInt(fields[4]);
        bitrate = Integer.parseInt(fields[5]);
        streamTitle = fields[6];
    }
}
