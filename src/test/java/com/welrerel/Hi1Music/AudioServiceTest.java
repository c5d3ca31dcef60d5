/*
 * Drives AudioService only through start intents and pumps the main looper after each one. A local
 * broadcast receiver records every player broadcast as a short string in heard, so tests can
 * assert the exact order of events. Each test starts from a saved two-track playlist "a". It then
 * checks the player's state, current index and now-playing text against those recorded broadcasts.
 */
package com.welrerel.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for the extra keys the service reads from start intents and puts on its broadcasts.
     */
    private static final String EXTRA = "com.example.Hi1Music.extra.";
    /**
     * Broadcasts in arrival order, each as the last segment of the action name plus an optional
     * value, for example "STATE_CHANGED Paused".
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first non-null of the three extras is kept. A TRACK_CHANGED broadcast
            // carrying none of them is recorded bare, as "TRACK_CHANGED".
            String action = intent.getAction();
            String value = intent.getStringExtra(EXTRA + "STATE");
            if (value == null) {
                value = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            }
            if (value == null) {
                value = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (value != null ? " " + value : ""));
        }
    };
    private Context context;

    @Before
    public void setUp() {
        Host.setUp();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.example.Hi1Music.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any playback intent is sent, so the first broadcasts of a test are not
        // missed. It is unregistered in tearDown so receivers do not pile up across tests.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Saves playlist "a" as a.json with tone_low.wav at index 0 and tone_high.wav at index 1.
        save("a", "tone_low.wav", "tone_high.wav");
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Job 18: PLAY, PAUSE, STOP, PREV, NEXT and START as callers send them, with their broadcasts. */
    @Test
    public void playbackIntents() {
        play("a", 1);
        AudioService service = Host.service(AudioService.class);
        assertEquals("a", service.getPlaylist().playlistId);
        // Starting at index 1 must announce the text and the track change before the state moves
        // from Preparing to Playing.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED tone_high.wav", "TRACK_CHANGED",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
        send("PAUSE");
        assertEquals("STATE_CHANGED Paused", last());
        send("PLAY");
        // The last two entries show the resume really passed through Paused and back to Playing.
        // Index 1 must be unchanged by the pause and resume.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), heard.subList(heard.size() - 2, heard.size()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // From index 1, PREV moves to index 0 (tone_low.wav), and NEXT then returns to index 1.
        send("PREV");
        assertEquals("tone_low.wav", service.getNowPlayingText());
        send("NEXT");
        assertEquals("tone_high.wav", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        send("STOP");
        assertEquals("STATE_CHANGED Stopped", last());
        assertFalse(service.hasActiveTrack());
        // After STOP, a START intent must produce no broadcast at all, which is checked by the
        // unchanged size of heard.
        int count = heard.size();
        send("START");
        assertEquals(count, heard.size());
        // Playlist "b" holds the same files in reverse order, so its index 1 is tone_low.wav. That
        // proves the service switched to "b" rather than replaying "a".
        save("b", "tone_high.wav", "tone_low.wav");
        play("b", 1);
        assertEquals("b", service.getPlaylist().playlistId);
        assertEquals("tone_low.wav", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    /** Jobs 6 and 18: at a track's end repeat ONE replays it, ALL wraps to the first and OFF stops after the last. */
    @Test
    public void trackEndFollowsRepeatMode() {
        play("a", 0);
        AudioService service = Host.service(AudioService.class);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Each advance of about 3000 ms is expected to carry one track past its end. The first one
        // is 3100 ms so the end is surely crossed.
        Host.advance(3100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("STATE_CHANGED Playing", last());
        // The initial play already broadcast tone_low.wav at position 0, so a later index shows
        // that ONE_TRACK re-announced the same track.
        assertTrue(heard.lastIndexOf("NOW_PLAYING_TEXT_CHANGED tone_low.wav") > 0);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        Host.advance(3000);
        assertEquals("tone_high.wav", service.getNowPlayingText());
        Host.advance(3000);
        assertEquals("tone_low.wav", service.getNowPlayingText());
        // With OFF set at index 0, one track end moves to tone_high.wav. The next end, after the
        // last track, stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        Host.advance(3000);
        assertEquals("tone_high.wav", service.getNowPlayingText());
        Host.advance(3000);
        assertEquals("STATE_CHANGED Stopped", last());
        assertFalse(service.hasActiveTrack());
    }

    /** Job 18: a track whose data source fails leaves the service Stopped and broadcasts ERROR. */
    @Test
    public void failingSourceStopsWithError() {
        save("c", "missing.wav");
        play("c", 0);
        // The Stopped state must be broadcast just before the ERROR, which is the final entry.
        assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 2));
        // The first argument is the failure message, so a mismatch prints the actual error text.
        assertTrue(last(), last().startsWith("ERROR Unable to play missing.wav"));
        assertFalse(Host.service(AudioService.class).hasActiveTrack());
    }

    private String last() {
        return heard.get(heard.size() - 1);
    }

    /**
     * Builds a playlist with every file typed "track" and installs it as the manager's current
     * playlist. It then has the manager save it as id.json and pumps until the save is done. play
     * later loads that file by the same id.
     */
    private void save(String id, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        expander.assetPath = "Audio529577/playlist_970035_821325_529577";
        String[] types = new String[files.length];
        Arrays.fill(types, "track");
        expander.setTracks(files, files, files, types);
        Audio529577_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent("com.example.Hi1Music.Audio529577.PlaylistManager.action.SAVE", null, context,
                Audio529577_PlaylistManager.class);
        intent.putExtra("com.example.Hi1Music.PlaylistManager.extra.FILENAME", id + ".json");
        context.startService(intent);
        Host.pump();
    }

    private void play(String id, int index) {
        Intent intent = intent("PLAY");
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        intent.putExtra(EXTRA + "PLAYLIST_ID", id);
        // Using id.hashCode() as the request code gives each playlist id its own PendingIntent.
        // Otherwise the intents for "a" and "b" could resolve to the same pending record.
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, id.hashCode(),
                Audio529577_PlaylistManager.createLoadIntent(context, id + ".json"), PendingIntent.FLAG_IMMUTABLE));
        context.startService(intent);
        Host.pump();
    }

    private void send(String action) {
        context.startService(intent(action));
        Host.pump();
    }

    private Intent intent(String action) {
        return new Intent("com.example.Hi1Music.audio.action." + action, null, context, AudioService.class);
    }
}
