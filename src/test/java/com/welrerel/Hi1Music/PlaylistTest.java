/*
 * Covers the playlist manager and the Playlist model. It sends the manager's intents either
 * through the main screen or by calling onStartCommand directly. Broadcasts are recorded in got as
 * action suffixes, with an optional ":status", and the manager's last status is read from its
 * shared preferences. Each result is asserted as one string. Pure model tests check navigation,
 * expansion of m3u entries fetched from the local server on port 8765, and round trips through the
 * saved file and a Parcel.
 */
package com.welrerel.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import com.welrerel.stubs.StandInServer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String F = "Audio529577_playlist.json";
    private static final String M = "com.example.Hi1Music.Audio529577.PlaylistManager";
    private static final String X = "com.example.Hi1Music.PlaylistManager.extra.";
    private static final String U = "http://localhost:8765/";
    private static StandInServer server;
    /**
     * Recorded broadcasts, for example "PLAYLIST_NOT_LOADED:NOT_FOUND". The list is cleared before
     * each step being checked.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * The most recent broadcast intent, kept so its extras can be read after a send.
     */
    private Intent last;
    /**
     * Start id counter, so each direct onStartCommand call gets a new, increasing id.
     */
    private int n;
    private Context ctx;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StandInServer.start(8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        Host.setUp();
        ctx = RuntimeEnvironment.getApplication();
        IntentFilter f = new IntentFilter();
        for (String s : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            f.addAction(M + ".broadcast.PLAYLIST_" + s);
        }
        f.addAction(M + ".broadcast.ERROR");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(X + "STATUS");
                got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (s == null ? "" : ":" + s));
                last = i;
            }
        }, f);
    }

    private String status() {
        return ctx.getSharedPreferences(M, 0).getString("STATUS", null);
    }

    private ActivityController<Audio529577> start() throws Exception {
        got.clear();
        ActivityController<Audio529577> c = Host.start();
        Host.pump();
        return c;
    }

    private String rows(ActivityController<Audio529577> c) {
        // The second line of the screen description holds the row count, for example "rows: 6".
        return Host.describe(c.get()).split("\n")[1];
    }

    private Intent in(String action, String file) {
        return new Intent(M + ".action." + action, null, ctx, Audio529577_PlaylistManager.class)
                .putExtra(X + "FILENAME", file);
    }

    private static Playlist.PlaylistExpander expand(String[] files, String... types) {
        return new Playlist.PlaylistExpander("id", "t").expand(files, files, files, types);
    }

    /**
     * Writes the playlist file directly, without the manager, so a test can control exactly what
     * the next load finds.
     */
    private void save(Playlist p) throws IOException {
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(ctx.getFileStreamPath(F)))) {
            new Playlist.PlaylistFile(p).write(o);
        }
    }

    /**
     * Returns the broadcasts together with the stored status, for example "[PLAYLIST_SAVED]
     * SAVED". All intents are delivered before one pump, so later ones arrive while earlier work
     * may still be running.
     */
    private String send(Audio529577_PlaylistManager m, Intent... intents) {
        got.clear();
        for (Intent i : intents) {
            m.onStartCommand(i, 0, ++n);
        }
        Host.pump();
        return got + " " + status();
    }

    /**
     * Encodes whether the move happened followed by the new index, for example "true0".
     */
    private static String at(Playlist p, boolean moved) {
        return moved + "" + p.getCurrentIndex();
    }

    /** Job 9: refresh from the options menu expands in the manager behind a spinner, shows and saves the list. */
    @Test
    public void refreshFromMenu() throws Exception {
        // A one-track saved file gives one row. Deleting it before the refresh lets the file's
        // return prove that the refresh saved again.
        save(expand(new String[] {"tone_low.wav"}, "track").build());
        ActivityController<Audio529577> c = start();
        assertEquals("rows: 1", rows(c));
        MenuItem r = ((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(ctx.getFileStreamPath(F).delete());
        got.clear();
        assertTrue(c.get().onOptionsItemSelected(r));
        // The refresh item's action view stays expanded while the expansion runs and collapses
        // once it is done.
        assertTrue(r.isActionViewExpanded());
        Host.pump();
        assertFalse(r.isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got.toString());
        assertEquals("rows: 6", rows(c));
        assertTrue(ctx.getFileStreamPath(F).exists());
        assertEquals("SAVED", status());
    }

    /** Job 10: a fresh start expands and saves, a second loads the saved file, a stale file re-expands, stop saves. */
    @Test
    public void persistence() throws Exception {
        ActivityController<Audio529577> c = start();
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got.toString());
        assertEquals("rows: 6", rows(c));
        File f = ctx.getFileStreamPath(F);
        // Deleting the file and then stopping the screen must write it again.
        assertTrue(f.delete());
        c.stop();
        Host.pump();
        assertTrue(f.exists());
        c = start();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", got.toString());
        assertEquals("rows: 6", rows(c));
        c.stop();
        Host.pump();
        // Backdates the file by 25 hours, which the next start must report as STALE and expand
        // again.
        assertTrue(f.setLastModified(System.currentTimeMillis() - 25 * 3600000L));
        c = start();
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got.toString());
        assertEquals("rows: 6", rows(c));
    }

    /** Job 16: the manager's LOAD, EXPAND, SAVE and CANCEL, with broadcasts and the status in preferences. */
    @Test
    public void managerIntents() throws Exception {
        Audio529577_PlaylistManager m = Robolectric.buildService(Audio529577_PlaylistManager.class).create().get();
        // Files older than 86,400,000 ms (24 hours) count as too old for this load.
        Intent load = in("LOAD", F).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        Intent expand = in("EXPAND", F).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio529577_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio529577_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio529577_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio529577_track_types);
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(ctx);
        seed.assetPath = "Audio529577/playlist_970035_821325_529577";
        seed.activityClassName = Audio529577.class.getName();
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND] NOT_FOUND", send(m, load));
        Files.write(ctx.getFileStreamPath(F).toPath(), "not json".getBytes());
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING] ERROR_LOADING", send(m, load));
        // An empty file name is reported as ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("[ERROR:ERROR_LOADING] ERROR_LOADING", send(m, in("LOAD", "")));
        assertEquals("[ERROR:ERROR_SAVING] ERROR_SAVING", send(m, in("SAVE", F)));
        Audio529577_PlaylistManager.setCurrentPlaylist(seed.build());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", send(m, expand));
        assertEquals(6, Audio529577_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(ctx.getFileStreamPath(F).exists());
        assertEquals("[PLAYLIST_LOADED] FRESH", send(m, load));
        // The loaded broadcast carries the playlist id, which must match the seed's.
        assertEquals(seed.build().playlistId, last.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("[PLAYLIST_SAVED] SAVED", send(m, in("SAVE", F)));
        Audio529577_PlaylistManager.setCurrentPlaylist(seed.build());
        // A new manager instance receives EXPAND and CANCEL in the same pump, so the cancel lands
        // before the expansion finishes.
        m = Robolectric.buildService(Audio529577_PlaylistManager.class).create().get();
        assertEquals("[ERROR:CANCELLED_EXPANDING] CANCELLED_EXPANDING", send(m, expand, in("CANCEL", null)));
    }

    /** Rules of jobs 4 and 6: next and previous by advance source, repeat mode and shuffle order. */
    @Test
    public void navigation() {
        // Trace: three items at index 2. MANUAL next wraps to 0 and previous wraps back to 2.
        // AUTOMATIC next at the end with the default repeat mode does not move. ONE_TRACK reports
        // a move but stays at 2, and ALL_TRACKS wraps to 0.
        Playlist p = expand(new String[] {"a", "b", "c"}, "track", "track", "track").build();
        p.setCurrentIndex(2);
        assertEquals("true0", at(p, p.next(Playlist.AdvanceSource.MANUAL)));
        assertEquals("true2", at(p, p.previous()));
        assertEquals("false2", at(p, p.next(Playlist.AdvanceSource.AUTOMATIC)));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("true2", at(p, p.next(Playlist.AdvanceSource.AUTOMATIC)));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("true0", at(p, p.next(Playlist.AdvanceSource.AUTOMATIC)));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order [1, 0, 2] places index 0 at position 1. Next goes to position 2 (index 2),
        // then wraps to position 0 (index 1), and previous wraps back to position 2 (index 2).
        p.shuffleOrder = Arrays.asList(1, 0, 2);
        assertEquals("true2", at(p, p.next(Playlist.AdvanceSource.MANUAL)));
        assertEquals("true1", at(p, p.next(Playlist.AdvanceSource.MANUAL)));
        assertEquals("true2", at(p, p.previous()));
    }

    /** Rules of jobs 9 and 16: m3u entries titled by EXTINF, a failed fetch dropped, cancel aborting a slow fetch. */
    @Test
    public void expansion() throws Exception {
        String[] files = {"tone_low.wav", U + "files/more.m3u", U + "files/none.m3u"};
        // Three items means one local track plus two entries from more.m3u, with none.m3u
        // contributing nothing. The second item takes its title from EXTINF.
        Playlist p = expand(files, "track", "playlist", "playlist").build();
        assertEquals(3, p.size());
        assertEquals("Remote Song Two", p.getItem(1).title);
        assertEquals(U + "files/remote_song.wav", p.getItemUri(2));
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "t");
        String[] slow = {U + "slow/files/remote_song.wav"};
        // Expands the slow URL on another thread. The 700 ms sleep lets the fetch get under way
        // before cancel. Joining for 500 ms proves the cancel ended it promptly, and a cancelled
        // expander builds null.
        Thread t = new Thread(() -> e.expand(slow, slow, slow, new String[] {"playlist"}));
        t.start();
        Thread.sleep(700);
        e.cancel();
        t.join(500);
        assertFalse(t.isAlive());
        assertNull(e.build());
    }

    /** Rules of jobs 10 and 11: a saved playlist and a parcelled AudioItem come back whole. */
    @Test
    public void savedForms() throws Exception {
        Playlist p = expand(new String[] {"tone_low.wav", U + "live"}, "track", "live").build();
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        AudioItem a = p.getItem(1);
        a.artist = "Ar";
        // A null description checks that null fields survive both the saved file and the Parcel.
        a.description = null;
        save(p);
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(ctx, F);
        Playlist q = new Playlist(f, ctx);
        assertEquals(p.items, q.items);
        assertEquals("Ar 1 ALL_TRACKS id", q.getItem(1).artist + " " + q.getCurrentIndex() + " " + q.repeatMode
                + " " + q.playlistId);
        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        // The Parcel's read position must be reset to 0 before reading back what was just written.
        parcel.setDataPosition(0);
        AudioItem b = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(a, b);
        assertEquals("Ar", b.artist);
    }
}
