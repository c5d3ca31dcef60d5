/*
 * Keeps the in-memory map of audio items for the open cache file and drives downloads, deletions,
 * loads and saves by starting other services, then reacts to their local broadcasts through four
 * inner receivers. A static registry keyed by cache filename lets those services reach the same
 * map object that a save or load works on. currentFilename, loadingFilename and savingFilename
 * track which file is open, loading or saving, and a non-empty queuedFilename is loaded when a
 * save ends. pendingDownloads and activeDownloads keep the service in the foreground until the
 * last running download ends. Status changes stamp lastChangeTime and completed saves stamp
 * lastSaveTime, and their comparison decides whether a save is needed.
 */
package com.welrerel.Hi1Music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started and a bound service: onStartCommand turns action strings into save, load,
 * download and delete calls, and onBind hands out a binder built around this instance.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	
	/**
	 * Shared by every instance in the process and stays null until the first registerCache call,
	 * so getCache answers null before then. A ConcurrentHashMap rejects null keys and values,
	 * which is why registerCache and getCache screen out null and empty names first.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set when a SAVED broadcast for savingFilename arrives, not when the save starts; hasChanged
	 * compares it with lastChangeTime.
	 */
	private long lastSaveTime;
	/**
	 * Name of the file a save is running for, or empty. startSaver refuses a second save of the
	 * same name until the saver receiver clears this field.
	 */
	private String savingFilename;
	/**
	 * Stamped on every item status change and after a load, so a later save is not skipped by
	 * hasChanged.
	 */
	private long lastChangeTime;
	private StatusListener statusListener;
	/**
	 * Name of the file a load is running for, or empty. load ignores a repeat request for this
	 * name, and the loader receiver only acts on results that match it.
	 */
	private String loadingFilename;
	/**
	 * Set in onCreate, so every broadcast method needs onCreate to have run. Local broadcasts
	 * reach only receivers registered in this process.
	 */
	LocalBroadcastManager broadcaster;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	/**
	 * URIs whose download has started and not yet ended. The set is dropped to null once it is
	 * empty, so isPending checks for null before anything else.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Count of started downloads that hold the foreground notification. download adds one for each
	 * start, and finishDownload takes one away and never lets it fall below zero.
	 */
	private int activeDownloads;
	/**
	 * Filename under which the current map is registered, or empty when no file is open. download
	 * tags its intents with it so that receivers can tell which file a result belongs to.
	 */
	String currentFilename = "";
	private String queuedFilename = "";
	/**
	 * Turns delete results reported by the map into DELETED or ERROR broadcasts. It is attached to
	 * every map that becomes current and detached again in closeCache and onDestroy.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

		@Override
		public final void onDeleteResult(String fromUri, String path, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Map used before any file is opened; onCreate replaces it if it is null or
	 * AudioCacheMap.EMPTY.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);
	
	/**
	 * Stamps lastChangeTime before sending the status broadcast, so any item change makes
	 * hasChanged true until the next completed save.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {

		@Override
		public final void onStatusChanged(String item, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.example.Hi1Music.extra.STATUS", status.name());
			broadcast.putExtra("com.example.Hi1Music.extra.FILE", item);
			broadcaster.sendBroadcast(broadcast);
			if (statusListener != null)
				statusListener.onStatusChanged(item, status);
		}
	};
	/**
	 * Hands a finished download that belongs to a cache file other than the open one to
	 * AudioCacheUpdater. A null or empty filename, URI or path drops the update silently. The
	 * original broadcast's extras are copied first, and the three explicit extras then overwrite
	 * any keys with the same names.
	 */
	private void sendSetDownloaded(String audioCacheFilename, String fromUri,
			String path, Intent orig) {
		if (audioCacheFilename == null) return;
		if (audioCacheFilename.isEmpty()) return;
		if (fromUri == null) return;
		if (fromUri.isEmpty()) return;
		if (path == null) return;
		if (path.isEmpty()) return;
		Intent setDownloaded = new Intent(
				"com.example.Hi1Music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				getApplicationContext(), AudioCacheUpdater.class);
		if (orig != null) {
			Bundle origData = orig.getExtras();
			setDownloaded.putExtras(origData);
		}
		setDownloaded.putExtra("com.example.Hi1Music.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
		setDownloaded.putExtra("com.example.Hi1Music.extra.KEY", fromUri);
		setDownloaded.putExtra("com.example.Hi1Music.extra.PATH", path);
		ContextCompat.startForegroundService(this,
				setDownloaded);
	}
	
	/**
	 * Passing a null map removes the entry for that name, and a null or empty name is ignored.
	 * Registering a second map under the same name replaces the first one.
	 */
	public static void registerCache(String audioCacheFilename,
			AudioCacheMap cache) {
		if (audioCacheFilename == null)
			return;
		if (audioCacheFilename.length() <= 0)
			return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (cache == null) {
			cacheMaps.remove(audioCacheFilename);
			return;
		}
		cacheMaps.put(audioCacheFilename, cache);
	}
	
	/**
	 * The name must not be null, because length() is called on it. Reads the flag that
	 * markNotFound writes, so for "a.cache" it reads key "notfound_a.cache" in the private
	 * "AudioCacheService" preferences. It answers false for an empty name or a missing key.
	 */
	static boolean isNotFound(Context context, String audioCacheFilename) {
		final int filenameLength = audioCacheFilename.length();
		if (filenameLength <= 0)
			return false;
		
		final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) return false;
		return sp.getBoolean("notfound_" + audioCacheFilename, false);
	}

	/**
	 * Saves the current map only when something changed after the last completed save. startSaver
	 * still skips an empty currentFilename or a save of that same name that is already running.
	 */
	private void saveCurrent() {
		if (hasChanged()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * The saver receives only the filename, so the map is registered under that name first for the
	 * saver to find through getCache. savingFilename is set before the service starts, which
	 * blocks duplicate saves until a SAVED, CANCELLED or ERROR broadcast for the name clears it.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null) return;
		if (filename.length() <= 0) return;
		if (cache == null) return;
		if (filename.equals(savingFilename)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// the filename is used as key to
		// the global map of audio caches
		AudioCacheService.registerCache(filename, cache);
		intent.putExtra("com.example.Hi1Music.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}
	
	public static AudioCacheMap getCache(String audioCacheFilename) {
		if (audioCacheFilename == null)
			return null;
		if (audioCacheFilename.length() <= 0)
			return null;
		if (cacheMaps == null)
			return null;
		return cacheMaps.get(audioCacheFilename);
	}

	/**
	 * Writes a flag under the same key that isNotFound reads; apply() commits it in the background
	 * without blocking the caller.
	 */
	private static void markNotFound(Context context, String audioCacheFilename) {
		if (audioCacheFilename == null)
			return;
		if (audioCacheFilename.length() <= 0)
			return;
		
		final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) return;
		final SharedPreferences.Editor editor = sp.edit();
		if (editor == null) return;
		
		editor.putBoolean("notfound_" + audioCacheFilename, true);
		editor.apply();
	}
	
	/**
	 * For example, a change at 1000 ms and a completed save at 900 ms give true, and once a later
	 * save completes at 1200 ms it gives false until the next change.
	 */
	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Runs when the loader reports a merge-and-delete load. The map registered under the loaded
	 * name takes over both listeners, merges from the current map, and then becomes the current
	 * map under currentFilename. The loaded file is then deleted, flagged not-found, and removed
	 * from the registry. It returns false and changes nothing if the name is empty, equals
	 * currentFilename, or has no registered map.
	 */
	private boolean mergeCache(String audioCacheFilename) {
		if (audioCacheFilename == null)
			return false;

		if (audioCacheFilename.length() <= 0)
			return false;
		if (audioCacheFilename.equals(currentFilename))
			return false;

		AudioCacheMap cache = getCache(audioCacheFilename);
		if (cache == null)
			return false;

		if (cache != null) {
			cache.deleteCallback = deleteCallback;
			cache.statusListener = cacheStatusListener;
			
			if (cache != this.cache && this.cache != null) {
				cache.mergeFrom(this.cache);
			}
			
			// currentFilename is left as it is, so the merged data is registered, and later saved,
			// under the open file's name. An empty currentFilename makes registerCache ignore the
			// call.
			this.cache = cache;
			registerCache(currentFilename, this.cache);
		}

		File cacheFile = getFileStreamPath(audioCacheFilename);
		String cacheFilePath = cacheFile.getAbsolutePath();
		if (cacheFile.exists()) {
			// The delete runs in the background and its result is ignored, because the file is
			// flagged not-found and unregistered right after anyway.
			new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

				@Override
				public final void onResult(boolean success) {
					// the result is ignored
				}
			}).execute(cacheFilePath);
		}

		markNotFound(this, audioCacheFilename);
		if (audioCacheFilename != null) {
			if (audioCacheFilename.length() > 0) {
				if (cacheMaps != null) {
					cacheMaps.remove(audioCacheFilename);
				}
			}
		}

		return true;
	}
	
	/**
	 * Built once and reused, so each progress update changes the same builder. Its channel id
	 * "audio_cache" matches the channel that onCreate creates on API 26 and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
					.setContentTitle(
							getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Removing a URI that is not in the set changes nothing, and the last removal sets the field
	 * back to null.
	 */
	private void removePendingDownload(String fromUri) {
		if (pendingDownloads == null) return;
		pendingDownloads.remove(fromUri);
		if (pendingDownloads.isEmpty()) {
			pendingDownloads = null;
		}
	}
	
	/**
	 * Every ended download must call this exactly once. For example, with two downloads running,
	 * the first call drops the count from 2 to 1 and does nothing more, while the second drops it
	 * to 0, saves a changed map and leaves the foreground, which removes the notification.
	 */
	private void finishDownload() {
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrent();
			stopForeground(true);
		}
	}
	
	/**
	 * Checks '/' first and falls back to '\\' only if there is none. "/sdcard/Music/a.mp3" gives
	 * "a.mp3", "x\\b.ogg" gives "b.ogg", and "a/b\\c.mp3" gives "b\\c.mp3". A path with no
	 * separator comes back unchanged, and null gives "".
	 */
	static String baseName(String path) {
		if (path == null) return "";
		int end = path.lastIndexOf('/');
		if (end < 0) {
			end = path.lastIndexOf('\\');
		}
		if (end >= 0) {
			end = end + 1;
			path = path.substring(end);
		}
		return path;
	}
	
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * An ERROR broadcast with an empty FILE extra and no message. Loader and saver failures use
	 * it, as do download errors that carry no text.
	 */
	final void broadcastEmptyError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.Hi1Music.extra.FILE", "");
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Saves the current map under any name it is given and registers the map under that name, even
	 * when the name is not currentFilename.
	 */
	final void save(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Leaves the current file. Its map stays registered, so a save already started still finds it
	 * through getCache, but it no longer reports to this service.
	 */
	final void closeCache(String audioCacheFilename) {
		// this.cache is kept, so getItem, isCached and download still answer from the closed map.
		// Downloads started after this are tagged with an empty cache filename.
		if (cache == null || !currentFilename.equals(audioCacheFilename)) return;
		cache.statusListener = null;
		cache.deleteCallback = null;
		currentFilename = "";
	}

	/**
	 * Both setters do nothing when no map is present, which is the case after onDestroy.
	 */
	public final void setItemProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}
	public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	final void broadcastDownloaded(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.Hi1Music.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.example.Hi1Music.extra.TO_PATH", path);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * With no map registered under the name, a fresh empty map is registered and a load is
	 * started; the loader's LOADED broadcast later calls this method again, and that time the
	 * registered map is found. With keep set, a found map that differs from the current one merges
	 * from it first. Without keep, the previous map is simply replaced.
	 */
	final void setCurrent(String audioCacheFilename, boolean keep) {
		AudioCacheMap cache = getCache(audioCacheFilename);
		if (cache == null) {
			this.cache = new AudioCacheMap(deleteCallback);
			this.cache.statusListener = cacheStatusListener;
			registerCache(audioCacheFilename, this.cache);
			load(audioCacheFilename);
		} else {
			cache.deleteCallback = deleteCallback;
			cache.statusListener = cacheStatusListener;
			if (keep) {
				if (this.cache != null) {
					if (cache != this.cache) {
						cache.mergeFrom(this.cache);
					}
				}
			}
			this.cache = cache;
		}
		currentFilename = audioCacheFilename;
	}

	/**
	 * The order of checks matters. A pending URI returns true before the null checks, and an
	 * existing cached file with overwrite off returns true and sends ALREADY_IN_CACHE without
	 * downloading. With no network it returns false and leaves the status unchanged. Otherwise the
	 * item is marked QUEUED, given a path, and handed to FileDownloader.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent) {
		if (isPending(fromUri)) return true;
		if (cache == null)
			return false;
		if (fromUri == null)
			return false;
		if (fromUri.length() <= 0)
			return false;
		if (!overwrite) {
			if (cache.isCached(fromUri)) {
				String toPath = cache.getPath(fromUri);
				File file = new File(toPath);
				if (file.exists()) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.Hi1Music.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.example.Hi1Music.extra.TO_PATH", toPath);
					broadcaster.sendBroadcast(broadcast);
					return true;
				}
			}
		}
		if (!NetworkChecker.isAvailable()) {
			return false;
		}
		cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
		// Creates the cache directory, and any missing parents, before the downloader writes into
		// it.
		File f = new File(cache.getDirectory());
		f.mkdirs();
		String toPath = cache.createPath(fromUri);
		cache.setPath(fromUri, toPath);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.example.Hi1Music.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.example.Hi1Music.extra.TO_PATH",
				cache.getPath(fromUri));
		downloadIntent.putExtra("com.example.Hi1Music.extra.ACCEPT_HEADER",
				"audio/*");
		downloadIntent.putExtra("com.example.Hi1Music.extra.AUTOPLAY", autoplay);
		// lets the download broadcasts be matched to the cache they belong to
		downloadIntent.putExtra(
				"com.example.Hi1Music.extra.AUDIO_CACHE_FILENAME",
				currentFilename);
		downloadIntent.putExtra("com.example.Hi1Music.extra.TIMESTAMP",
				System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent
					.putExtra("com.example.Hi1Music.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		downloadIntent.putExtra("com.example.Hi1Music.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		downloadIntent.putStringArrayListExtra(
				"com.example.Hi1Music.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptable);
		// The count rises before startForeground. Each start here is later balanced by one
		// finishDownload call from a DOWNLOADED, CANCELLED or ERROR broadcast or from the updater.
		final Notification notification = getNotificationBuilder()
				.setContentText("").build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		startService(downloadIntent);
		// From here on, isPending returns true for this URI, so a repeat call returns early until
		// the download ends.
		addPendingDownload(fromUri);
		return true;
	}

	/**
	 * A second request for the name already loading is dropped. Starting a load also clears
	 * queuedFilename when it names the same file, so that file is not loaded twice.
	 */
	final void load(String audioCacheFilename) {
		if (audioCacheFilename == null) return;
		if (audioCacheFilename.length() <= 0) return;
		if (audioCacheFilename.equals(loadingFilename)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.Hi1Music.extra.FILENAME", audioCacheFilename);
		loadingFilename = audioCacheFilename;
		startService(intent);
		if (audioCacheFilename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.Hi1Music.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.example.Hi1Music.extra.TO_PATH", path);
		broadcaster.sendBroadcast(broadcast);
	}
	public final void setItemDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	final void broadcastError(String url, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.Hi1Music.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.example.Hi1Music.extra.FILE", url);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * A null URI and an empty pending set both give false.
	 */
	final boolean isPending(String url) {
		if (pendingDownloads == null)
			return false;
		if (url == null)
			return false;
		return pendingDownloads.contains(url);
	}

	public final boolean downloadItem(String fromUri) {
		return download(fromUri, false, false, null);
	}
	/**
	 * True means the request was accepted, not that the file is gone. An uncached URI gives false.
	 * A missing or empty path gives true with no change. A file already absent resets the item to
	 * not downloaded and READY without a broadcast. Otherwise the delete runs in the background.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (cache == null) return false;
		if (fromUri == null) return false;
		if (fromUri.length() <= 0) return false;
		if (!cache.isCached(fromUri)) return false;
		final String path = cache.getPath(fromUri);
		if (path == null) return true;
		if (path.length() <= 0) return true;
		File f = new File(path);
		if (!f.exists()) {
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
			return true;
		}
		FileDeleteTask deleteTask = new FileDeleteTask(
				new FileDeleteTask.DeleteResultListener() {

					@Override
					public final void onResult(boolean success) {
						if (success) {
							cache.setDownloaded(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
							broadcastDeleted(fromUri, path);
							return;
						}
						broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
					}
				});
		deleteTask.execute(path);
		return true;
	}
	/**
	 * Falls back to CacheItem.empty() instead of null when no map is present; hasItem, isCached
	 * and getItemPath likewise fall back to false and "".
	 */
	public final CacheItem getItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri) {
		if (cache != null) {
			return cache.hasItem(fromUri);
		}
		return false;
	}

	public final boolean isCached(String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}

	public final String getItemPath(String fromUri) {
		if (cache != null) {
			return cache.getPath(fromUri);
		}
		return "";
	}

	final void broadcastLoaded(String audioCacheFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.Hi1Music.extra.FILENAME", audioCacheFilename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String audioCacheFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.Hi1Music.extra.FILENAME", audioCacheFilename);
		broadcaster.sendBroadcast(broadcast);
	}

    /**
     * Handles the loader's four outcomes. Merge-and-delete loads go through mergeCache; a normal
     * load is applied only if it is for currentFilename. CANCELLED, FILE_NOT_FOUND and ERROR for
     * normal loads are acted on only when they match loadingFilename, which they then clear.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.example.Hi1Music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	final String audioCacheFilename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
	        	if (audioCacheFilename == null) return;
	        	if (audioCacheFilename.length() <= 0) return;
	        	boolean mergeAndDelete = intent.getBooleanExtra(
	        			"com.example.Hi1Music.extra.MERGE_AND_DELETE",
	        			false);
	        	if (mergeAndDelete) {
		        	if (mergeCache(audioCacheFilename)) {
			        	// The merged map now differs from the saved file, so this stamp makes the
			        	// next saveCurrent write it.
			        	lastChangeTime = System.currentTimeMillis();
		        		broadcastLoaded(audioCacheFilename);
		        	}
	        		return;
	        	}
	        	if (!audioCacheFilename.equals(currentFilename)) {
	        		// The load has ended all the same, so a later load of this name runs again.
	        		if (audioCacheFilename.equals(loadingFilename)) loadingFilename = "";
	        		return;
	        	}
	        	// Picks up the map the loader registered under this name and merges the previous
	        	// map into it when the two differ.
	        	setCurrent(audioCacheFilename, true);
	        	if (audioCacheFilename.equals(queuedFilename)) {
	        		queuedFilename = "";
	        	}
	        	lastChangeTime = System.currentTimeMillis();
	        	broadcastLoaded(audioCacheFilename);
	        	loadingFilename = "";
	        	return;
        	}
        	if ("com.example.Hi1Music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	final String audioCacheFilename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
	        	if (audioCacheFilename == null) return;
	        	if (!audioCacheFilename.equals(loadingFilename)) return;
	        	broadcastCancelled(audioCacheFilename);
	        	loadingFilename = "";
	        	return;
        	}
        	if ("com.example.Hi1Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	        	final String audioCacheFilename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
	        	boolean mergeAndDelete = intent.getBooleanExtra(
	        			"com.example.Hi1Music.extra.MERGE_AND_DELETE",
	        			false);
	        	// For a merge-and-delete load this flag is the whole outcome. markNotFound itself
	        	// ignores a null or empty name, so the null check below comes too late to matter
	        	// for this case.
	        	if (mergeAndDelete) {
	        		markNotFound(AudioCacheService.this, audioCacheFilename);
	        		return;
	        	}
	        	if (audioCacheFilename == null) return;
	        	if (!audioCacheFilename.equals(loadingFilename)) return;
	        	broadcastEmptyError();
	        	loadingFilename = "";
	        	return;
        	}
        	if ("com.example.Hi1Music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	final String audioCacheFilename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
	        	boolean mergeAndDelete = intent.getBooleanExtra(
	        			"com.example.Hi1Music.extra.MERGE_AND_DELETE",
	        			false);
	        	// A failed merge-and-delete load is dropped without any broadcast, and
	        	// loadingFilename is left as it was.
	        	if (mergeAndDelete) {
	        		return;
	        	}
	        	if (audioCacheFilename == null) return;
	        	if (!audioCacheFilename.equals(loadingFilename)) return;
	        	broadcastEmptyError();
	        	loadingFilename = "";
	        	return;
        	}
        }
    }

    /**
     * A result counts as current when its cache-filename tag equals currentFilename; an untagged
     * result still counts if the current map holds the URI. For example, with a download started
     * under "a.cache" and "b.cache" opened later, a DOWNLOADED for a URI that "b.cache" lacks only
     * goes through sendSetDownloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	final String audioCacheFilename = 
        			intent.getStringExtra("com.example.Hi1Music.extra.AUDIO_CACHE_FILENAME");
        	boolean isForCurrentFile = ((audioCacheFilename != null)
        			&& audioCacheFilename.equals(currentFilename));
        	if ("com.example.Hi1Music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        		String fromUri = intent.getStringExtra("com.example.Hi1Music.extra.FROM_URI");
        		if (fromUri == null) return;
        		if (fromUri.length() <= 0) return;
	        	if (isForCurrentFile
	        			|| (cache.hasItem(fromUri))) {
	        		String path = intent.getStringExtra("com.example.Hi1Music.extra.TO_PATH");
	        		cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
	        		// A download first seen here also becomes pending, so its DOWNLOADED or
	        		// CANCELLED result will call finishDownload.
	        		addPendingDownload(fromUri);
	        		Intent broadcast = new Intent();
					broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.Hi1Music.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.example.Hi1Music.extra.TO_PATH", path);
					broadcaster.sendBroadcast(broadcast);
	        	}
        	}
        	if ("com.example.Hi1Music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.example.Hi1Music.extra.FROM_URI");
        		if (fromUri == null) return;
        		if (fromUri.length() <= 0) return;
	        	if (isForCurrentFile
	        			|| (cache.hasItem(fromUri))) {
	        		String path = intent.getStringExtra("com.example.Hi1Music.extra.TO_PATH");
	        		cache.setDownloaded(fromUri, true);
	        		cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
	        		if (intent.getBooleanExtra("com.example.Hi1Music.extra.AUTOPLAY", false)) {
	    				PendingIntent autoplayIntent = (PendingIntent) intent
	    						.getParcelableExtra("com.example.Hi1Music.extra.AUTOPLAY_INTENT");
	    				if (autoplayIntent != null) {
	    					try {
	    						autoplayIntent.send();
	    					} catch (PendingIntent.CanceledException e) {
	    					}
	    				}
	        		}
	        		// This is decided before the URI is removed, because isPending would always be
	        		// false afterwards.
	        		boolean finishDownload = isForCurrentFile
	        				|| isPending(fromUri);
	        		removePendingDownload(fromUri);
            		broadcastDownloaded(fromUri, path);
            		if (finishDownload) finishDownload();
	        	}
	        	// Runs for every result from another file, even when the block above already
	        	// updated the current map, so that file's stored map is updated too.
	        	if (!isForCurrentFile) {
	        		String path = intent.getStringExtra("com.example.Hi1Music.extra.TO_PATH");
	        		sendSetDownloaded(audioCacheFilename, fromUri, path, intent);
	        	}
	        	return;
        	}
        	if ("com.example.Hi1Music.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String fromUri = intent.getStringExtra("com.example.Hi1Music.extra.FROM_URI");
        		if (fromUri == null) return;
        		if (fromUri.length() <= 0) return;
	        	if (isForCurrentFile
	        			|| (cache.hasItem(fromUri))) {
	        		final long bytes = intent.getLongExtra("com.example.Hi1Music.extra.PROGRESS_BYTES", 0);
	            	final long total = intent.getLongExtra("com.example.Hi1Music.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.example.Hi1Music.extra.TO_PATH");
					String name = (path != null) ? baseName(path) : "";
	        		// The casts keep only the low 32 bits, so sizes of 2 GiB or more do not show
	        		// as they are. An unknown total arrives as 0.
	        		final Notification notification = getNotificationBuilder()
	        				.setContentText(name)
	        				.setProgress((int) total, (int) bytes, false)
	        				.build();
	        		// Reusing the foreground notification's id replaces its content instead of
	        		// adding a second notification.
	        		notificationManager.notify(R.id.audio_download_notification,
	        				notification);
	        	}
	        	return;
        	}
        	if ("com.example.Hi1Music.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.example.Hi1Music.extra.FROM_URI");
        		if (fromUri == null) return;
        		if (fromUri.length() <= 0) return;
	        	if (isForCurrentFile
	        			|| (cache.hasItem(fromUri))) {
	        		cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
	            	boolean finishDownload = isForCurrentFile
	            			|| isPending(fromUri);
	            	if (finishDownload) {
		            	removePendingDownload(fromUri);
		            	finishDownload();
	            	}
	        	}
	        	return;
        	}
        	if ("com.example.Hi1Music.FileDownloader.broadcast.ERROR".equals(action)) {
        		String fromUri = intent.getStringExtra("com.example.Hi1Music.extra.FROM_URI");
        		if (fromUri == null) return;
        		if (fromUri.length() <= 0) return;
	        	if (isForCurrentFile
	        			|| (cache.hasItem(fromUri))) {
	        		cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
	            	String message = intent.getStringExtra("com.example.Hi1Music.extra.ERROR_MESSAGE");
	            	// Sends the downloader's message in the FILE extra, and a missing or empty
	            	// message becomes the empty error.
	            	if ((message != null) && (message.length() > 0)) {
	            		Intent broadcast = new Intent();
	            		broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.ERROR");
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		broadcast.putExtra("com.example.Hi1Music.extra.FILE", message);
	            		broadcaster.sendBroadcast(broadcast);
	            	}
	            	else {
	            		broadcastEmptyError();
	            	}
	            	boolean finishDownload = isForCurrentFile
	            			|| isPending(fromUri);
	            	if (finishDownload) {
		            	removePendingDownload(fromUri);
		            	finishDownload();
	            	}
	        	}
        	}
        }
    }

    /**
     * Acts only on results for savingFilename, so results for other names are ignored. All three
     * outcomes clear savingFilename and then load any queued file; only SAVED stamps lastSaveTime,
     * so after a cancelled or failed save hasChanged stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.example.Hi1Music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	final String audioCacheFilename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
	        	if (audioCacheFilename == null) return;
	        	if (!audioCacheFilename.equals(savingFilename)) return;
            	lastSaveTime = System.currentTimeMillis();
            	Intent broadcast = new Intent();
				broadcast.setAction("com.example.Hi1Music.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.example.Hi1Music.extra.FILENAME", audioCacheFilename);
				broadcaster.sendBroadcast(broadcast);
            	savingFilename = "";
            	if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            		load(queuedFilename);
            		queuedFilename = "";
            	}
            	return;
        	}
        	if ("com.example.Hi1Music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	final String audioCacheFilename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
	        	if (audioCacheFilename == null) return;
	        	if (!audioCacheFilename.equals(savingFilename)) return;
	        	broadcastCancelled(audioCacheFilename);
            	savingFilename = "";
            	if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            		load(queuedFilename);
            		queuedFilename = "";
            	}
            	return;
        	}
        	if ("com.example.Hi1Music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	final String audioCacheFilename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
	        	if (audioCacheFilename == null) return;
	        	if (!audioCacheFilename.equals(savingFilename)) return;
        		broadcastEmptyError();
            	savingFilename = "";
            	if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            		load(queuedFilename);
            		queuedFilename = "";
            	}
            	return;
        	}
        }
    }
	
    /**
     * Results from AudioCacheUpdater are matched by the KEY extra alone. SAVED always broadcasts
     * DOWNLOADED and may trigger autoplay, but finishDownload runs only for a URI that is still
     * pending. CANCELLED and ERROR do nothing for URIs that are not pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.example.Hi1Music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        		final String fromUri = intent.getStringExtra("com.example.Hi1Music.extra.KEY");
	        	if (fromUri == null) return;
	        	if (fromUri.length() <= 0) return;
        		final String path = intent.getStringExtra("com.example.Hi1Music.extra.PATH");
        		if (intent.getBooleanExtra("com.example.Hi1Music.extra.AUTOPLAY", false)) {
    				PendingIntent autoplayIntent = (PendingIntent) intent
    						.getParcelableExtra("com.example.Hi1Music.extra.AUTOPLAY_INTENT");
    				if (autoplayIntent != null) {
    					try {
    						autoplayIntent.send();
    					} catch (PendingIntent.CanceledException e) {
    					}
    				}
        		}
        		boolean finishDownload = isPending(fromUri);
        		if (finishDownload) {
            		removePendingDownload(fromUri);
            		broadcastDownloaded(fromUri, path);
	        		finishDownload();
        		}
        		else {
            		broadcastDownloaded(fromUri, path);
        		}

        		return;
        	}
        	if ("com.example.Hi1Music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        		final String key = intent.getStringExtra("com.example.Hi1Music.extra.KEY");
        		if (key == null) return;
        		if (key.length() <= 0) return;
	        	if (!isPending(key)) return;
            	removePendingDownload(key);
            	finishDownload();
            	return;
        	}
        	if ("com.example.Hi1Music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        		final String key = intent.getStringExtra("com.example.Hi1Music.extra.KEY");
        		if (key == null) return;
        		if (key.length() <= 0) return;
	        	if (!isPending(key)) return;
            	removePendingDownload(key);
            	finishDownload();
            	return;
        	}
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built around this service.
		return new ServiceBinder<>(this);
	}
	
	/**
	 * Creating a channel with an existing id does not create a duplicate, so running this on every
	 * create is harmless. Each receiver is registered only if its field is null, and only with the
	 * local broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        CharSequence name = getString(R.string.audio_manager_notification_channel);
	        int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(
					"audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// A new map is made when the field is null or AudioCacheMap.EMPTY, so the status listener
		// below is never attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteCallback);
		}
		cache.statusListener = cacheStatusListener;
		
		if (downloaderReceiver == null) {
			final IntentFilter fileDownloaderFilter = new IntentFilter(
					"com.example.Hi1Music.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.example.Hi1Music.FileDownloader.broadcast.DOWNLOADING");
			fileDownloaderFilter.addAction("com.example.Hi1Music.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.example.Hi1Music.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.example.Hi1Music.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, fileDownloaderFilter);
			}
		}
		
		if (saverReceiver == null) {
			final IntentFilter audioCacheSaverFilter = new IntentFilter(
					"com.example.Hi1Music.AudioCacheSaver.broadcast.SAVED");
			audioCacheSaverFilter.addAction("com.example.Hi1Music.AudioCacheSaver.broadcast.CANCELLED");
			audioCacheSaverFilter.addAction("com.example.Hi1Music.AudioCacheSaver.broadcast.ERROR");
			audioCacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, audioCacheSaverFilter);
				savingFilename = "";
			}
		}
		
		if (loaderReceiver == null) {
			final IntentFilter audioCacheLoaderFilter = new IntentFilter(
					"com.example.Hi1Music.AudioCacheLoader.broadcast.LOADED");
			audioCacheLoaderFilter.addAction("com.example.Hi1Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			audioCacheLoaderFilter.addAction("com.example.Hi1Music.AudioCacheLoader.broadcast.CANCELLED");
			audioCacheLoaderFilter.addAction("com.example.Hi1Music.AudioCacheLoader.broadcast.ERROR");
			audioCacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, audioCacheLoaderFilter);
				loadingFilename = "";
			}
		}
		
		if (updaterReceiver == null) {
			final IntentFilter audioCacheUpdaterFilter = new IntentFilter(
					"com.example.Hi1Music.AudioCacheUpdater.broadcast.SAVED");
			audioCacheUpdaterFilter.addAction("com.example.Hi1Music.AudioCacheUpdater.broadcast.CANCELLED");
			audioCacheUpdaterFilter.addAction("com.example.Hi1Music.AudioCacheUpdater.broadcast.ERROR");
			audioCacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, audioCacheUpdaterFilter);
			}
		}
	}

	/**
	 * Receivers go first so no late broadcast changes state during teardown. A save started here
	 * still runs, but this instance no longer receives its result. Afterwards cache is null, so
	 * the public queries fall back to their empty answers.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * The intent and its action must be non-null, because equals is called on the action. An empty
	 * FILENAME falls back to currentFilename for both save and load. Every branch returns
	 * START_NOT_STICKY, so the system does not restart the service with a null intent after it
	 * kills the process.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.example.Hi1Music.AudioCache.action.START")) {
		}
		else
		if (action.equals("com.example.Hi1Music.AudioCache.action.SAVE_CACHE")) {
			String audioCacheFilename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
			if ((audioCacheFilename == null)
					|| (audioCacheFilename.length() == 0)) {
				if ((currentFilename != null)
						&& (currentFilename.length() > 0)) {
					audioCacheFilename = currentFilename;
				}
			}
			boolean onlyIfChanged = intent
					.getBooleanExtra("com.example.Hi1Music.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped when no status change happened after
			// the last completed save.
			if (onlyIfChanged) {
				if (hasChanged()) {
					save(audioCacheFilename);
				}
				return START_NOT_STICKY;
			}
			save(audioCacheFilename);
		}
		else
		if (action.equals("com.example.Hi1Music.AudioCache.action.LOAD_CACHE")) {
			String audioCacheFilename = intent.getStringExtra("com.example.Hi1Music.extra.FILENAME");
			if ((audioCacheFilename == null)
					|| (audioCacheFilename.length() == 0)) {
				if ((currentFilename != null)
						&& (currentFilename.length() > 0)) {
					audioCacheFilename = currentFilename;
				}
			}
			load(audioCacheFilename);
		}
		else
		if (action.equals("com.example.Hi1Music.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		}
		else
		if (action.equals("com.example.Hi1Music.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.example.Hi1Music.extra.FROM_URI");
			boolean overwrite = intent
					.getBooleanExtra("com.example.Hi1Music.extra.OVERWRITE", false);
			boolean autoplay = intent
					.getBooleanExtra("com.example.Hi1Music.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = (PendingIntent) intent
					.getParcelableExtra("com.example.Hi1Music.extra.AUTOPLAY_INTENT");
			this.download(fromUri, overwrite, autoplay,
					autoplayIntent);
		}
		else
		if (action.equals("com.example.Hi1Music.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.example.Hi1Music.extra.FROM_URI");
			deleteItem(fromUri);
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true makes the system call onRebind, rather than onBind, when a client binds again
	 * later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
