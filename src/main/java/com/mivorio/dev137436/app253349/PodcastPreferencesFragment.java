package com.mivorio.dev137436.app253349;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;
    
    /**
     * Inflates the preference screen into the preference manager and looks up
     * the default play mode preference.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // A missing key leaves playModePreference null.
        playModePreference = (ListPreference) findPreference ("DEFAULT_PLAY_MODE");
    }

    /**
     * Called when the fragment is no longer interacting with the user.
     */
    @Override
    public void onPause ()
    {
        super.onPause ();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());
        if (prefs != null)
        {
            prefs.unregisterOnSharedPreferenceChangeListener (this);
        }
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume ()
    {
        super.onResume ();
        
        // The summary is refreshed on every resume, because changes made while paused were not
        // heard.
        playModePreference.setSummary (playModePreference.getEntry().toString ());
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());
        if (prefs != null)
        {
            // Registered here and unregistered in onPause, so updates arrive only while the
            // fragment is resumed.
            prefs.registerOnSharedPreferenceChangeListener (this);
        }
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
    {
        Preference preference = findPreference(key);
        // Only ListPreference entries are refreshed. Other preference types and unknown keys are
        // left unchanged.
        if (preference instanceof ListPreference)
        {
            CharSequence text = ((ListPreference)preference).getEntry();
            preference.setSummary (text);
        }
    }
}
