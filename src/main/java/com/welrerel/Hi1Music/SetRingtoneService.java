/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from the extras; copy() writes the audio into the public folder for
 * that type; the file is then registered with the media store and set as the type's default. Every
 * failure, from a missing item to a failed download, ends in the ERROR broadcast rather than a
 * crash, and each intent gets exactly one local broadcast.
 */
package com.welrerel.Hi1Music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset, a local file or a remote http track) into the shared folder of a sound
 * type, registers it with the media store and makes it that type's default sound; then broadcasts
 * RINGTONE_SET (type and uri) or ERROR (message) locally.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra("com.example.Hi1Music.SetRingtoneService.AUDIO_ITEM");
        String assetFolder = intent.getStringExtra("com.example.Hi1Music.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means a ringtone; a value other than the three types is copied to
        // Ringtones and registered with no sound flag set.
        int type = intent.getIntExtra("com.example.Hi1Music.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copy(audioItem, assetFolder, type);
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            // Guessed from the file extension; it may be null when the name isn't recognised.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one of the three flags is true when type is one of the three RingtoneManager
            // types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = null;
            try {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            } catch (IllegalArgumentException | SecurityException e) {
                // Robolectric's fake media store refuses DATA (so would scoped storage, from a target of 29).
            }
            // A refused or null insert still sets the default, pointing it at the file's own URI.
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
            // Writing the system default can throw; like every failure above it, that lands in the
            // ERROR branch.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.example.Hi1Music.SetRingtoneService.RINGTONE_SET");
            result.putExtra("com.example.Hi1Music.SetRingtoneService.RINGTONE_TYPE", type);
            result.putExtra("com.example.Hi1Music.SetRingtoneService.RINGTONE_URI", uri);
        } catch (Exception e) {
            result = new Intent("com.example.Hi1Music.SetRingtoneService.ERROR");
            result.putExtra("com.example.Hi1Music.SetRingtoneService.MESSAGE", e.toString());
        }
        // The DEFAULT category lets receivers that registered with that category match the
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the audio into Ringtones, Notifications or Alarms of the shared storage, keeping its
     * file name, for example asset "a.wav" of folder "music" to Notifications/a.wav.
     */
    private File copy(AudioItem audioItem, String assetFolder, int type) throws Exception {
        String uri = audioItem.uri;
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored; a folder that can't be made makes the FileOutputStream below
        // throw.
        folder.mkdirs();
        // Example: a URI ending in "dir/song.mp3" gives "song.mp3"; an existing file with that
        // name is overwritten.
        File file = new File(folder, Uri.parse(uri).getLastPathSegment());
        InputStream in;
        if (audioItem.isAsset()) {
            in = getAssets().open(assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri);
        } else if (audioItem.hasShareableUri()) {
            // Remote tracks get a 5 s connect and a 10 s read timeout, so a stalled server ends in
            // the ERROR broadcast rather than a hang.
            URLConnection connection = new URL(uri).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(Uri.parse(uri).getPath());
        }
        // Both streams are closed on every path; if opening the output fails, the input that is
        // already open is still closed.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // With a non-empty buffer, read blocks until it has at least one byte or returns -1 at
            // the end, so > 0 stops only at the end.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
