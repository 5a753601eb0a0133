/*
 * A Robolectric test that opens the launcher activity, optionally clicks the list entry matching
 * the section system property, builds whatever activity that click started, and renders the
 * resulting screen to a 480 by 800 PNG.
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the app on its launcher, taps the section whose title
 * -Dsection gives, does the phone's part for what that screen starts, and writes a PNG of the
 * screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The services the audio screens bind, as a phone has them at hand.
        Host host = new Host(AudioService.class, AudioCacheService.class);
        // setup() runs create, start and resume, so the launcher's list is populated.
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        String section = System.getProperty("section", "");
        if (!section.isEmpty()) {
            // Assumes the content view's first child is the section list.
            ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            ListAdapter titles = list.getAdapter();
            for (int i = 0; i < titles.getCount(); i++) {
                // Every entry whose item equals the name is clicked, with no view passed and its
                // position as id.
                if (section.equals(titles.getItem(i))) {
                    list.performItemClick(null, i, i);
                }
            }
            // Robolectric only records started activities, so the intent is taken here and its
            // activity is built with it, keeping its extras.
            Intent started = shadowOf(Host.app()).getNextStartedActivity();
            System.out.println("Started: " + started);
            if (started != null && started.getComponent() != null) {
                shown = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                        .setup().get();
                // Passes a condition that never holds and a 3000 limit, giving background work
                // time before the capture.
                host.await(() -> false, 3000);
            }
        }
        screenshot(shown, "target/" + (section.isEmpty() ? "start" : section) + ".png");
    }

    private static void screenshot(Activity activity, String file) throws IOException {
        View view = activity.getWindow().getDecorView();
        // An exact 480 by 800 measure and layout are needed before draw, or the view would have no
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream throws if target/ does not exist.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
