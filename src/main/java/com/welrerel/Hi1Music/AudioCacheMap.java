/*
 * Thread-safe table of cache entries keyed by source URI, each a CacheItem with status, download
 * flag, file path and progress. Readers get an empty item for unknown URIs, while setters create
 * an entry on demand. read and write move the whole table to and from a JSON object in an
 * AtomicFile, with one member per URI. Status changes are reported to an optional listener.
 */
package com.welrerel.Hi1Music;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries keyed by source URI, shared by the cache service and its loader,
 * saver and updater threads. It reads and writes itself as JSON in a file of the app's files.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteCallback deleteCallback;
    public StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, so lookups below guard null while setters require a
     * non-null URI.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean hasItem(String fromUri) {
        // A null URI is never present.
        return fromUri != null && items.containsKey(fromUri);
    }

    /** Never null: CacheItem.empty() when the URI has no entry. */
    public CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /** Downloaded, with a path. */
    public boolean isCached(String fromUri) {
        CacheItem item = getItem(fromUri);
        // An entry marked downloaded but with an empty or null path still counts as not cached.
        return item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    public CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // Creates the entry if missing, then notifies.
        item(fromUri).status = status;
        // Read once into a local, so a listener cleared by another thread between check and call
        // cannot cause a null call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).fileName;
    }

    public void setPath(String fromUri, String path) {
        item(fromUri).fileName = path;
    }

    /** A path in getDirectory() named after the URI's base name, prefixed with the URI's hash. */
    public String createPath(String fromUri) {
        // Characters other than letters, digits, '_', '.' and '-' become '_', so a base name "my
        // song (1).mp3" becomes "my_song__1_.mp3".
        String name = AudioCacheService.baseName(fromUri).replaceAll("[^\\w.-]", "_");
        // The hex hash prefix keeps two URIs with the same base name apart unless their hashes
        // collide; a negative hash prints as eight hex digits.
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    public String getDirectory() {
        // Lies on external storage, so it needs that storage mounted.
        return new File(Environment.getExternalStorageDirectory(), "Hi1Music/audio_cache").getPath();
    }

    /** Adds the other map's entries whose URIs this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            // On a shared URI this map's entry wins; added entries are the same CacheItem objects,
            // not copies.
            items.putIfAbsent(e.getKey(), e.getValue());
        }
    }

    /** Reads a map written by write; FileNotFoundException when the file is missing. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // AtomicFile recovers from its backup if an earlier write was interrupted.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        JSONObject json = new JSONObject(new String(file.readFully(), "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject o = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            // An unknown status name or a missing field throws, so one bad entry fails the whole
            // read.
            item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
            item.downloaded = o.getBoolean("downloaded");
            // A null path is written as an absent member by org.json's put, and the null fallback
            // here restores it as null.
            item.fileName = o.optString("fileName", null);
            item.progress = o.getInt("progress");
        }
        return map;
    }

    /** Replaces the file with this map's entries, atomically. */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject().put("status", item.status.name())
                    .put("downloaded", item.downloaded).put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        // The JSON is built before the file is opened, so a serialisation failure never starts a
        // write.
        byte[] bytes = json.toString().getBytes("UTF-8");
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(bytes);
            // finishWrite replaces the file only once all bytes are written; failWrite discards
            // the partial write and keeps the old file.
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    private CacheItem item(String fromUri) {
        CacheItem fresh = new CacheItem();
        // putIfAbsent makes racing callers share one entry; the losing fresh item is discarded.
        CacheItem old = items.putIfAbsent(fromUri, fresh);
        return (old != null) ? old : fresh;
    }

    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String path, boolean success);
    }
}
