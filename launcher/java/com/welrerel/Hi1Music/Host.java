/*
 * Stands in for the parts of Android that Robolectric does not run, so the app's services, binds
 * and background work behave as on a device inside one JVM. setUp clears the earlier test's state
 * and installs hooks. The hooks are a counting AsyncTask executor and a replacement for the
 * instrumentation's bind map, which creates a service and asks onBind the first time an intent is
 * bound. pump then drains the started-service queue into onStartCommand, destroys services that
 * are neither started nor bound, and waits on loopers and tasks. advance moves the clock and pumps
 * after each step. describe, row and savePng read the laid-out activity for text or a PNG.
 */
package com.welrerel.Hi1Music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Clock;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part that Robolectric leaves out, for the launcher and the tests: runs the services the app
 * starts (one instance per class, as Android does), connects its binds, waits for service workers and
 * AsyncTasks, gives MediaPlayer media to play, and tells or draws what the screen shows.
 */
public final class Host {
    /**
     * One controller per service class, as Android keeps one instance per component; an entry
     * exists from first start or bind until reap destroys it.
     */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * The last start id handed to each class; a class counts as started exactly while it has an
     * entry here.
     */
    private static final Map<Class<?>, Integer> startIds = new HashMap<>();
    /**
     * Identity set because Intent does not override equals, so only the very intent object passed
     * to a bind is recognised later in the started queue.
     */
    private static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Replaced on each setUp; counts AsyncTasks queued but not yet finished.
     */
    private static AtomicInteger tasks = new AtomicInteger();
    /**
     * The map installed into the instrumentation, kept here so reap can drop a destroyed class's
     * bind entries.
     */
    private static Map<Object, Object> bindData;

    private Host() {
    }

