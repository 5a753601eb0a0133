/*
 * Wraps one startActivity call as a Runnable, so the launch can be handed to a handler or executor
 * and run later.
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.content.Intent;

public class ActivityStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
