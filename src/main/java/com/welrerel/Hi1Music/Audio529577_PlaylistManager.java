/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * through local broadcasts and a status saved to shared preferences. Callers send LOAD, EXPAND,
 * SAVE or CANCEL intents. onHandleIntent handles the first three one at a time on the
 * IntentService worker thread, while onStartCommand acts on CANCEL at once on the main thread by
 * flagging the running job. LOAD reads a saved playlist file and keeps it as the static current
 * playlist; EXPAND builds a full playlist from that current one plus string-array resources and
 * may then save it; SAVE writes the current playlist to an app-private file.
 */
package com.welrerel.Hi1Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529577_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread to cancel the job in progress.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND store their result here,
     * and EXPAND and SAVE read it back, so EXPAND or SAVE with nothing loaded gets null.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which the platform runs before any intent reaches onStartCommand or
     * onHandleIntent, so every broadcast below can use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Each action is dispatched in onHandleIntent; the broadcast names go out through
     * LocalBroadcastManager, so only receivers in this app's process get them.
     */
    static final String ACTION_PREFIX = "com.example.Hi1Music.Audio529577.PlaylistManager.";
    static final String PREFS_NAME = "com.example.Hi1Music.Audio529577.PlaylistManager";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_VALUE_PREFIX = "com.example.Hi1Music.PlaylistManager.extra.";
    static final String EXTRA_VALUE_FILENAME = EXTRA_VALUE_PREFIX + "FILENAME";
    static final String EXTRA_VALUE_MAX_AGE_MILLISECS = EXTRA_VALUE_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_VALUE_FILES_RES_ID = EXTRA_VALUE_PREFIX + "FILES_RES_ID";
    static final String EXTRA_VALUE_TITLES_RES_ID = EXTRA_VALUE_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_VALUE_DESCRIPTIONS_RES_ID = EXTRA_VALUE_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_VALUE_TRACK_TYPES_RES_ID = EXTRA_VALUE_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_VALUE_SAVE_AFTER_EXPANDING = EXTRA_VALUE_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_VALUE_PLAYLIST_ID = EXTRA_VALUE_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_VALUE_STATUS = EXTRA_VALUE_PREFIX + "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, well within int range before widening to long; used as the
     * LOAD max age when the intent carries no age extra.
     */
    static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    public Audio529577_PlaylistManager() {
        super("Audio529577_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillisecs is greater than 0.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio529577_PlaylistManager.class);
        intent.putExtra(EXTRA_VALUE_FILENAME, fileName);
        intent.putExtra(EXTRA_VALUE_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads, is usable, did not end FAILED and passes the
     * age check; in every other case it returns null and leaves the reason in status. The
     * playlistFile field is replaced so that a cancel can reach this file.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (playlistFile.isUsable()) {
                    if (!(playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)) {
                        long delta = now - playlistFile.lastModified;
                        // Example: max age 86,400,000 and a file modified two days ago gives delta
                        // 172,800,000, so STALE and null. A negative delta means a modification
                        // time in the future, and that also counts as stale.
                        if (maxAgeMillisecs > 0 && (delta < 0 || delta > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = new Playlist(playlistFile, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent broadcasts
                            // PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            }
            catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND, not as a load error; onHandleIntent
                // then sends that status in its NOT_LOADED or error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, so any component with a context can check
     * progress without a service instance; UNKNOWN is returned when nothing has been written yet.
     * Stored values come only from status.name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Writes the playlist to an app-private file; MODE_PRIVATE replaces any existing file of that
     * name. A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist topLevelPlaylist, final String fileName) {
        if (topLevelPlaylist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(topLevelPlaylist);
        if (playlistFile != null) {
            try {
                playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
                DataOutputStream os = null;
                try {
                    os = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                    playlistFile.write(os);
                    playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;
                }
                catch (IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw e;
                }
                finally {
                    if (os != null) {
                        // The nested try/finally closes the stream even if flush throws; a flush
                        // failure then reaches the outer catch and counts as a save error.
                        try {
                            os.flush();
                        } finally {
                            os.close();
                        }
                    }
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }
            // Reached only when write, flush and close all succeeded.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_VALUE_FILENAME, fileName);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Keeps the in-memory status and the stored copy in step. commit writes synchronously, so
     * readStatus sees the new value as soon as this returns; that is acceptable because it runs
     * off the main thread in onHandleIntent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into every error broadcast so receivers can tell a cancel from a
     * load, expand or save failure. File name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_VALUE_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_VALUE_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_VALUE_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any component
     * with a context.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service is torn down mid-job, a file still loading or saving is marked CANCELLED
     * and a running expander is cancelled. The file is left alone while status is SAVING, so a
     * save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING
                        || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING
                    || expander.state == Playlist.PlaylistExpander.ExpanderState.LOADING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_VALUE_FILENAME);
                // When the extra is absent the default is one day; createLoadIntent always
                // supplies 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_VALUE_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist topLevelPl = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel from onStartCommand may have arrived during the load, so the cancel
                    // flag, the file's usability and any expander are checked before reporting
                    // success.
                    if (cancelled
                            || (playlistFile != null && !playlistFile.isUsable())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // A null result is a NOT_FOUND, STALE, ERROR_LOADING or LOADING status;
                    // receivers get it in the NOT_LOADED broadcast together with the file name.
                    if (topLevelPl == null) {
                        Intent intentNot = new Intent();
                        intentNot.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNot.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNot.putExtra(EXTRA_VALUE_STATUS, status.name());
                        intentNot.putExtra(EXTRA_VALUE_FILENAME, fileName);
                        broadcaster.sendBroadcast(intentNot);
                    } else {
                        if (topLevelPl != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver that reacts by sending EXPAND or SAVE finds it.
                            setCurrentPlaylist(topLevelPl);
                            intentLoaded.putExtra(EXTRA_VALUE_FILENAME, fileName);
                            intentLoaded.putExtra(EXTRA_VALUE_PLAYLIST_ID, topLevelPl.playlistId);
                            broadcaster.sendBroadcast(intentLoaded);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else {
                Playlist topLevelPl = null;
                String savePlaylistId = null;
                Resources resources = null;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;

                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // EXPAND works on the playlist kept by an earlier LOAD or setCurrentPlaylist;
                    // without one it ends with ERROR_EXPANDING and an error broadcast that carries
                    // neither file name nor id.
                    Playlist topLevelPlWithoutDescendants = getCurrentPlaylist();
                    if (topLevelPlWithoutDescendants != null) {
                        savePlaylistId = topLevelPlWithoutDescendants.playlistId;
                        // Each resource id defaults to 0 when missing, so callers need to supply
                        // all four arrays.
                        filesResId = intent.getIntExtra(EXTRA_VALUE_FILES_RES_ID, 0);
                        titlesResId = intent.getIntExtra(EXTRA_VALUE_TITLES_RES_ID, 0);
                        descriptionsResId = intent.getIntExtra(EXTRA_VALUE_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResId = intent.getIntExtra(EXTRA_VALUE_TRACK_TYPES_RES_ID, 0);
                        final String fileName = intent.getStringExtra(EXTRA_VALUE_FILENAME);
                        // A null file name still passes this test when saving is requested, and
                        // savePlaylist then reports ERROR_SAVING; an empty name skips the save.
                        final boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_VALUE_SAVE_AFTER_EXPANDING, false);

                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, topLevelPlWithoutDescendants.playlistId);
                            return;
                        }
                        // Retrieve the arrays of strings corresponding to tracks
                        else if (topLevelPlWithoutDescendants != null && (resources = getResources()) != null) {
                            // The expander is stored in a field so that onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(topLevelPlWithoutDescendants.playlistId, topLevelPlWithoutDescendants.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The asset folder, prefix, suffix and label are copied from the
                                // loaded playlist, so the expanded tracks share its path settings.
                                expander.assetPath = topLevelPlWithoutDescendants.assetFolder;
                                expander.suffix = topLevelPlWithoutDescendants.suffix;
                                expander.prefix = topLevelPlWithoutDescendants.prefix;
                                expander.label = topLevelPlWithoutDescendants.label;
                                topLevelPl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }

                        // Checked after expand returns because a cancel can arrive on the main
                        // thread while the expansion runs; the saved id is used because topLevelPl
                        // may be partial or null.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, savePlaylistId);
                            return;
                        }
                        if (topLevelPl == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, savePlaylistId);
                        } else {
                            // On success AudioService is told first, then the expanded playlist
                            // replaces the current one and PLAYLIST_EXPANDED is broadcast; only
                            // then is the optional save run, which moves status on to SAVING and
                            // SAVED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(topLevelPl);
                            if (topLevelPl != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(topLevelPl);
                                intentLoaded.putExtra(EXTRA_VALUE_PLAYLIST_ID, topLevelPl.playlistId);
                                broadcaster.sendBroadcast(intentLoaded);
                            }
                            if (savePlaylist) {
                                savePlaylist(topLevelPl, fileName);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // savePlaylist sets SAVING again and checks for a null playlist or file name
                    // itself.
                    savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_VALUE_FILENAME));
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any file or expander that is
                // still in progress.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
