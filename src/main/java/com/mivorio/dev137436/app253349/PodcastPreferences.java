/*
 * Preferences screen hosting PodcastPreferencesFragment under a toolbar with an up button. It also
 * offers a static lookup of the stored default play mode.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    public static PlayMode getDefaultPlayMode (Context context)
    {
        // STREAM is returned when the key is absent. valueOf throws IllegalArgumentException if
        // the stored text is not a PlayMode name.
        PlayMode result = PlayMode.STREAM;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
        if (prefs != null)
        {
            result = PlayMode.valueOf (prefs.getString ("DEFAULT_PLAY_MODE", PlayMode.STREAM.name ()));
        }
        
        return (result);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.podcast_preferences_layout);

        // The fragment is put into the podcast_pref_content container each time the activity is
        // created.
        getSupportFragmentManager ().beginTransaction ().
            replace (R.id.podcast_pref_content, new PodcastPreferencesFragment ()).commit ();

        // The toolbar is optional. Without it, getSupportActionBar falls back to any action bar
        // the theme provides, or returns null.
        toolbar = (Toolbar) findViewById (R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar (toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show ();
            actionBar.setDisplayUseLogoEnabled (false);
            actionBar.setDisplayHomeAsUpEnabled (true);
            actionBar.setHomeButtonEnabled (true);
            actionBar.setTitle (R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Up closes the screen. The item is still passed to super.
        switch (item.getItemId ())
        {
            case android.R.id.home:
            {
                finish ();
            }
            break;
        }
        
        return super.onOptionsItemSelected (item);
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop ()
    {
        super.onStop ();
        // AdHelper is told about each stop, after the framework's own handling.
        AdHelper.onActivityStopped (this);
    }
}
