/*
 * Robolectric tests of the video screen Youtube132835 and of YouTubeService, whose requests go to
 * the API path under a local server. open waits until the adapter holds four videos; fetch starts
 * the service with URL, CHANNEL_ID and REMOVE_ITEMS_NOT_IN_FEED extras and runs it through host.
 * videoIds reads back a channel's video ids in cursor order, so stores can be compared across
 * answer shapes. Error cases are checked through the latest toast and the rows that survive them.
 */
package com.mivorio.dev137436.app253349;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivorio.dev137436.app253349.Host.list;
import static com.mivorio.dev137436.app253349.Host.pull;
import static com.mivorio.dev137436.app253349.Host.row;
import static com.mivorio.dev137436.app253349.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

    /**
     * The playlistItems, search, channels or videos path in each URL selects the answer shape the
     * service must parse.
     */
    private static final String API = "http://localhost:18089/youtube/v3/";

    private final Host host = new Host();

    /**
     * Sets the screen up and fails unless four videos reach the adapter within the 30000 ms limit.
     */
    private Youtube132835 open() {
        Youtube132835 activity = Robolectric.buildActivity(Youtube132835.class).setup().get();
        assertTrue(host.await(() -> list(activity).getAdapter().getItemCount() == 4, 30000));
        return activity;
    }

    /** Starts the service as the screen does, for the channel row channelId. */
    private void fetch(String url, long channelId) {
        Intent intent = new Intent(Host.app(), YouTubeService.class);
        intent.putExtra("URL", url);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        Host.app().startService(intent);
        host.runServices();
    }

    /**
     * The channel id is bound as a string parameter; ids come back in the provider's default
     * order.
     */
    private static List<String> videoIds(long channelId) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = Host.app().getContentResolver().query(YouTubeFeedContract.Entries.CONTENT_URI, null,
                "channel_id = ?", new String[] { "" + channelId }, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(c.getColumnIndexOrThrow("video_id")));
            }
        }
        return ids;
    }

    @Test
    public void opensTheChannelsVideosNewestFirstWithTitleDateAndThumbnail() {
        Youtube132835 activity = open();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles.add(text(row(activity, i), R.id.title));
        }
        // Titles keep the dash, quotes and ampersand as plain characters, in the order the channel
        // published them.
        assertEquals(Arrays.asList("Night ferry — timelapse", "Low tide at the \"old\" slipway", "Lighthouse steps",
                "Fish market & auction"), titles);
        assertTrue(text(row(activity, 0), R.id.date).startsWith("Mar 5"));
        // The thumbnail arrives after the row is bound, so its drawable is awaited separately.
        assertTrue(host.await(() -> ((ImageView) row(activity, 0).findViewById(R.id.thumbnail)).getDrawable() != null,
                30000));
    }

    @Test
    public void pullAndTheRefreshItemFetchTheVideosAgain() {
        Youtube132835 activity = open();
        // For each trigger, every entry is deleted and the adapter must show zero before
        // refreshing, so the four that return come from the new fetch.
        for (Runnable refresh : new Runnable[] {
                () -> pull(activity),
                () -> shadowOf(activity).clickMenuItem(R.id.refresh) }) {
            activity.getContentResolver().delete(YouTubeFeedContract.Entries.CONTENT_URI, null, null);
            assertTrue(host.await(() -> list(activity).getAdapter().getItemCount() == 0, 30000));
            refresh.run();
            assertTrue(host.await(() -> list(activity).getAdapter().getItemCount() == 4, 30000));
        }
    }

    @Test
    public void tapOnAVideoOpensItsWatchPage() {
        Youtube132835 activity = open();
        // Row 1 opens an ACTION_VIEW on the watch page for that video's id.
        row(activity, 1).performClick();
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/watch?v=standin0001", intent.getDataString());
    }

    @Test
    public void apiErrorAnswerShowsItsMessageAndKeepsTheVideos() {
        // Setting the screen up starts the service; running its captured intent first fills the
        // channel, and the same intent is then re-sent with the bad-key URL.
        Robolectric.buildActivity(Youtube132835.class).setup();
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        Host.app().startService(intent);
        host.runServices();
        intent.putExtra("URL", API + "playlistItems?part=snippet&maxResults=50&playlistId=UU1&key=BAD");
        Host.app().startService(intent);
        host.runServices();
        // The toast repeats the API's error message, and the channel still has its four videos.
        assertEquals("API key not valid. Please pass a valid API key.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, videoIds(intent.getLongExtra("CHANNEL_ID", -1)).size());
    }

    @Test
    public void everyAnswerShapeStoresTheVideosAndSkipsOtherItems() throws InterruptedException {
        // Three answer shapes for channels 11 to 13 must each store the same four ids in the same
        // order.
        fetch(API + "playlistItems?part=snippet&maxResults=50&playlistId=UU1&key=K", 11);
        fetch(API + "search?part=snippet&channelId=UC1&order=date&type=video&maxResults=50&key=K", 12);
        fetch(API + "channels?part=contentDetails&id=UC1&key=K", 13);
        for (long channelId = 11; channelId <= 13; channelId++) {
            assertEquals(Arrays.asList("standin0003", "standin0001", "standin0002", "standin0004"), videoIds(channelId));
        }
        try (Cursor c = Host.app().getContentResolver().query(YouTubeFeedContract.Entries.CONTENT_URI, null,
                "video_id = ?", new String[] { "standin0002" }, null)) {
            c.moveToFirst();
            assertEquals("2024-02-20T12:00:00.000Z", c.getString(c.getColumnIndexOrThrow("pubdate")));
            assertEquals("http://localhost:18089/vi/standin0002/hq.png", c.getString(c.getColumnIndexOrThrow("thumb")));
            // The Java string holds one backslash, so the description keeps it as a literal
            // character.
            assertEquals("All 112 of them \\ counted.", c.getString(c.getColumnIndexOrThrow("description")));
        }
        // Each run's worker thread ends with the service.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits up to 5000 ms for each IntentService worker thread for this service and
            // requires it to have ended.
            if (thread.getName().equals("IntentService[YouTubeService]")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void anUnknownAnswerShapeSaysSo() {
        // The videos answer is not a known shape, so the toast is the feed error string with its
        // format argument.
        fetch(API + "videos?part=snippet&id=standin0001&key=K", 14);
        assertEquals(Host.app().getString(R.string.youtube_feed_error, 51), ShadowToast.getTextOfLatestToast());
    }
}
