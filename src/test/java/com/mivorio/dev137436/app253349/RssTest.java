/*
 * Robolectric tests drive the news list Rss83327 and the article pager RSSClassicContentActivity
 * against feeds under BASE, and exercise RssService directly by reading back channel 1's item rows
 * through the content resolver. Screen tests go through openList, which waits until the list shows
 * HEADLINES in order, and openArticle, which taps a row and builds the article activity from the
 * intent that tap started. Feed tests go through refresh, which starts the service, runs it with
 * host.runServices and only then queries the rows. The tall h2000dp qualifier matters because
 * headlines reads only the child views the list has laid out, not its adapter.
 */
package com.mivorio.dev137436.app253349;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.mivorio.dev137436.app253349.Host.list;
import static com.mivorio.dev137436.app253349.Host.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The RSS section: its list and article screens, and the feed rules of RssService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RssTest {

    /**
     * Prefix of every feed, article and image URL the tests expect; refreshStarted also requires
     * the service's URL extra to be this plus the main feed path.
     */
    private static final String BASE = "http://localhost:18089";
    /**
     * The exact order the list must show; openList waits for this sequence and later tests index
     * into it, so row 1 is the pier headline.
     */
    private static final List<String> HEADLINES = Arrays.asList("Harbour reopens after the storm",
            "New lights for the pier & the old crane", "Listen: the fish market at dawn", "Council meets on Monday");

    private final Host host = new Host();

    /**
     * Sets the activity up through its lifecycle, then fails unless the visible titles equal
     * HEADLINES within the 30000 ms limit given to host.await; the controller is returned so tests
     * can pause and resume it.
     */
    private ActivityController<Rss83327> openList() {
        ActivityController<Rss83327> controller = Robolectric.buildActivity(Rss83327.class).setup();
        assertTrue(host.await(() -> headlines(controller.get()).equals(HEADLINES), 30000));
        return controller;
    }

    /**
     * Reads the title TextView of each child row, so the result covers only rows currently laid
     * out on screen.
     */
    private static List<String> headlines(Rss83327 list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(list).getChildCount(); i++) {
            titles.add(((TextView) list(list).getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Taps the toolbar's menu item. */
    private static void tapMenu(AppCompatActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Pops the next started activity intent from the shadow application, so each call consumes one
     * and a later call sees the following intent or null.
     */
    private static Intent nextActivity() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /**
     * Peeks rather than pops, leaving the intent queued; true only when the next started service
     * is RssService asked for the main feed.
     */
    private static boolean refreshStarted() {
        Intent service = shadowOf(Host.app()).peekNextStartedService();
        return service != null && service.getComponent().getClassName().equals(RssService.class.getName())
                && service.getStringExtra("URL").equals(BASE + "/rss/feed.xml");
    }

    /**
     * Clicking a row starts the article activity, built here from the captured intent; the pager
     * must hold all four items and open at the tapped row, so row 3 opens page 3.
     */
    private RSSClassicContentActivity openArticle(Rss83327 list, int row) {
        list(list).getChildAt(row).performClick();
        RSSClassicContentActivity article = Robolectric.buildActivity(RSSClassicContentActivity.class, nextActivity()).setup().get();
        ViewPager pager = article.findViewById(R.id.pager);
        assertTrue(host.await(() -> pager.getAdapter().getCount() == 4, 30000));
        assertEquals(row, pager.getCurrentItem());
        return article;
    }

    /** The HTML that the page on screen shows. */
    private static String page(RSSClassicContentActivity article) {
        ViewPager pager = article.findViewById(R.id.pager);
        // Asks the adapter for the item at the current position and returns the HTML last loaded
        // into its WebView through loadDataWithBaseURL.
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return shadowOf((WebView) shown.getView()).getLastLoadDataWithBaseURL().data;
    }

    private static String shareText(Intent intent) {
        // Checking the action first makes a wrong intent fail here rather than yielding a null
        // text.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheFeedsHeadlinesNewestFirst() {
        Rss83327 list = openList().get();
        assertEquals("News", list.getTitle().toString());
        // Once the rows are shown, the swipe indicator must have stopped.
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void refreshesWhenTheLastRefreshIsOverFiveMinutesOldOrWhenAsked() {
        ActivityController<Rss83327> controller = openList();
        // Resuming right after a fresh load is within five minutes, so no refresh may start.
        controller.pause().resume();
        assertFalse(refreshStarted());

        // With a null selection every channel's last_update is set six minutes back, past the
        // five-minute threshold, so the next resume must start a refresh.
        ContentValues aged = new ContentValues();
        aged.put("last_update", DateUtils2.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        Host.app().getContentResolver().update(RssContract.ChannelsContract.CONTENT_URI, aged, null, null);
        controller.pause().resume();
        assertTrue(refreshStarted());
        // Runs the started refresh before the next trigger is tried.
        host.runServices();

        // A pull gesture and the toolbar refresh item each start the same refresh, whatever the
        // age.
        pull(controller.get());
        assertTrue(refreshStarted());
        host.runServices();

        tapMenu(controller.get(), R.id.refresh);
        assertTrue(refreshStarted());
        host.runServices();
        assertEquals(HEADLINES, headlines(controller.get()));
    }

    @Test
    public void tappingAHeadlineOpensItsArticleAndASwipeShowsTheNext() {
        // Row 1 opens the second headline; its ampersand appears escaped inside the h2, and the
        // date appears as a formatted day.
        RSSClassicContentActivity article = openArticle(openList().get(), 1);
        assertTrue(page(article).contains("<h2>New lights for the pier &amp; the old crane</h2>"));
        assertTrue(page(article).contains("Mar 6, 2024"));
        assertTrue(page(article).contains("Forty lamps along the pier"));

        ViewPager pager = article.findViewById(R.id.pager);
        // A fake drag to the left by 60% of the width passes halfway, so once the main looper
        // idles the pager settles on page 2.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(page(article).contains("<h2>Listen: the fish market at dawn</h2>"));
    }

    @Test
    public void sharingFromARowOrAnArticleSendsItsTitleAndLink() {
        Rss83327 list = openList().get();
        // The share button on row 0 starts a chooser that wraps an ACTION_SEND intent whose text
        // is the title, a colon and the link.
        list(list).getChildAt(0).findViewById(R.id.share).performClick();
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Harbour reopens after the storm: " + BASE + "/rss/a/1.html",
                shareText(chooser.getParcelableExtra(Intent.EXTRA_INTENT)));

        RSSClassicContentActivity article = openArticle(list, 3);
        // The article's share item starts ACTION_SEND itself, with no chooser, for the page on
        // screen (row 3).
        tapMenu(article, R.id.share);
        assertEquals("Council meets on Monday: " + BASE + "/rss/a/4.html", shareText(nextActivity()));
    }

    @Test
    public void upFromAnArticleReturnsToTheList() {
        RSSClassicContentActivity article = openArticle(openList().get(), 0);
        // Up from an article starts the list activity.
        shadowOf(article).clickMenuItem(android.R.id.home);
        assertEquals(Rss83327.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void upFromTheListReturnsToTheStartScreen() {
        // The list is not waited for here; Up must start MainActivity and finish the list.
        Rss83327 list = Robolectric.buildActivity(Rss83327.class).setup().get();
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    /** Runs a refresh of the feed at the path into channel 1, as the list starts it. */
    private List<ContentValues> refresh(String path) {
        // Channel 1 with media support on and REMOVE_ITEMS_NOT_IN_FEED false, so earlier rows of
        // the channel stay.
        Host.app().startService(new Intent(Host.app(), RssService.class).putExtra("URL", BASE + path)
                .putExtra("CHANNEL_ID", 1L).putExtra("MEDIA_SUPPORT", true).putExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        host.runServices();
        List<ContentValues> rows = new ArrayList<>();
        // Each row is copied into ContentValues so the cursor can close before the asserts run.
        try (Cursor cursor = Host.app().getContentResolver().query(RssContract.ItemsContract.CONTENT_URI, null,
                "channel_id=?", new String[] { "1" }, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Takes column and value pairs and uses the column name as the failure message; an odd count
     * throws once the last column has no value.
     */
    private static void assertRow(ContentValues row, String... columnsAndValues) {
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            assertEquals(columnsAndValues[i], columnsAndValues[i + 1], row.getAsString(columnsAndValues[i]));
        }
    }

    @Test
    public void rss2AndAtomFillTheSameColumns() {
        // The RSS items store pubdate as UTC with milliseconds, keep entities escaped in
        // description, and store an empty media_link when there is no enclosure.
        List<ContentValues> rss = refresh("/rss/feed.xml");
        assertEquals(4, rss.size());
        assertRow(rss.get(0), "title", HEADLINES.get(0), "link", BASE + "/rss/a/1.html", "guid", "standin-rss-1",
                "pubdate", "2024-03-07T09:30:00.000Z", "author", "Mara Quill",
                "description", "<p>The harbour is open again &amp; the ferries run.</p>",
                "thumb", BASE + "/img/1.png", "media_link", "");
        assertTrue(rss.get(0).getAsString("content").contains("<b>winter timetable</b>"));
        assertRow(rss.get(1), "pubdate", "2024-03-06T17:05:00.000Z", "thumb", BASE + "/img/2.png");
        // The third item has no thumbnail, but it has an audio enclosure, which fills media_link.
        assertRow(rss.get(2), "thumb", "", "media_link", BASE + "/audio/ep1.mp3");

        List<ContentValues> atom = refresh("/rss/atom.xml");
        // Counted after the RSS refresh into the same channel, with items not in the feed kept.
        assertEquals(7, atom.size());
        assertRow(atom.get(0), "title", "Tide tables for March", "link", BASE + "/rss/a/1.html",
                "guid", "urn:standin:atom:1", "pubdate", "2024-03-07T10:00:00.000Z", "updated", "2024-03-07T10:00:00Z",
                "author", "Mara Quill", "summary", "High water is early this month.", "thumb", BASE + "/img/1.png");
        // Atom keeps updated as the feed wrote it, but stores pubdate in the same normalised form
        // as RSS.
        assertTrue(atom.get(0).getAsString("content").startsWith("<p>High water is early this month.</p>"));
        // Published, not updated, dates an entry.
        assertRow(atom.get(3), "title", "The ferry timetable changes", "pubdate", "2024-03-05T07:00:00.000Z");
    }

    @Test
    public void anItemWithoutADateTakesTheRefreshTimeAndIsNotDoubled() {
        // Taken a second before the refresh, so the check only requires the stored time not to
        // predate the refresh by more than that.
        long before = System.currentTimeMillis() - 1000;
        List<ContentValues> rows = refresh("/rss/nodate.xml");
        assertEquals(1, rows.size());
        assertTrue(DateUtils2.parseDate(rows.get(0).getAsString("pubdate")).getTime() >= before);
        // A second refresh gives the item a new time, yet must still leave one row.
        assertEquals(1, refresh("/rss/nodate.xml").size());
    }

    @Test
    public void aRefreshThatBringsTheItemsAgainAddsNoRow() {
        refresh("/rss/feed.xml");
        // The same four items brought again must neither duplicate nor reorder the rows.
        List<ContentValues> again = refresh("/rss/feed.xml");
        assertEquals(4, again.size());
        assertEquals(HEADLINES.get(0), again.get(0).getAsString("title"));
    }

    @Test
    public void aMissingPageOrADocumentThatIsNoFeedFailsAndKeepsTheRows() {
        refresh("/rss/feed.xml");
        // A missing page and an HTML page each fail; resetting the toasts first makes the latest
        // toast this refresh's error, and the four rows stay.
        for (String path : new String[] { "/rss/missing.xml", "/page.html" }) {
            ShadowToast.reset();
            assertEquals(path, 4, refresh(path).size());
            assertEquals(path, Host.app().getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
        }
    }
}
