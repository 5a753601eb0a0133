package com.mivorio.dev137436.app253349;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;
    
    /**
     * Inflates the preference screen into the preference manager and looks up
     * the default play mode preference.
     */
    @Override
    public final void a()
    {
        // Throws while a_4 is still null.
        if (a_4 == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newRoot = a_4.a (d_3, a_4.c_3);
        PreferenceManager p = a_4;
        PreferenceScreen oldRoot = p.c_3;
        // The root is swapped, and l() called on the old one, only when the inflated root differs.
        // An unchanged root is left alone.
        if (newRoot != oldRoot)
        {
            if (p.c_3 != null)
            {
                p.c_3.l ();
            }
            p.c_3 = newRoot;

            
            if (newRoot != null)
            {
                b = true;
                if (c_3)
                {
                    // Message 1 is queued at most once. hasMessages keeps a duplicate out while
                    // one is pending.
                    if (!e.hasMessages (1))
                    {
                        e.obtainMessage (1).sendToTarget ();
                    }
                }
            }
            
        }
        // The lookup reads c_3 after the swap, so it searches the new root. A missing key leaves
        // playModePreference null.
        playModePreference = (ListPreference) a_4.c_3.b ("DEFAULT_PLAY_MODE");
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
        playModePreference.a ((CharSequence) playModePreference.f().toString ());
        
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
        Preference preference = a(key);
        // Only ListPreference entries are refreshed. Other preference types and unknown keys are
        // left unchanged.
        if (preference instanceof ListPreference)
        {
            CharSequence text = ((ListPreference)preference).f();
            preference.a (text);
        }
    }
}
