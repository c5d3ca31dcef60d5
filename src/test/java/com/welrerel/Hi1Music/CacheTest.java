/*
 * Exercises AudioCacheService from two sides: through the main screen's long-press context menu,
 * and through cache intents sent directly. A local HTTP server on port 8765 is shared by all
 * tests. The menu's group ids stand for the actions: 12 downloads, 11 downloads and plays, 13
 * cancels and 19 deletes. The tests also cover the on-disk cache file audio_cache.dat, which is
 * read back through AudioCacheMap to confirm what was persisted. Host.setUp between phases
 * simulates a fresh process, so state must survive through files alone.
 */
package com.welrerel.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import com.welrerel.stubs.StandInServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String REMOTE = "http://localhost:8765/files/remote_song.wav";
    /**
     * The same file served under the /slow/ path, which the tests rely on being slow enough to
     * observe DOWNLOADING and to cancel mid-transfer.
     */
    private static final String SLOW = "http://localhost:8765/slow/files/remote_song.wav";
    private static final String X = "com.example.Hi1Music.extra.";
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private static ActivityController<Audio529577> open() throws Exception {
        ActivityController<Audio529577> c = Host.start();
        assertTrue(Host.pump(10000));
        return c;
    }

    /**
     * Polls for up to 8 seconds of wall-clock time, pumping the looper 50 ms at a time. It returns
     * the condition's final value, so a timeout yields false instead of throwing.
     */
    private static boolean until(BooleanSupplier done) {
        long end = Clock.systemUTC().millis() + 8000;
        while (!done.getAsBoolean() && Clock.systemUTC().millis() < end) {
            Host.pump(50);
        }
        return done.getAsBoolean();
    }

    /**
     * The menu item carries the action as its group id and the target row as its item id, which is
     * how the screen tells which row the action is for.
     */
    private static void select(Audio529577 a, int group, int row) {
        a.onContextItemSelected(new RoboMenu(a).add(group, row, 0, "x"));
    }

    /**
     * Long-clicks the row, reads the group ids of the dialog's items, and dismisses the dialog so
     * the next call finds a new latest dialog.
     */
    private static List<Integer> menu(Audio529577 a, int row) {
        Host.row(a, row).performLongClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = d.getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            groups.add(((MenuItem) items.getItem(i)).getGroupId());
        }
        d.dismiss();
        return groups;
    }

    /** Whether the shared cache file holds uri as downloaded. */
    private static boolean saved(String uri) {
        try {
            return AudioCacheMap.read(app(), "audio_cache.dat").isCached(uri);
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    private static CacheItem.CacheStatus status(String uri) {
        return cache().getItem(uri).status;
    }

    /**
     * Extras come as name and value pairs, so an odd count overruns the array. A value that is
     * neither Boolean, PendingIntent nor String fails the String cast.
     */
    private static void send(String action, Object... extras) {
        Intent i = new Intent("com.example.Hi1Music.AudioCache.action." + action, null, app(), AudioCacheService.class);
        for (int n = 0; n < extras.length; n += 2) {
            if (extras[n + 1] instanceof Boolean) {
                i.putExtra(X + extras[n], (Boolean) extras[n + 1]);
            } else if (extras[n + 1] instanceof PendingIntent) {
                i.putExtra(X + extras[n], (PendingIntent) extras[n + 1]);
            } else {
                i.putExtra(X + extras[n], (String) extras[n + 1]);
            }
        }
        app().startService(i);
    }

    /** Job 13: download, second start, delete, download and play, cancel, from the context menu. */
    @Test
    public void contextMenuDownloads() throws Exception {
        Host.setUp();
        ActivityController<Audio529577> c = open();
        Audio529577 a = c.get();
        List<Integer> groups = menu(a, 2);
        // Before any download, row 2 offers only download (12) and download-and-play (11), not
        // cancel (13) or delete (19).
        assertTrue(groups.contains(11) && groups.contains(12));
        assertFalse(groups.contains(13) || groups.contains(19));

        select(a, 12, 2);
        assertTrue(Host.pump(10000));
        File song = new File(cache().getItemPath(REMOTE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(REMOTE));
        // 32044 bytes is the full size of remote_song.wav as served, and the progress notification
        // later reports the same value as its maximum.
        assertEquals(32044, song.length());
        assertTrue(song.getPath().startsWith(new AudioCacheMap(null).getDirectory()));
        assertTrue(saved(REMOTE));
        groups = menu(a, 2);
        assertTrue(groups.contains(19) && !groups.contains(12) && !groups.contains(11));

        // Destroys the screen and resets the host, so isCached below must come from the cache file
        // written earlier.
        c.pause().stop().destroy();
        Host.setUp();
        c = open();
        a = c.get();
        assertTrue(cache().isCached(REMOTE));
        assertTrue(menu(a, 2).contains(19));

        select(a, 19, 2);
        assertTrue(Host.pump(10000));
        assertFalse(song.exists() || cache().isCached(REMOTE));

        String two = "http://localhost:8765/files/remote_song2.wav";
        select(a, 11, 4);
        assertTrue(Host.pump(10000));
        AudioService player = Host.service(AudioService.class);
        assertTrue(new File(cache().getItemPath(two)).exists() && player.isPlaying() && !player.isStreaming());
        assertEquals(two, player.getCurrentItem().uri);
        Host.setUp(); // the process killed: the old screen is told nothing
        c = open();
        a = c.get();
        assertTrue(saved(two) && menu(a, 4).contains(19));

        // Points row 2 of the shared current playlist at the slow URL, so the next download lasts
        // long enough to inspect and cancel.
        Audio529577_PlaylistManager.getCurrentPlaylist().getItem(2).uri = SLOW;
        select(a, 12, 2);
        assertTrue(until(() -> status(SLOW) == CacheItem.CacheStatus.DOWNLOADING));
        groups = menu(a, 2);
        assertTrue(groups.contains(13) && !groups.contains(11) && !groups.contains(12));
        select(a, 13, 2);
        assertTrue(until(() -> status(SLOW) == CacheItem.CacheStatus.CANCELLED));
        assertTrue(Host.pump(10000));
        // Cancelling must remove both the finished file and its .part partial file.
        assertFalse(new File(cache().getItemPath(SLOW)).exists());
        assertFalse(new File(cache().getItemPath(SLOW) + ".part").exists());
        select(a, 12, 2);
        assertTrue(until(() -> status(SLOW) == CacheItem.CacheStatus.DOWNLOADING));
        // Stopping the screen mid-download must not abort it. The entry is still saved once the
        // transfer finishes.
        c.pause().stop();
        assertTrue(until(() -> saved(SLOW)));
        c.destroy();
    }

    /** Job 17: START, SAVE_CACHE, LOAD_CACHE, DOWNLOAD, DELETE, the merge on bind, the notification. */
    @Test
    public void cacheServiceIntents() throws Exception {
        Host.setUp();
        String own = "http://localhost:8765/files/remote_song2.wav";
        // Writes a map under the screen's own cache file name, separate from the service's
        // audio_cache.dat, holding one entry to be merged later.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(own, "/own.wav");
        map.write(app(), "Audio529577_cache.dat");
        File dat = app().getFileStreamPath("audio_cache.dat");
        send("START");
        // With nothing changed yet, ONLY_IF_CHANGED must write no file.
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat", "ONLY_IF_CHANGED", true);
        assertTrue(Host.pump());
        assertNotNull(cache());
        assertFalse(dat.exists());

        // Opening the screen binds to the service. The binding must merge the screen's file into
        // the service, delete that file and record it as not found.
        ActivityController<Audio529577> c = open();
        assertTrue(cache().hasItem(own));
        assertFalse(app().getFileStreamPath("Audio529577_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app(), "Audio529577_cache.dat"));
        // The merge counts as a change, so this save writes audio_cache.dat containing the merged
        // entry.
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(Host.pump());
        assertTrue(AudioCacheMap.read(app(), "audio_cache.dat").hasItem(own));

        send("DOWNLOAD", "FROM_URI", REMOTE);
        assertTrue(Host.pump(10000));
        File song = new File(cache().getItemPath(REMOTE));
        // Truncates the downloaded file to zero bytes, so regaining 32044 bytes proves that
        // OVERWRITE downloaded the file again.
        new FileOutputStream(song).close();
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("autoplay"), 0);
        send("DOWNLOAD", "FROM_URI", REMOTE, "OVERWRITE", true, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        assertTrue(Host.pump(10000));
        assertEquals(32044, song.length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(REMOTE));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));
        // Without OVERWRITE, an already-cached file is not fetched again. The item ends READY and
        // the service leaves the foreground.
        send("DOWNLOAD", "FROM_URI", REMOTE);
        assertTrue(Host.pump());
        assertEquals(CacheItem.CacheStatus.READY, status(REMOTE));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        send("DOWNLOAD", "FROM_URI", SLOW);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the download notification to report some progress above zero before reading
        // its maximum.
        assertTrue(until(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        }));
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        assertEquals(32044, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(until(() -> status(SLOW) == CacheItem.CacheStatus.DOWNLOADED));

        send("DELETE", "FROM_URI", REMOTE);
        assertTrue(Host.pump());
        assertFalse(song.exists() || cache().isCached(REMOTE));

        // LOAD_CACHE must add the entries in the file to the ones in memory rather than replace
        // them, so both the loaded entry and the own entry remain.
        map = new AudioCacheMap(null);
        map.setPath("http://localhost:8765/files/loaded.wav", "/loaded.wav");
        map.write(app(), "audio_cache.dat");
        send("LOAD_CACHE");
        assertTrue(Host.pump());
        assertTrue(cache().hasItem("http://localhost:8765/files/loaded.wav") && cache().hasItem(own));
        c.pause().stop().destroy();
    }

    /** Job 13 and 17 rules: the downloader refuses an HTML page and a 404, leaving no file; ERROR. */
    @Test
    public void downloadRefusals() throws Exception {
        Host.setUp();
        String page = "http://localhost:8765/7.html";
        String missing = "http://localhost:8765/files/missing.wav";
        // /7.html returns an HTML page and missing.wav a 404. Both must end in ERROR and leave no
        // file.
        send("DOWNLOAD", "FROM_URI", page);
        send("DOWNLOAD", "FROM_URI", missing);
        assertTrue(Host.pump(10000));
        for (String uri : new String[] {page, missing}) {
            assertEquals(CacheItem.CacheStatus.ERROR, status(uri));
            assertFalse(new File(cache().getItemPath(uri)).exists());
        }
    }

    /** Job 13 rule: on a restart the screen's sync task clears the downloaded flag of a file gone. */
    @Test
    public void restartClearsMissingDownload() throws Exception {
        Host.setUp();
        ActivityController<Audio529577> c = open();
        select(c.get(), 12, 2);
        assertTrue(Host.pump(10000));
        assertTrue(cache().isCached(REMOTE));
        c.pause().stop();
        // Removes the file behind the service's back while the screen is stopped. The restart's
        // sync must then notice the missing file, clear the cached flag and drop delete from the
        // menu.
        assertTrue(new File(cache().getItemPath(REMOTE)).delete());
        c.restart().resume();
        assertTrue(Host.pump(10000));
        assertFalse(cache().isCached(REMOTE));
        assertFalse(menu(c.get(), 2).contains(19));
        c.pause().stop().destroy();
    }
}
