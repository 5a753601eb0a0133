/*
 * Base class that every section screen extends. onCreate applies any theme passed in the intent,
 * lets the subclass set its layout, attaches R.id.toolbar as the action bar when the toolbar is
 * enabled, and then reports onToolbarSwatchReady(-1, -1). Up navigation either finishes a detail
 * screen or brings the app's launch activity to the top. onStop tells AdHelper that the screen has
 * stopped. Subclasses answer the abstract questions about layout, toolbar and navigation.
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every section screen: installs the subclass's content view and toolbar, sets titles and
 * toolbar colours, and navigates up to the start screen that lists the sections.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the start screen lists an activity, so that up navigation can lead there.
     */
    public static class NavigationHelper {
        /**
         * The template names the start screen's layout; only "material" exists, and it lists the
         * activity's parent class names.
         */
        public boolean isParentReachable(Activity activity, String template) {
            // Throws ClassCastException for an activity that does not extend MivorioActivity.
            MivorioActivity mivorioActivity = (MivorioActivity) activity;
            String className = activity.getClass().getName();
            for (String name : mivorioActivity.getParentClassNamesArray()) {
                // Matched as in ColorHelper.getIndex: each entry is relative to the package name.
                if (className.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Null by default. CursorRecyclerAdapter calls methods on this result for every bound row, so
     * a screen that uses that adapter must override this.
     */
    public ItemBindingUtils getItemBindingUtils() {
        return null;
    }

    /**
     * Called with -1, -1 when no swatch is computed and the theme's colours apply.
     */
    protected void onToolbarSwatchReady(int color, int contrastColor) {
    }

    protected void onToolbarColorsReady(int toolbarColor, int statusBarColor) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 0 means no theme was passed. setTheme has to come before super.onCreate so that the
        // theme applies to the views about to be created.
        int themeResourceId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResourceId != 0) {
            setTheme(themeResourceId);
        }
        super.onCreate(savedInstanceState);
        // The subclass's layout must be in place before findViewById looks for R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The up arrow is shown only where onOptionsItemSelected has somewhere to go.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        // Called last, after the toolbar exists, so that subclasses can colour it.
        onToolbarSwatchReady(-1, -1);
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Toolbar colours would come from an image when enabled; no screen has one.
     */
    public static boolean isAutomaticBackgroundColorEnabled(Context context) {
        return false;
    }

    public boolean usingToolbarColorsFromTheme() {
        return true;
    }

    public void onToolbarColorsFromTheme() {
        // Index 0 is colorPrimary and index 1 is colorPrimaryDark, in request order; 0 is returned
        // for an attribute the theme leaves unset.
        TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.colorPrimaryDark });
        int toolbarColor = colors.getColor(0, 0);
        int statusBarColor = colors.getColor(1, 0);
        // The TypedArray must not be read after recycle, so both colours are taken first.
        colors.recycle();
        // Window.setStatusBarColor exists only from API 21, which is why the version is checked.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(statusBarColor);
        }
        onToolbarColorsReady(toolbarColor, statusBarColor);
    }

    /**
     * Inflation is left to the caller; keepPreferences says whether the screen handles the
     * preferences item.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepPreferences) {
        if (!keepPreferences) {
            menu.removeItem(R.id.preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than home is passed to the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (isDetailActivity()) {
            finish();
        } else if (isParentReachable()) {
            // The launch intent leads to the start screen. CLEAR_TOP with SINGLE_TOP reuses an
            // existing instance and clears the screens above it, instead of stacking a new copy.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
        // true is returned even when neither branch ran, so the up tap is consumed and does
        // nothing.
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }
}
