/*
 * Foreground IntentService that saves AudioCacheService's in-memory map for a file name to that
 * file on its worker thread. Every start first posts the foreground notification, then queues the
 * request. The outcome goes out as a local broadcast echoing the request's extras.
 */
package com.welrerel.Hi1Music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService.getCache(FILENAME) to the file FILENAME in the app's files and
 * broadcasts SAVED or ERROR echoing FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService needs a startForeground; the channel is AudioCacheService's.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        // The request is queued for the worker only after the service is in the foreground.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
        String action = "com.example.Hi1Music.AudioCacheSaver.broadcast.SAVED";
        try {
            // Any failure, whatever its type, turns into the ERROR broadcast.
            AudioCacheService.getCache(filename).write(this, filename);
        } catch (Exception e) {
            action = "com.example.Hi1Music.AudioCacheSaver.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
