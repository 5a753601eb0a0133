/*
 * Stands in for the phone's system in Robolectric tests. The constructor starts a local
 * StandInServer once, then prepares storage, permission and media info, and creates each bound
 * service so that its binder can be registered for bindService. Services are kept in one map per
 * Host, so a service that a screen binds and one that is later started are the same instance.
 * runServices drains the shadow application's queue of started-service intents and runs the main
 * looper between them. await repeats that while moving the looper clock on, until a condition
 * holds.
 */
package com.mivorio.dev137436.app253349;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the phone's part that Robolectric leaves out: creates the services that screens start or
 * bind, delivers their intents, registers their binders and lets the main looper run. It also
 * starts the stand-in server on the port the app's URL settings name.
 */
public final class Host {

    /**
     * The port StandInServer listens on; the tests build their localhost:18089 URLs against it, so
     * a change here must be made there as well.
     */
    public static final int STAND_IN_PORT = 18089;

    /**
     * Shared by every Host in this class loader; it stays null when the port was already bound by
     * another listener, so the next Host tries the start again.
     */
    private static StandInServer standIn;

    /**
     * One instance per service class, created on first need and reused by runServices, so state
     * set through a binder is seen by later start commands.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts onStartCommand deliveries to kept services, so each delivery gets a fresh start id
     * from 1 upward.
     */
    private int startId;

    /**
     * Mounts external storage, grants the network state permission, gives every media source a
     * length, and registers a binder for each service a screen binds.
     */
    @SafeVarargs
    public Host(Class<? extends Service>... boundServices) {
        // Runs before any test builds a screen, so the feed and streams can be reached when
        // loading begins.
        startStandIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone grants this normal permission the manifest asks for at install time.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Every data source reports a duration of 60000 ms and a preparation delay of 10 ms, until
        // a test sets another provider, so players prepare and seek without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        for (Class<? extends Service> serviceClass : boundServices) {
            Intent intent = new Intent(app(), serviceClass);
            ComponentName component = new ComponentName(app(), serviceClass);
            // Creating the service here, before any screen binds, makes the registered binder
            // belong to the same instance the map keeps.
            IBinder binder = service(serviceClass, intent).onBind(intent);
            shadowOf(app()).setComponentNameAndServiceForBindService(component, binder);
            // Robolectric tells bound services apart by the whole intent: with two services, each
            // gets its binder for the actions screens bind with.
            for (String action : BIND_ACTIONS) {
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app(), serviceClass), component, binder);
            }
        }
    }

    /**
     * A screen that binds with an action not listed here gets no intent-specific registration, so
     * a new bind action must be added here.
     */
    private static final String[] BIND_ACTIONS = {
            "com.mivorio.dev137436.app253349.audio.action.START",
            "com.mivorio.dev137436.app253349.audio.action.PLAY",
            "com.mivorio.dev137436.app253349.AudioCache.action.START" };

    /**
     * Once per class loader; a server already listening there (another sandbox's, or one started
     * by hand) serves as well.
     */
    private static synchronized void startStandIn() {
        // Checked under the class lock, so Hosts built at the same time in this class loader start
        // at most one server.
        if (standIn == null) {
            try {
                standIn = StandInServer.start(STAND_IN_PORT, Paths.get("stubs/server/data"));
            } catch (BindException alreadyListening) {
                // Leaves standIn null; the existing listener answers on the port instead.
                return;
            } catch (IOException e) {
                // Any other I/O failure stops construction with an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // Null for a class that was not passed to the constructor and was never delivered a start
        // through runServices.
        return (T) services.get(serviceClass);
    }

    /**
     * Builds the service and calls onCreate only on the first request for a class; later calls
     * ignore the intent and return the kept instance.
     */
    private Service service(Class<? extends Service> serviceClass, Intent intent) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass, intent).create().get();
            services.put(serviceClass, service);
        }
        return service;
    }

    /**
     * Delivers every started service's intent, and runs the main looper, until nothing is left.
     */
    @SuppressWarnings("unchecked")
    public void runServices() {
        // Idling first lets work posted to the main thread queue its startService calls before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call removes the intent from the shadow's queue, so services started while one is
        // handled are picked up in later rounds; the loop ends once the queue is empty.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    // An IntentService gets a fresh instance for each intent, which handles it on
                    // this thread and is then destroyed; such instances are never kept in the map.
                    Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent)
                            .create().handleIntent().destroy();
                } else {
                    // Other services keep one instance and get flags 0 with the next start id.
                    service(serviceClass, intent).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each delivery puts results posted back to the main thread, and any
            // starts they cause, in place before the queue is read again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs services and the main looper, and lets time pass, until the condition holds, so
     * background work can post its results; false when it does not hold within the time.
     */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time, because background threads and the server work in real
        // time while the looper clock is moved separately.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so one full round always runs, and a condition that is
            // already true returns true even with a timeout of zero.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and reports failure instead of
                // waiting on.
                Thread.currentThread().interrupt();
                return false;
            }
            // The main looper's clock moves as a phone's would, so delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The screen's list of rows. */
    public static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Lays the screen's list out tall enough for every row, and returns the row's view. */
    public static View row(Activity activity, int position) {
        RecyclerView recycler = list(activity);
        // An exact size of 480 by 4000 pixels lays out enough rows for the positions tests reach;
        // a row outside the laid-out area has no view holder, and reading its itemView then
        // throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A pull on the screen's list ends, once the spinner has settled, in the layout's refresh listener. */
    public static void pull(Activity activity) {
        try {
            // Reads SwipeRefreshLayout's private listener field by name and calls it directly,
            // skipping the gesture and the spinner animation; if the field is missing, a
            // NoSuchFieldException is wrapped below.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Long-presses the view, picks the context menu's entry titled choice (none: null, which closes
     * the menu), delivers what that started, and returns the entries' titles.
     */
    public List<String> longPress(View view, String choice) {
        view.performLongClick();
        // The long click must have opened a platform AlertDialog as the latest dialog, or the cast
        // fails.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Titles are read through the adapter rather than child views, so entries that were
            // never laid out are included.
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        if (choice != null) {
            // A choice that is not among the titles gives index -1, which is passed to
            // performItemClick as it is.
            int i = titles.indexOf(choice);
            entries.performItemClick(null, i, i);
        } else {
            menu.dismiss();
        }
        // What the chosen entry started, such as a service action, is delivered before the titles
        // are returned.
        runServices();
        return titles;
    }
}