    /**
     * Call first in each test: the app's process statics and pending starts cleared, external storage
     * mounted, media for every data source (3 s each), AsyncTask counting, and bindService answered as
     * Android does: the service is created on the first bind and onBind is asked once per distinct intent;
     * unbinding does not call onServiceDisconnected.
     */
    public static void setUp() {
        // Destroyed before the maps are cleared so the earlier test's services still get
        // onDestroy.
        for (ServiceController<?> c : services.values()) {
            c.destroy();
        }
        // a fresh process: nothing the old one left started (such as its onDestroy saves) runs in this one
        app().clearStartedServices();
        // external storage mounted, as a phone has it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a fresh process: no receiver left from an earlier test
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        services.clear();
        startIds.clear();
        binds.clear();
        // a fresh process: Robolectric keeps the app's own static fields from one test to the next
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio529577_PlaylistManager.class, "currentPlaylist", null);
        // Every data source reports a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The executor captures its own counter, so a task left over from an earlier test
        // decrements that test's counter, not the new one.
        AtomicInteger n = tasks = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // Counted before queueing, so pump never sees zero between submit and start.
            n.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    r.run();
                } finally {
                    // In finally, so a task that throws still leaves the count.
                    n.decrementAndGet();
                }
            });
        });
        app().setUnbindServiceCallsOnServiceDisconnected(false);
        // Replaces the instrumentation's per-intent bind map by reflection; the field name must
        // match the Robolectric version in use.
        ReflectionHelpers.setField(instrumentation(), "serviceConnectionDataForIntent", bindData = new HashMap<Object, Object>() {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                Class<? extends Service> cls = serviceClass(intent);
                // Recorded so pump skips this intent when it appears among the started services
                // and does not treat the bind as a start.
                binds.add(intent);
                // On a miss the service is created if needed and onBind is asked. The result is
                // registered for the intent, so the lookup below finds it; a later bind with an
                // equal FilterComparison reuses it.
                if (!containsKey(key)) {
                    app().setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                            service(cls, intent).onBind(intent));
                }
                return super.getOrDefault(key, fallback);
            }
        });
    }

    /** The running instance of a service class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<?> c = services.get(cls);
        return c == null ? null : cls.cast(c.get());
    }

    private static <T extends Service> T service(Class<T> cls, Intent intent) {
        // Created only on first start or bind, with the intent that caused it.
        if (!services.containsKey(cls)) {
            services.put(cls, Robolectric.buildService(cls, intent).create());
        }
        return service(cls);
    }

    /** Launches the manifest's launcher activity as a launcher does (created, started, resumed, visible). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<T> cls = (Class<T>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls, launch).setup();
    }

    /** pump(5000). */
    public static boolean pump() {
        return pump(5000);
    }

    /**
     * Runs the host until quiet: idles the main looper, hands each started intent (startService,
     * startForegroundService, a service PendingIntent sent) to onStartCommand of its service, destroys a
     * service that is neither started (until stopSelf, or stopSelf(id) of its last start) nor bound, and
     * waits for every background looper (IntentService workers) and AsyncTask to finish. Does not advance
     * the clock. Returns false if still busy after the given real time.
     */
    public static boolean pump(long millis) {
        ShadowApplication app = app();
        // Wall-clock deadline, independent of the looper clock that pump never moves.
        long end = Clock.systemUTC().millis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            // The update step marks busy for every dequeued intent, including skipped bind
            // intents, so the loop runs again before deciding it is quiet.
            for (Intent i; (i = app.getNextStartedService()) != null; busy = true) {
                if (binds.remove(i)) {
                    continue;
                }
                Class<? extends Service> cls = serviceClass(i);
                // Start ids count up per class from 1 (first start 1, then 2, 3), so stopSelf(id)
                // can be matched against the latest in reap.
                int id = startIds.merge(cls, 1, Integer::sum);
                service(cls, i).onStartCommand(i, 0, id);
            }
            // Destroying a service can post messages or start others, so a reap counts as
            // activity.
            busy |= reap();
            // Quiet only when nothing ran this pass, no task is pending, workers and main looper
            // are idle, and no start is queued by an onDestroy or worker.
            if (!busy && tasks.get() == 0 && workersIdle() && ShadowLooper.shadowMainLooper().isIdle()
                    && app.peekNextStartedService() == null) {
                return true;
            }
            if (Clock.systemUTC().millis() > end) {
                return false;
            }
            if (!busy) {
                // A 5 ms park avoids spinning while background threads work; skipped when busy so
                // follow-up work runs at once.
                LockSupport.parkNanos(5_000_000);
            }
        }
    }

    /** Moves the clock on by millis in 100 ms steps, pumping after each (playback, timers, track ends). */
    public static void advance(long millis) {
        for (long done = 0; done < millis; done += 100) {
            // Advances the main looper clock by up to 100 ms and runs what falls due; for 250 ms
            // the steps are 100, 100, 50.
            ShadowLooper.idleMainLooper(Math.min(100, millis - done), TimeUnit.MILLISECONDS);
            pump();
        }
    }

    private static boolean reap() {
        boolean any = false;
        for (Iterator<Map.Entry<Class<?>, ServiceController<?>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<?>> e = it.next();
            ShadowService s = shadowOf((Service) e.getValue().get());
            if (s.isStoppedBySelf()) {
                // A plain stopSelf() leaves both ids at 0. With starts up to 3, stopSelf(2) gives
                // id 2, which is not the latest, so the service stays started; stopSelf(3) stops
                // it.
                int id = Math.max(s.getStopSelfId(), s.getStopSelfResultId());
                // The shadow's flags are reset so the same stop request is not read again after a
                // later start.
                ReflectionHelpers.setField(s, "selfStopped", false);
                ReflectionHelpers.setField(s, "stopSelfId", 0);
                ReflectionHelpers.setField(s, "stopSelfResultId", 0);
                if (id <= 0 || id == startIds.getOrDefault(e.getKey(), 0)) {
                    startIds.remove(e.getKey());
                }
            }
            // Destroyed only when neither started nor bound, matching Android's lifetime rule.
            if (!startIds.containsKey(e.getKey()) && !isBound(e.getKey())) {
                it.remove();
                // Its bind entries are dropped so a later bind creates a new instance and asks
                // onBind again.
                bindData.keySet().removeIf(k -> serviceClass(((Intent.FilterComparison) k).getIntent()) == e.getKey());
                e.getValue().destroy();
                any = true;
            }
        }
        return any;
    }

    /** Whether a connection is still bound to the service class (or to a service not yet connected). */
    private static boolean isBound(Class<?> cls) {
        Map<?, ?> data = ReflectionHelpers.getField(instrumentation(), "serviceConnectionDataForServiceConnection");
        for (Object connection : app().getBoundServiceConnections()) {
            Object d = data.get(connection);
            ComponentName name = d == null ? null : ReflectionHelpers.getField(d, "componentNameForBindService");
            // A connection with no data yet is not connected, so it counts as bound to any class
            // and keeps every service alive until it connects.
            if (name == null || name.getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean workersIdle() {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            // A live non-main looper with pending messages is a worker, such as an IntentService
            // thread, still busy.
            if (l != Looper.getMainLooper() && l.getThread().isAlive() && !shadowOf(l).isIdle()) {
                return false;
            }
        }
        return true;
    }

    private static Class<? extends Service> serviceClass(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // Wraps the lookup failure with the offending intent in the message.
            throw new IllegalStateException("no service for " + i, e);
        }
    }

    private static Object instrumentation() {
        return ReflectionHelpers.callStaticMethod(ShadowContextWrapper.class, "getShadowInstrumentation");
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** What the screen shows: toolbar title, the rows laid out, track title, times, play or pause, seek bar. */
    public static String describe(Activity a) {
        // Laid out first so the list's children exist and measured sizes are current.
        layOut(a);
        RecyclerView list = a.findViewById(R.id.recycler);
        StringBuilder b = new StringBuilder("title: ").append(((Toolbar) a.findViewById(R.id.toolbar)).getTitle())
                .append("\nrows: ").append(list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            b.append("\n  ").append(list.getChildAdapterPosition(row)).append(": ").append(texts(row, new StringBuilder()));
        }
        SeekBar seek = a.findViewById(R.id.seekbar);
        return b.append("\ntrack: ").append(text(a, R.id.track_title))
                .append("\ntime: ").append(text(a, R.id.time_current)).append(" / ").append(text(a, R.id.time_total))
                .append("\nbuttons:").append(shown(a, R.id.play) ? " play" : "").append(shown(a, R.id.pause) ? " pause" : "")
                .append("\nseek: ").append(seek == null ? "-" : seek.getProgress() + " / " + seek.getMax()).toString();
    }

    /** The playlist row at an adapter position, scrolled into view and laid out. */
    public static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Scrolled, then laid out, so a view holder exists for the position.
        list.scrollToPosition(position);
        layOut(a);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // A missing or non-text view reads as "-".
        return v instanceof TextView ? ((TextView) v).getText().toString() : "-";
    }

    private static StringBuilder texts(View v, StringBuilder b) {
        // An invisible or gone view hides its whole subtree, as on screen.
        if (v.getVisibility() != View.VISIBLE) {
            return b;
        }
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            // Texts joined in tree order, e.g. "Song A" then "3:00" gives "Song A | 3:00"; empty
            // texts are skipped.
            b.append(b.length() > 0 ? " | " : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), b);
            }
        }
        return b;
    }

    private static View layOut(Activity a) {
        View v = a.getWindow().getDecorView();
        // Measured again only when never sized or when a layout was requested, so an existing
        // layout is kept.
        if (v.getWidth() == 0 || v.isLayoutRequested()) {
            // Falls back to 480 by 800 pixels when the window has no size yet.
            int w = v.getWidth() > 0 ? v.getWidth() : 480;
            int h = v.getHeight() > 0 ? v.getHeight() : 800;
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, w, h);
        }
        return v;
    }

    /** Draws the window's decor view into a PNG file (needs @GraphicsMode(NATIVE) on the test class). */
    public static File savePng(Activity a, File f) throws IOException {
        View v = layOut(a);
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
