package com.nortazo.wowvideoapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import stubs.backend.StubBackend;

/**
 * The host's part of a run: the stub backend on this machine, the main looper and its clock, and
 * starting the activities that the app asks for (as a device's activity manager does).
 */
public final class AppHost {
    private static StubBackend backend;
    /** The activities that the host started and that are not covered yet, with their controllers. */
    private static final Map<Activity, ActivityController<? extends Activity>> shown = new WeakHashMap<>();

    private AppHost() {
    }

    /** The stub backend, started once per run on a free port; the app's backend setting points at it. */
    public static synchronized StubBackend backend() {
        // Synchronized, so parallel callers share one backend.
        if (backend == null) {
            try {
                // the app's default backend setting names this port (the intro video link too)
                backend = StubBackend.start(StubBackend.DEFAULT_PORT);
            } catch (java.net.BindException taken) {
                // When the default port is in use, any free port is taken, and the property set
                // below carries the real URL.
                backend = startAnywhere();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // This is set on every call, so the property is back even if something cleared it since
        // the backend started.
        System.setProperty("wow.backend.url", backend.getBaseUrl());
        // the device's media decoders: every sound the app plays lasts 570 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(570, 0));
        return backend;
    }

    private static StubBackend startAnywhere() {
        try {
            return StubBackend.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (advancing its clock) until the condition holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The limit is real time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each pass advances the looper clock by 50 ms, then sleeps 10 ms of real time so
            // background threads can post their results.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final idle runs tasks already due without advancing the clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for the given time of its clock, with background work going on. */
    public static void run(Duration duration) {
        // Integer division: 120 ms gives 2 steps, that is 100 ms of clock; under 50 ms runs
        // nothing.
        long steps = duration.toMillis() / 50;
        for (long i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the manifest's launcher activity as a launcher does, and follows the activities it starts. */
    public static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.nortazo.wowvideoapp");
        return launch(launcher);
    }

    /** Starts the activity the intent resolves to and follows the activities it starts, until one stays. */
    public static Activity launch(Intent intent) {
        // the user left what the app showed before: those activities are paused and stopped
        for (Map.Entry<Activity, ActivityController<? extends Activity>> left : new ArrayList<>(shown.entrySet())) {
            // Activities already destroyed get no further lifecycle calls.
            if (!left.getKey().isDestroyed()) left.getValue().pause().stop();
        }
        shown.clear();
        // With no matching activity, info is null and the next line throws NullPointerException.
        android.content.pm.ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0);
        Intent explicit = new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return follow(start(explicit));
    }

    /** Builds and shows the activity that an intent names, as the activity manager does. */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // The map holds activities weakly, so one nothing else references can drop out.
            shown.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until the activity starts another one (which is then followed) or settles. */
    public static Activity follow(Activity activity) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each round is 4 looper steps of 50 ms.
            run(Duration.ofMillis(200));
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // as the activity manager does: the covered activity is paused, then stopped (destroyed
                // when it has finished) once the new one shows
                ActivityController<? extends Activity> covered = shown.remove(activity);
                if (covered != null) covered.pause();
                Activity started = start(next);
                if (covered != null) {
                    covered.stop();
                    if (activity.isFinishing()) covered.destroy();
                }
                // Following recurses, and each started activity gets its own 15 s limit.
                return follow(started);
            }
            // end - 14000 is one second after the start, so an activity that is not finishing
            // counts as settled after a second with no new start. A finishing one is watched until
            // the 15 s run out.
            if (!activity.isFinishing() && System.currentTimeMillis() > end - 14000) {
                return activity;
            }
        }
        return activity;
    }
}
