/*
 * Plays one playlist track at a time through a single MediaPlayer, and makes every state change on
 * the main thread. Start intents and bound clients reach playOrResume, skipTo, pause and stop.
 * play releases the old player, moves the playlist cursor, announces the new track and the
 * Preparing state, then prepares asynchronously. The prepared, completion and error listeners then
 * carry playback on to Playing, the next track or Stopped. setState keeps playerState equal to the
 * playlist's own playerState and broadcasts each change. A PLAY for a playlist not yet held waits
 * in the pending fields until onPlaylistLoaded hands that playlist back on the main thread.
 */
package com.welrerel.Hi1Music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets, local files, remote URLs, live streams
 * and downloaded copies from the shared audio cache. It is driven by PLAY, PAUSE, STOP, PREV and
 * NEXT intents and by bound clients, and reports its state through local broadcasts.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from play until onPrepared, and Paused is reached only from Playing. Stopped
     * is both the starting state and the state after stop or fail. setState broadcasts the
     * constant's name().
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * The live instance, for the playlist manager's hooks that run on its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Read only when resumeOnPrepare is set, where a value above 0 is the point at which the next
     * prepared track starts; nothing here resets it.
     */
    public int resumePosition;
    /**
     * One-shot: onPrepared clears it after the first preparation, so only the first track prepared
     * after setResumeOnPrepare(true) seeks, and later tracks start at 0.
     */
    private boolean resumeOnPrepare;

    // read by the screen's sync task off the main thread
    private volatile Playlist playlist;
    /**
     * Set by play before preparation starts and cleared by stop, so it is null whenever no track
     * is on.
     */
    private volatile AudioItem currentItem;
    /**
     * Written only through setState; setPlaylist copies it into a newly set playlist so both
     * report the same state.
     */
    private volatile PlayerState playerState = PlayerState.Stopped;

    /**
     * At most one player exists, because play and stop release the previous one first; it is null
     * after stop, fail or onDestroy.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; until then the position, duration
     * and seek calls return -1 or do nothing.
     */
    private boolean prepared;
    /**
     * Set by setDataSource for the track being prepared and read by isStreaming.
     */
    private boolean playingFromCache;

    // a PLAY that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 whenever no PLAY is waiting.
     */
    private int pendingTrackIndex = -1;

    /**
     * Bound to the main looper, so onPlaylistLoaded, called on a worker thread, can run its work
     * where the service's other state changes happen.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * Seeks before start. With resumeOnPrepare set and resumePosition 42000, playback begins at
     * 42000 ms rather than 0; with resumePosition 0 it starts from the beginning.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (resumeOnPrepare && resumePosition > 0) {
                mp.seekTo(resumePosition);
            }
            // Cleared even when no seek happened, so the flag never carries over to a later track.
            resumeOnPrepare = false;
            mp.start();
            setState(PlayerState.Playing);
        }
    };

    /**
     * Runs when a track ends. play then builds a new player for the new cursor position, while
     * stop clears the current track and broadcasts Stopped.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist's repeat and shuffle modes decide the next track; false means the end
            // of the list with repeat off.
            if (playlist != null && playlist.next(Playlist.AdvanceSource.AUTOMATIC)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call the
     * completion listener and advance the playlist; fail stops playback and reports the message
     * instead.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published last, after handler and broadcaster exist, because onPlaylistLoaded reads this
        // reference from another thread and uses the handler at once.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a later instance that already replaced it is
        // not unset.
        if (instance == this) {
            instance = null;
        }
        // Frees the native player along with the service.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so no branch below matches and the call only returns.
        String action = (intent != null ? intent.getAction() : null);
        if ("com.example.Hi1Music.audio.action.PLAY".equals(action)) {
            // Without TRACK_INDEX the playlist's current track is used, or -1 when there is no
            // playlist; playOrResume turns an index the playlist rejects into 0.
            int index = intent.getIntExtra("com.example.Hi1Music.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra("com.example.Hi1Music.extra.PLAYLIST_ID");
            // A PLAY that names the playlist already held, or names none, plays at once; any other
            // id waits for its load. Only the newest waiting PLAY is kept, since each one
            // overwrites the pending fields.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Another playlist: have the manager load it, then play from onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(
                        "com.example.Hi1Music.extra.PLAYLIST_LOAD_INTENT");
                // Without a load intent the request stays pending, and it plays only if
                // onPlaylistLoaded reports that id anyway.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the request, so no later load of that id
                        // starts playback; the next pending PLAY overwrites the leftover
                        // pendingTrackIndex.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                playOrResume(index);
            }
        } else if ("com.example.Hi1Music.audio.action.PAUSE".equals(action)) {
            pause();
        } else if ("com.example.Hi1Music.audio.action.STOP".equals(action)) {
            stop();
        } else if ("com.example.Hi1Music.audio.action.PREV".equals(action)) {
            // previous and next move the playlist cursor and report whether it moved; when they
            // return false nothing changes here. NEXT passes MANUAL where track completion passes
            // AUTOMATIC.
            if (playlist != null && playlist.previous()) {
                skipTo(playlist.getCurrentIndex());
            }
        } else if ("com.example.Hi1Music.audio.action.NEXT".equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL)) {
                skipTo(playlist.getCurrentIndex());
            }
        }
        // START only keeps the service alive.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager on its worker thread once a playlist is loaded; a PLAY
     * waiting for that playlist then starts on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so an onDestroy that clears the field between the check and the post cannot
        // turn it into null.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a load of the playlist still being waited for plays. After a PLAY for A and
                // then a PLAY for B, A's load finds B pending and does nothing.
                if (service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.playlistId)) {
                    int index = service.pendingTrackIndex;
                    // The pending fields are cleared before playing, so a second load of the same
                    // id cannot start it again.
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(loaded);
                    service.playOrResume(index);
                }
            }
        });
    }

    /**
     * Called by the playlist manager after an expansion. Nothing to do: the screen hands the
     * expanded list over through setPlaylist when it gets PLAYLIST_EXPANDED.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    /**
     * The action strings that onStartCommand matches, for clients that build intents to this
     * service.
     */
    public String getPlayAction() {
        return "com.example.Hi1Music.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.example.Hi1Music.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.example.Hi1Music.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.example.Hi1Music.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.example.Hi1Music.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Another copy of the playlist being played gets its cursor on the track that plays.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Only a replacement by another object touches the old playlist, which is marked Stopped
        // so it no longer shows as playing.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlayerState.Stopped;
            // Example: the playing item sits at index 5 of the new copy but its cursor is on 0, so
            // the cursor moves to 5. A copy whose cursor already shows that item, or that lacks
            // it, is left alone.
            if (currentItem != null && playlist.isSamePlaylist(newPlaylist)
                    && !AudioItem.isSame(newPlaylist.getCurrentItem(), currentItem)
                    && newPlaylist.items.contains(currentItem)) {
                newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(currentItem));
            }
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = playerState;
        }
    }

    /**
     * Takes effect at the next onPrepared only, which clears it.
     */
    public void setResumeOnPrepare(boolean resumeOnPrepare) {
        this.resumeOnPrepare = resumeOnPrepare;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * True while the current track comes over the network: a live stream or a remote URL that is
     * not played from the cache.
     */
    public boolean isStreaming() {
        // One read of the volatile field, so both checks see the same item.
        AudioItem item = currentItem;
        return item != null && !playingFromCache
                && (item.trackType.isLiveStream() || item.hasShareableUri());
    }

    public boolean hasActiveTrack() {
        return currentItem != null;
    }

    /**
     * The track being prepared, played or paused; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Returns the title when it is non-empty, else the URI, else ""; used for the NOW_PLAYING_TEXT
     * broadcast and in error messages.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return (item.uri != null ? item.uri : "");
    }

    public int getCurrentPosition() {
        // -1 means there is no prepared player, not a position.
        return (player != null && prepared ? player.getCurrentPosition() : -1);
    }

    public int getDuration() {
        return (player != null && prepared ? player.getDuration() : -1);
    }

    public void seekTo(int position) {
        // A seek before preparation is dropped without a broadcast. Otherwise POSITION_CHANGED
        // carries the requested position, not one read back from the player.
        if (player != null && prepared) {
            player.seekTo(position);
            Intent intent = new Intent("com.example.Hi1Music.broadcast.POSITION_CHANGED");
            intent.putExtra("com.example.Hi1Music.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist the mode is not kept anywhere, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /**
     * A PLAY for the paused track resumes it, one for the track already playing or preparing
     * leaves it; anything else starts the track (the first one when the index is not valid).
     */
    private void playOrResume(int index) {
        // A PLAY before any playlist is held is ignored.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resuming needs a live player, the same index as the cursor and the same item at that
        // index, so a list whose item there was replaced starts the new item instead.
        if (player != null && index == playlist.getCurrentIndex()
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            if (playerState == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            // A repeated PLAY must not restart a track that is already playing or preparing.
            if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                return;
            }
        }
        play(index);
    }

    /**
     * PREV and NEXT play the new track while one is on; a stopped service only moves its cursor
     * and tells its listeners.
     */
    private void skipTo(int index) {
        if (playerState == PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        } else {
            play(index);
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Order matters. The old player is released first so its listeners cannot fire for the new
        // track; then the cursor and currentItem move, NOW_PLAYING_TEXT and TRACK_CHANGED go out,
        // and Preparing is set before the new player exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;

        Intent textIntent = new Intent("com.example.Hi1Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.example.Hi1Music.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        broadcast(new Intent("com.example.Hi1Music.broadcast.TRACK_CHANGED"));
        setState(PlayerState.Preparing);

        // The listeners are set before prepareAsync so neither onPrepared nor onError can be
        // missed.
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            // Failures while setting the source or starting preparation land in this catch, while
            // failures during preparation or playback come through errorListener; both end in
            // fail.
            setDataSource(player, item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail("Unable to play " + getNowPlayingText() + ": " + e.getMessage());
        }
    }

    /**
     * Assets come from the playlist's asset folder; a track the shared cache holds as downloaded
     * plays from its file; anything else (file path, URL, live stream) goes to the player as is.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        // Reset for every track, so the flag from a cached track does not carry over to an asset
        // or a stream.
        playingFromCache = false;
        if (item.isAsset()) {
            // The asset path joins folder and URI: assetFolder "tracks" and uri "intro.mp3" open
            // "tracks/intro.mp3".
            AssetFileDescriptor afd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closed even when setDataSource throws; the player no longer needs this
                // descriptor once setDataSource has returned.
                afd.close();
            }
            return;
        }
        String source = item.uri;
        // A missing cache or an uncached URI leaves the source as the item's own URI.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            source = cache.getPath(item.uri);
            playingFromCache = true;
        }
        mp.setDataSource(source);
    }

    private void pause() {
        // A PAUSE while Preparing is ignored, so onPrepared still starts the track.
        if (player != null && playerState == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Every stop broadcasts Stopped, even when the service was already stopped.
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    /**
     * Stopped goes out before ERROR, so the screen's title keeps the message.
     */
    private void fail(String message) {
        // Callers build the message before this stop clears currentItem, since getNowPlayingText
        // returns "" afterwards.
        stop();
        Intent intent = new Intent("com.example.Hi1Music.broadcast.ERROR");
        intent.putExtra("com.example.Hi1Music.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so prepared never outlives the player it describes.
        prepared = false;
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent("com.example.Hi1Music.broadcast.STATE_CHANGED");
        intent.putExtra("com.example.Hi1Music.extra.STATE", state.name());
        intent.putExtra("com.example.Hi1Music.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories, so a receiver's filter must list
        // CATEGORY_DEFAULT to get these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
