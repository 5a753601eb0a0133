package com.mivorio.dev137436.app253349;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** html and info per stream, as a screen's listener receives them. */
    private final Map<String, Object[]> results = new HashMap<>();

    private void fetch(String stream) {
        new ShoutcastInfoTask(new TrackInfoListener() {
            @Override
            public void onInfoReady(AudioItem item, String html, ListenerInfo info) {
                results.put(item.fileUri, new Object[] {html, info});
            }

            @Override
            public void onFailure(AudioItem item, String errorMessage) {
                results.put(item.fileUri, new Object[] {errorMessage});
            }
        }).execute(stream);
    }

    @Test
    public void aLiveStreamsStatisticsOrTheirAbsence() {
        Host host = new Host();
        fetch("http://localhost:18089/stream");
        fetch("http://localhost:18090/stream");
        assertTrue(host.await(() -> results.size() == 2, 30000));

        Object[] good = results.get("http://localhost:18089/stream");
        assertNull(good[0]);
        ListenerInfo info = (ListenerInfo) good[1];
        assertEquals(1, info.status);
        assertEquals(100, info.maxListeners);
        assertEquals(32, info.bitrate);
        assertEquals("Harbour Lights, The Band - Evening Tide", info.getStreamTitle());

        Object[] bad = results.get("http://localhost:18090/stream");
        assertEquals("http://localhost:18090/stream", bad[0]);
        assertSame(ListenerInfo.empty(), bad[1]);
    }

    @Test
    public void aStatisticsPageWithTooFewFieldsIsRefused() {
        try {
            new StreamInfo("<html><body>3,1,7</body></html>");
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
