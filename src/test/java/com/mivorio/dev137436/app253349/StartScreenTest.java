/*
 * Robolectric tests of MainActivity's entry list: tap finds an entry by its adapter title, clicks
 * it and returns the next started activity. Store and video entries are checked both unresolved,
 * when Robolectric records any started activity, and after checkActivities(true), when a start
 * that nothing resolves throws instead. installBrowser then registers one activity for http and
 * https links, so only web addresses resolve. LinkOpener.store is static, so tests that switch it
 * restore it in finally. withString hands the code a context whose application resources return
 * another value for one string, to reach branches the bundled strings never take.
 */
package com.mivorio.dev137436.app253349;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * The list has no id; it is the first child of the content view.
     */
    private ListView list() {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Reads the adapter's items, so every entry counts whether or not it is laid out.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            titles.add((String) list().getAdapter().getItem(i));
        }
        return titles;
    }

    /** Taps the entry with the title, as a user does, and returns the activity it started. */
    private Intent tap(String title) {
        int position = titles().indexOf(title);
        // The view is null and the id equals the position; the result is null when nothing was
        // started.
        list().performItemClick(null, position, position);
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    private void installBrowser() {
        // A made-up browser, added only if absent, plus a filter for VIEW with the default
        // category on http and https.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void listsTheSectionsByTitle() {
        assertEquals(Arrays.asList("Radio", "Podcast", "News", "Videos", "Get the app", "More apps", "Watch our video"),
                titles());
    }

    @Test
    public void tapsStartTheSectionScreens() {
        assertEquals("com.mivorio.dev137436.app253349.Radio84973", tap("Radio").getComponent().getClassName());
        assertEquals("com.mivorio.dev137436.app253349.Podcast4586", tap("Podcast").getComponent().getClassName());
        assertEquals("com.mivorio.dev137436.app253349.Rss83327", tap("News").getComponent().getClassName());
        assertEquals("com.mivorio.dev137436.app253349.Youtube132835", tap("Videos").getComponent().getClassName());
    }

    @Test
    public void storeLinkOpensTheStoreAppElseThePlayWebPage() {
        // Unchecked, the market-scheme intent is recorded even though nothing handles it.
        assertEquals("market://details?id=com.mivorio.dev137436.app253349", tap("Get the app").getDataString());

        // With checking on and only the browser present, the market scheme cannot open, so More
        // apps falls back to the Play web page.
        shadowOf(Host.app()).checkActivities(true);
        installBrowser();
        assertEquals("https://play.google.com/store/apps/dev?id=5700313618786177705", tap("More apps").getDataString());
    }

    @Test
    public void storeLinkThatNothingOpensShowsAToast() {
        // With checking on and no browser, Get the app starts nothing and shows the market error
        // toast.
        shadowOf(Host.app()).checkActivities(true);
        assertNull(tap("Get the app"));
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonBuildOpensTheAmazonStore() {
        // Switches the store for this test only; the finally block restores the value the other
        // tests rely on.
        LinkOpener.store = "amazon";
        try {
            assertEquals("amzn://apps/android?p=com.mivorio.dev137436.app253349", tap("Get the app").getDataString());
            shadowOf(Host.app()).checkActivities(true);
            installBrowser();
            assertEquals("http://www.amazon.com/gp/mas/dl/android?s=5700313618786177705&showAll=1",
                    tap("More apps").getDataString());
        } finally {
            LinkOpener.store = "google";
        }
    }

    /** The screen as a context whose app resources give the string id another value. */
    private Context withString(int id, String value) {
        // The anonymous Resources changes getString for the one id; only code that reads strings
        // through getApplicationContext sees the new value, while the activity's own resources
        // keep the bundled one.
        Resources resources = Host.app().getResources();
        Resources changed = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public String getString(int stringId) {
                return stringId == id ? value : super.getString(stringId);
            }
        };
        return new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(Host.app()) {
                    @Override
                    public Resources getResources() {
                        return changed;
                    }
                };
            }
        };
    }

    @Test
    public void amazonBuildShowsAToastForASublinkWithoutAnAmazonId() {
        // A sublink with no Amazon id cannot be opened in Amazon mode, so nothing starts and the
        // market toast shows.
        Context context = withString(R.string.Market201496_sublink, "search?q=radio");
        LinkOpener.store = "amazon";
        try {
            new Market201496().runIntent(context);
        } finally {
            LinkOpener.store = "google";
        }
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void youTubeLinkOpensItsUrl() {
        Intent intent = tap("Watch our video");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.Youtube132836_url), intent.getDataString());

        // An empty video URL starts nothing.
        new Youtube132836().runIntent(withString(R.string.Youtube132836_url, ""));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }
}
