/*
 * Replaces ShadowActivity's dialog handling on every Activity with calls into Activity's own
 * showDialog, dismissDialog and removeDialog. Each @Implementation forwards through a reflector on
 * the real object. The @Direct methods of Dialogs reach the framework code beneath the shadow, so
 * the calls do not come back into this class.
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A screen's managed dialogs as a phone keeps them, which Robolectric's ShadowActivity does not:
 * showDialog prepares the dialog every time it shows it, and dismissDialog and removeDialog close
 * it. robolectric.properties names this shadow for every test, as one shadow of a class serves a
 * whole test run.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected void showDialog(int id) {
        // The one-argument form goes to the two-argument real method with null args, so both forms
        // prepare the dialog the same way.
        reflector(Dialogs.class, activity).showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Dialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Dialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Dialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
