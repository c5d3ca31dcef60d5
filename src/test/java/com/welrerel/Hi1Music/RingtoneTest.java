/*
 * Drives the ringtone, notification-sound and alarm actions of Audio529577 through
 * onContextItemSelected, then checks the default sound that RingtoneManager reports. The menu
 * item's group picks the action (1 ringtone, 2 notification sound, 3 alarm sound) and its item id
 * picks the playlist row: row 0 gives tone_low.wav, row 1 gives tone_high.wav, and row 3 is a live
 * stream. setUp grants storage writing before the activity starts, and only
 * asksPermissionsThenSets takes it away again.
 */
package com.welrerel.Hi1Music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private Audio529577 a;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE);
        a = Host.<Audio529577>start().get();
        Host.pump();
    }

    /**
     * Wraps the group and row in a RoboMenu item, because onContextItemSelected takes a MenuItem;
     * no test asserts the title "x".
     */
    private void choose(int group, int row) {
        a.onContextItemSelected(new RoboMenu(a).add(group, row, 0, "x"));
    }

    /**
     * Accepts the newest support AlertDialog, which is the explanation shown before the settings
     * page or the permission request. It then pumps, so that the request exists before the test
     * looks for it.
     */
    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this uid and package: MODE_ERRORED leads to the settings
     * page, and MODE_ALLOWED lets the sound be set.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static File copy(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** Job 12: Notification sound on an asset row copies the file and makes it the default. */
    @Test
    public void setsNotificationSound() {
        choose(2, 0);
        Host.pump();
        File copy = copy(Environment.DIRECTORY_NOTIFICATIONS, "tone_low.wav");
        // A canonical WAV header is 44 bytes, so a longer copy also holds audio data.
        assertTrue(copy.length() > 44);
        assertEquals(Uri.fromFile(copy), sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Job 12: the refusals: a live stream, storage not mounted, a ringtone without a phone radio. */
    @Test
    public void refusesWhatCannotBeSet() {
        // Each cause is set just before the request it should block: the phone type is cleared
        // before the ringtone, and storage is unmounted only after it, so every toast matches one
        // cause. None of the three refused requests starts a service.
        choose(2, 3);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** Job 12: the write-settings page and the storage permission request, each then setting the sound. */
    @Test
    public void asksPermissionsThenSets() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(3, 0);
        ok();
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The mode is switched to allowed before the result is delivered, as a user enabling it on
        // that page would, so the alarm sound is set on return.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_OK, null);
        Host.pump();
        assertEquals(Uri.fromFile(copy(Environment.DIRECTORY_ALARMS, "tone_low.wav")),
                sound(RingtoneManager.TYPE_ALARM));

        // WRITE_SETTINGS stays allowed from the first half, so this half meets only the storage
        // permission; the rationale flag brings up the dialog that ok() accepts before the request
        // is made.
        shadowOf(app).denyPermissions(WRITE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        choose(1, 1);
        ok();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(WRITE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.pump();
        assertEquals(Uri.fromFile(copy(Environment.DIRECTORY_RINGTONES, "tone_high.wav")),
                sound(RingtoneManager.TYPE_RINGTONE));
    }
}
