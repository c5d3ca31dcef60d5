/*
 * Background loader for one audio cache file. It reads the named file into a fresh map on the
 * IntentService worker thread, registers it with AudioCacheService only if reading succeeded, then
 * reports the outcome by local broadcast. The request's extras are copied into the reply so
 * receivers can match it to the request.
 */
package com.welrerel.Hi1Music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the audio cache file FILENAME from the app's files, registers what it read with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
        String action = "com.example.Hi1Music.AudioCacheLoader.broadcast.LOADED";
        try {
            // Replaces the map registered for the name; on LOADED the service adopts this one and
            // merges into it the entries it gathered meanwhile.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            // Caught before the general case, since FileNotFoundException is also an IOException;
            // a missing file is reported apart from other failures.
            action = "com.example.Hi1Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            action = "com.example.Hi1Music.AudioCacheLoader.broadcast.ERROR";
        }
        // All request extras are copied into the reply. The added category means a receiver's
        // filter must list CATEGORY_DEFAULT to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
