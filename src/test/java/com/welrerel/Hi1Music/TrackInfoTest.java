/*
 * Tests the track-info action of Audio529577 (context-menu group 6, with the row as item id) on
 * asset row 0 and on live row 3, and also tests ListenerStats.parse on its own. Row 3's SHOUTcast
 * figures come from the local server on port 8765. Asking first shows a ProgressDialog while
 * trackInfoTask runs, and then an info dialog whose title, SHOUTcast and description texts the
 * tests compare.
 */
package com.welrerel.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.welrerel.stubs.StandInServer;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static StandInServer server;
    private ActivityController<Audio529577> c;
    private Audio529577 a;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        c = Host.start();
        a = c.get();
        Host.pump();
    }

    private Dialog ask(int row) {
        a.onContextItemSelected(new RoboMenu(a).add(6, row, 0, "x"));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // A hidden text counts as empty, so texts() compares only what is visible, joined with |
        // in the order title, SHOUTcast, description.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    private static String texts(Dialog d) {
        return text(d, R.id.title_text) + "|" + text(d, R.id.shoutcast_text) + "|" + text(d, R.id.description_text);
    }

    /** Job 11: a live stream shows the SHOUTcast figures its server gives. */
    @Test
    public void liveStreamShowsListenerStats() throws Exception {
        // Opening /live and reading its 44-byte WAV header makes the server count one listener
        // before the info is asked for. The stream stays open through the whole try, so the page
        // reports 1 current, 1 peak and 1 unique listener.
        try (InputStream listener = new URL("http://localhost:8765/live").openStream()) {
            listener.read(new byte[44]);
            assertTrue(ask(3) instanceof ProgressDialog);
            assertNotNull(a.trackInfoTask);
            Host.pump();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            // The SHOUTcast lines are joined with the platform line separator, as this expected
            // value requires.
            String nl = System.getProperty("line.separator");
            assertEquals("Live radio" + nl + nl + "Stand-in Radio - Test Tone|Stream online" + nl
                    + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl + "Max listeners: 32" + nl
                    + "Bitrate: 128 kbps|The stand-in live stream", texts(d));
        }
    }

    /** Job 11: with the server down the item's own info shows, and the failure is not asked again. */
    @Test
    public void failingStreamIsRemembered() throws Exception {
        // With the server stopped the fetch fails, so the dialog falls back to the item's own
        // title and description, with an empty SHOUTcast part.
        server.stop();
        try {
            assertTrue(ask(3) instanceof ProgressDialog);
            Host.pump();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Live radio||The stand-in live stream", texts(d));
            assertEquals("http://localhost:8765/live", a.lastBadHtml);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } finally {
            // Restarts the server even when an assertion fails, so later tests and stopServer find
            // one running.
            server = StandInServer.start(8765);
        }
        // The URL is now held in lastBadHtml, so no task starts although the server is back, and
        // the same fallback shows.
        ask(3);
        assertNull(a.trackInfoTask);
        Host.pump();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Live radio||The stand-in live stream", texts(d));
    }

    /** Job 11: an asset track shows its title and description; both dialogs survive recreation. */
    @Test
    public void assetInfoSurvivesRecreation() {
        ask(0);
        // After each recreate, the dialog is shown again through showDialog with a private id read
        // by reflection. The first time it is the progress dialog, whose task then delivers the
        // info. The second time it is the info dialog, which must be a new instance with the same
        // text.
        c.recreate(); // the playlist loads again in the background
        a = c.get();
        a.showDialog(ReflectionHelpers.<Integer>getStaticField(Audio529577.class, "ID_DIALOG_GETTING_TRACK_INFO"));
        Host.pump();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Low tone||A low test tone", texts(d));
        c.recreate();
        a = c.get();
        Host.pump();
        assertTrue(a.showingTrackInfo);
        a.showDialog(ReflectionHelpers.<Integer>getStaticField(Audio529577.class, "ID_DIALOG_TRACK_INFO"));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != d && again.isShowing());
        assertEquals("Low tone||A low test tone", texts(again));
    }

    /** Job 11: cancelling the progress dialog cancels the task; no info dialog follows. */
    @Test
    public void cancelStopsTheTask() {
        CountDownLatch gate = new CountDownLatch(1);
        // A task waiting on the latch occupies AsyncTask's serial executor, so the info task
        // queued behind it cannot run before the progress dialog is cancelled.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        Dialog progress = ask(0);
        LoadTask<?> task = a.trackInfoTask;
        progress.cancel();
        Host.pump(100);
        // The gate opens only after the cancel, so the queued task finds itself cancelled. It must
        // leave trackInfoTask null and show no new dialog.
        gate.countDown();
        Host.pump();
        assertTrue(task.isCancelled());
        assertNull(a.trackInfoTask);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing() || a.showingTrackInfo);
    }

    /** ListenerStats.parse: SHOUTcast v1 bodies, a title with commas or none, malformed pages rejected. */
    @Test
    public void parsesShoutcastPage() {
        // The fields are current, status, peak, max, unique, bitrate and title. The title keeps
        // its comma, so only the first six commas split the body.
        ListenerStats s = ListenerStats.parse("<HTML><BODY>3,1,5,32,2,96,Song, Part 2 - Band</BODY></HTML>");
        assertEquals("3 1 5 32 2 96 Song, Part 2 - Band", s.currentListeners + " " + s.status + " "
                + s.peakListeners + " " + s.maxListeners + " " + s.uniqueListeners + " " + s.bitrate + " "
                + s.getStreamTitle());
        // With no seventh field, the title is empty.
        assertEquals("", ListenerStats.parse("<html><body>0,0,0,32,0,64</body></html>").getStreamTitle());
        // These are rejected: a body with no html wrapper, one with too few fields, and one with a
        // non-number listener count.
        for (String bad : new String[]{"3,1,5,32,2,96,x", "<html><body>3,1,5</body></html>",
                "<html><body>a,1,5,32,2,96,x</body></html>"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> ListenerStats.parse(bad));
        }
    }
}
