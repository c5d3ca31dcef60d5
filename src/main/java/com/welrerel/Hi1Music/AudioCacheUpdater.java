/*
 * Foreground IntentService that records a finished download in a cache file. It prefers the map
 * AudioCacheService has registered for that file, so the change is seen in memory as well.
 * Otherwise it reads the file, or starts an empty map if there is none. It sets the entry's path,
 * download flag and status, writes the whole map back, and reports by local broadcast.
 */
package com.welrerel.Hi1Music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's content) and saves that file, then broadcasts SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification id 2 differs from AudioCacheSaver's 1, so the two foreground notifications
        // are kept apart.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.Hi1Music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped without a broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.example.Hi1Music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.Hi1Music.extra.KEY");
        String action = "com.example.Hi1Music.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first recorded download creates
                    // the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.example.Hi1Music.extra.PATH"));
            map.setDownloaded(key, true);
            // Status is set last because setStatus notifies the listener, which then sees the path
            // and flag already in place.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Writes every entry of the map, not only this key.
            map.write(this, filename);
        } catch (Exception e) {
            action = "com.example.Hi1Music.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
