/*
 * Exercises the main Audio529577 screen end to end against a local HTTP server on port 8765, which
 * the playlist's remote rows point at. The server starts once for the whole class, and every test
 * gets a fresh activity from Host.start and ends it through pause, stop and destroy. Tests act
 * through row clicks, control taps, options-menu items and row long-clicks, each followed by
 * Host.pump. They then read views, toasts, shared preferences and the AudioService that
 * Host.service returns. The rows relied on are 0 Low tone, 1 High tone, 2 Remote song, 3 Live
 * radio and 4 Remote Song Two, six in all.
 */
package com.welrerel.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.welrerel.stubs.StandInServer;
import java.io.IOException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static StandInServer server;
    private ActivityController<Audio529577> controller;
    private Audio529577 screen;

    @BeforeClass
    public static void serve() throws IOException {
        server = StandInServer.start(8765);
    }

    @AfterClass
    public static void unserve() {
        server.stop();
    }

    @Before
    public void open() throws Exception {
        Host.setUp();
        controller = Host.start();
        screen = controller.get();
        // A longer pump than after single actions, the same as after the refresh in
        // refreshKeepsPlayingRow, done before any test reads the rows.
        Host.pump(10000);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Job 1: the screen opens with its title, the expanded playlist's rows and reset controls. */
    @Test
    public void opensScreen() {
        assertEquals("Hi1Music", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Remote Song Two", title(4));
        assertEquals("no track", text(R.id.track_title));
        assertEquals("0:00/0:00", text(R.id.time_current) + "/" + text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    /** Job 2: tapping a row plays it; title, seek bar and times follow, pause replaces play. */
    @Test
    public void tapRowPlaysIt() {
        click(1);
        assertEquals("High tone", text(R.id.track_title));
        // The playing row's title gains a leading play sign, U+25B6, and a space.
        assertEquals("\u25B6 High tone", title(1));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in ms, so 3000 shows as a total of 0:03.
        assertEquals(3000, bar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        // 2100 ms of advanced clock must give a bar of at least 2000 and a current time of 0:02.
        Host.advance(2100);
        assertTrue(bar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
    }

    /** Job 3: play, pause and stop from the controls, stop from the options menu; a paused time blinks. */
    @Test
    public void controlsPlayPauseStop() {
        tap(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertEquals("Low tone", text(R.id.track_title));
        Host.advance(1000);
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service().getPlayerState());
        assertTrue(shown(R.id.play));
        // Kept to show that the resume below goes on from the paused point rather than from zero.
        int at = service().getCurrentPosition();
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500.
        Host.advance(500);
        assertFalse(shown(R.id.time_current));
        Host.advance(500);
        assertTrue(shown(R.id.time_current));
        tap(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertTrue(service().getCurrentPosition() >= at);
        tap(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        // Plays again so that the options-menu stop has something to stop.
        tap(R.id.play);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
    }

    /** Job 4: before anything plays previous and next move only the cursor; then they move the service. */
    @Test
    public void previousAndNext() {
        // With nothing played, next and previous move only the bold cursor: from 0 to 1, back to
        // 0, then wrapping to 5, the last of the six rows. Meanwhile the service stays stopped and
        // the title stays "no track".
        tap(R.id.next);
        assertTrue(bold(1));
        assertFalse(bold(0));
        tap(R.id.prev);
        tap(R.id.prev);
        assertTrue(bold(5));
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals("no track", text(R.id.track_title));
        click(1);
        // Once High tone plays, next and previous go through the service: first to row 2, Remote
        // song, then back to row 1, whose title carries the play sign again.
        tap(R.id.next);
        assertEquals("Remote song", service().getNowPlayingText());
        tap(R.id.prev);
        assertEquals("High tone", service().getNowPlayingText());
        assertEquals("\u25B6 High tone", title(1));
    }

    /** Job 5: shuffle on and off from its button and the options submenu, kept, with its indicator colour. */
    @Test
    public void shuffleMode() {
        ImageView indicator = screen.findViewById(R.id.indicator_shuffle);
        // The filter before any tap, kept to show that turning shuffle off restores it.
        Object inactive = indicator.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is stored under PLAYLIST_MODE as the enum's name.
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // While shuffle is on, the indicator takes the same colour filter as the play button.
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), indicator.getColorFilter());
        assertNotEquals(inactive, indicator.getColorFilter());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
        assertEquals(inactive, indicator.getColorFilter());
        // Sets shuffle through the options submenu; checked() then finds its item ticked.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertTrue(checked(R.id.shuffle_mode_on));
    }

    /** Job 6: repeat off, one, all from its button and the options submenu, kept, with the repeat-one icon. */
    @Test
    public void repeatMode() {
        ImageView indicator = screen.findViewById(R.id.indicator_repeat);
        // Each tap steps the mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. ONE_TRACK
        // shows the repeat-one icon, and OFF shows the plain repeat icon.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", mode("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", mode("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", mode("REPEAT_MODE"));
        assertTrue(checked(R.id.repeat_mode_single));
    }

    /** Job 7: dragging the seek bar moves the playing position. */
    @Test
    public void seekByDragging() {
        tap(R.id.play);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with 2000 ms as the new progress and fromUser true, as
        // a drag would report.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        Host.pump();
        assertTrue(service().getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    /** Job 8: share what plays from the options menu and a row from its context menu. */
    @Test
    public void share() {
        // Row 3 plays, so the options-menu share names Live radio. The context-menu share below
        // names its own row 2, even though row 3 still plays.
        click(3);
        menu(R.id.share);
        assertEquals("Listening to Live radio http://localhost:8765/live", shared());
        choose(2, "Share");
        assertEquals("Listening to Remote song http://localhost:8765/files/remote_song.wav", shared());
    }

    /** Job 14: play, pause, stop and restart a row from its context menu. */
    @Test
    public void rowContextMenuPlayback() {
        choose(2, "Play");
        assertEquals("Remote song", service().getNowPlayingText());
        Host.advance(1500);
        // After 1500 ms of play, Restart brings the position back under 500 ms and the shown time
        // back to 0:00.
        choose(2, "Restart");
        assertTrue(service().getCurrentPosition() < 500);
        assertEquals("0:00", text(R.id.time_current));
        choose(2, "Pause");
        assertEquals(AudioService.PlayerState.Paused, service().getPlayerState());
        choose(2, "Play");
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        choose(2, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
    }

    /** Job 15: go to current track shows its toast. */
    @Test
    public void gotoCurrentTrack() {
        menu(R.id.goto_current_track);
        // Nothing has played in this test, so there is no current track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** Jobs 4 and 9: a refresh while a row plays keeps that row current, so next goes on from it. */
    @Test
    public void refreshKeepsPlayingRow() {
        // Live radio is playing when the refresh reloads the list. The play sign stays on row 3,
        // and next goes on from it to row 4, Remote Song Two.
        click(3);
        menu(R.id.refresh);
        Host.pump(10000);
        assertEquals("\u25B6 Live radio", title(3));
        tap(R.id.next);
        assertEquals("Remote Song Two", service().getNowPlayingText());
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int i) {
        return Host.row(screen, i);
    }

    private void click(int i) {
        row(i).performClick();
        Host.pump();
    }

    private String title(int i) {
        return ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
    }

    private boolean bold(int i) {
        Typeface face = ((TextView) row(i).findViewById(R.id.row_title)).getTypeface();
        // A null typeface, the default, counts as not bold.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        Host.pump();
    }

    private void menu(int id) {
        // Calls the handler with a bare RoboMenuItem that carries only the id, instead of going
        // through the toolbar's menu.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        Host.pump();
    }

    private boolean checked(int id) {
        // onPrepareOptionsMenu runs first so that the items' checked state follows the current
        // modes before one is read.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private String mode(String key) {
        // Reads the preferences file of exactly this name in private mode 0; a missing key gives
        // null.
        return screen.getSharedPreferences("com.example.Hi1Music.AudioActivity", 0).getString(key, null);
    }

    private String shared() {
        // Takes the next started activity off the queue, so each call checks a new share. That
        // activity must be an ACTION_SEND, and its text is returned.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void choose(int i, String item) {
        // A long click opens the row's context menu as an AlertDialog. The item is found by its
        // label and clicked by position; a label that is not offered fails the test.
        row(i).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int k = 0; k < items.getCount(); k++) {
            if (item.equals(items.getItem(k).toString())) {
                shadowOf(dialog).clickOnItem(k);
                Host.pump();
                return;
            }
        }
        fail(item + " not offered");
    }
}
