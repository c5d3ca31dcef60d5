/*
 * Shows one playlist of audio tracks with play, pause, skip, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService while AudioCacheService handles per-track
 * downloads. The playlist comes from one of two places. It is either built at once from
 * string-array resources or, when it is expandable, loaded from or expanded into a JSON file by
 * Audio529577_PlaylistManager, whose results arrive as local broadcasts. Services are bound and
 * the three receivers registered in onStart, and onStop releases them, so service references and
 * receivers are live only between those calls. The activity and the service can hold the same
 * Playlist object, and most UI updates first check that the service is playing this playlist.
 * Shuffle and repeat modes persist in shared preferences, and context-menu group ids route each
 * track action to onContextItemSelected.
 */
package com.welrerel.Hi1Music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every transport button and, through the adapter created in
 * refreshPlaylistView (which passes this three times), as the row-click and row-context-menu
 * listener, so all user input on the screen ends up in this class.
 */
public class Audio529577 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    // Instance state keys
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds a Parcelable AudioItem rather than a flag: onCreate treats a non-null value as proof
     * that the "getting track info" progress dialog was up, and onPrepareDialog restarts the load
     * for that item.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * The value stored under this key is the URI of the last live stream whose info load failed,
     * taken from lastBadHtml, not any HTML text.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";

    // dialog ids
    private static final int ID_DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each id and
     * onPrepareDialog fills or starts work for it every time it is shown.
     */
    private static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean featureEnabled = true;
    /**
     * Static, so every instance of this activity shares one navigation helper; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

    /**
     * serviceBound turns true only inside onServiceConnected, while bindRequested turns true as
     * soon as bindService is called; onStart checks both so a connection still in progress is not
     * requested twice, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * All five switches start true and nothing shown changes them; onItemContextMenu and
     * onContextItemSelected check the first four per action, and onCreateOptionsMenu checks
     * shareActionEnabled for the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in both methods keep a receiver from being registered twice or
     * unregistered when it never was.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist is loaded or expanded through Audio529577_PlaylistManager instead of
     * being built from resources; it decides whether onStop saves the playlist and whether
     * onRestart reloads it, and it survives recreation through the saved Bundle.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Position of this activity's class in the activity_000_classes array, found in onCreate; it
     * stays -1 when the class is not listed, and the share paths pass it to ActivityNames.getTitle
     * for their fallback text.
     */
    int activityIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // reference to audio service
    private AudioService audioService;

    // Reference to the service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the service hands back a ServiceBinder whose serviceReference holds
            // an AudioService; any other binder would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Must run after audioService is assigned, because updatePlayerUi reads it to decide
            // between the active-player layout and the "no track" layout.
            updatePlayerUi();

            // blink the current time if we are paused
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // give the service our playlist, or adopt the service's copy of the same playlist
            if (playlist != null && audioService != null) {
                // If the service has no tracks it takes this activity's playlist; if it already
                // has a list that isSamePlaylist reports as equal, the activity adopts the
                // service's object instead, so both sides and the adapter share one instance with
                // the service's current index and state.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Clears resumePosition and the resume-on-prepare flag after handing over a
                    // playlist; playTrackAt and the context-menu pause, stop and restart paths
                    // make the same two calls.
                    audioService.resumePosition = 0;
                    audioService.setResumeOnPrepare(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.resumePosition = 0;
                        audioService.setResumeOnPrepare(false);
                        // update the view adapter's playlist reference
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Runs a launch-time request once the service exists. For example, an intent with
                // AutoPlayTrack 3 plays index 3 here and resets autoPlayTrack to -1, so a later
                // reconnection does not start it again; autoPlayPending instead plays index 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Refreshes the shuffle and repeat icons now that the service is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag clears; bindRequested stays true, so onStart does not bind again until
            // onStop has reset both flags and unbound the connection.
            serviceBound = false;
        }
    };

    // reference to audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives;
     * onStop unbinds only while it is true.
     */
    private boolean cacheBound;

    // Reference to the service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // As with the audio service, the binder must be a ServiceBinder holding an
            // AudioCacheService or the cast throws.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // switch the service over to the shared cache file
            AudioCacheService svc = audioCacheService;
            // Makes audio_cache.dat the service's current cache file. When another file is current
            // it is saved and closed before the switch; when no file is current (null or empty
            // name) setCurrent gets true, and in every other switch it gets false.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (svc.cache != null) {
                    if (!cacheFilename.equals(svc.currentFilename)) {
                        if (svc.currentFilename == null || svc.currentFilename.length() <= 0) {
                            svc.setCurrent(cacheFilename, true);
                        } else {
                            svc.save(svc.currentFilename);
                            svc.closeCache(svc.currentFilename);
                            svc.setCurrent(cacheFilename, false);
                        }
                    }
                } else {
                    svc.setCurrent(cacheFilename, false);
                }
            }

            // merge this activity's own cache file into the shared one
            String activityCacheFilename = "Audio529577_cache.dat";
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isNotFound(svc, activityCacheFilename)
                    && !activityCacheFilename.equals(svc.currentFilename)) {
                Intent intent = new Intent(svc, AudioCacheLoader.class);
                intent.putExtra("com.example.Hi1Music.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.example.Hi1Music.extra.MERGE_AND_DELETE", true);
                svc.startService(intent);
            }
            // The sync needs both a playlist and the cache service, so it is started here and
            // again whenever the playlist manager delivers a new playlist; startPlaylistSync
            // itself returns early if either is missing.
            startPlaylistSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and playlistAdapterHolder are cleared here; audioCacheService keeps
            // its reference until onStop nulls it.
            cacheBound = false;

            playlistAdapterHolder = null;
        }
    };

    // Progress timers
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible starts false, so the first run hides the time view and the next run
                // shows it again; the view lookup is lazy, so nothing happens before
                // setCurrentTimeText has found it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on the main thread;
     * showTrackInfo uses it to change dialogs from load callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it plays: each run copies the position into the seek
     * bar and time label and reposts itself only if isPlaying() is still true, so a pause ends the
     * loop. A position of -1 shows "0:00"; onStop nulling seekBar also stops it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && null != seekBar) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Playlist
    private Playlist playlist;
    private PlaylistTaskHolder playlistAdapterHolder;
    /**
     * Latest cache-reconciliation task; onStop cancels it so the background loop stops checking
     * isCancelled and onPostExecute skips the redraw.
     */
    private PlaylistSyncTask playlistSyncTask;

    // track info
    private View trackInfoView;
    /**
     * The trackInfo* values are written by fillTrackInfo, saved and restored through the Bundle,
     * and read by onPrepareDialog; trackInfoScrollY is the description scroll offset, reset to 0
     * for each newly shown item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the progress dialog waits for info on this item; cleared when the info is
     * shown, the load is cancelled or the activity is destroyed.
     */
    AudioItem gettingTrackInfo;
    LoadTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Written from a load listener's error callback as well as on the main thread; volatile makes
     * the newest URI visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra (-1 means none); both it and
     * autoPlayPending are consumed by onServiceConnected or refreshPlaylistView, whichever finds
     * the service and a playlist first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private int autoPlayTrack = -1;

    // adapter for list view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // refresh menu item
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh-spinner request made before the options menu
     * existed, and onCreateOptionsMenu applies it; needRefreshAction decides whether the menu
     * keeps the refresh item at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // user interface
    private TextView trackTitleView;
    /**
     * View references are looked up lazily by their setters; onStop nulls trackTitleView and
     * seekBar so the next update finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting values only; applyToolbarColors replaces both once the theme or toolbar swatch is
     * known, and the shuffle and repeat indicators pick between them by mode.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when no title view exists; several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is restored in onCreate.
     */
    private String statusText;
    /**
     * A single Toast created on first use and reused by showToast, so each new feedback message
     * updates that one toast.
     */
    private Toast toast = null;
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio529577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names in this array are relative to the package name; onCreate prefixes them with
        // getPackageName() to find activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //! track info

    private boolean isNewBadHtml(String html) {
        // Returns true only for a non-null value different from lastBadHtml. With lastBadHtml
        // "u1": "u1" gives false, "u2" gives true and null gives false, so a stream whose last
        // info load failed is not queried again.
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Called from load listeners. Task references clear at once, while the dialog switch is posted
     * to the handler so it happens on the main thread. There the progress dialog goes, the fields
     * fill, and showingTrackInfo turns true before showDialog, because onPrepareDialog fills the
     * view only while that flag is set.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, ListenerStats stats) {
        String shoutcastInfo;
        // Listener statistics are used only when stats is non-null and not the object
        // ListenerStats.empty() returns; otherwise the title is the item title alone and the
        // statistics text is empty, which hides that dialog section.
        if (stats != null && stats != ListenerStats.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty stream title is added below the item title after a blank line, for
            // example "Radio" and "Song" become "Radio", empty line, "Song".
            trackInfoTitle = stats.getStreamTitle().length() > 0
                    ? audioItem.title + newline + newline + stats.getStreamTitle()
                    : audioItem.title;
            // Five lines of statistics: online when status is non-zero, otherwise offline, then
            // current and unique listeners, peak, maximum and bitrate, each filled into its string
            // resource.
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared on each call, so onPrepareDialog hides those three
        // sections; only title, statistics and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Builds share text for a track. With title "T", album "A" and year "Y" the text is "T (A,
     * Y)"; with only artist "R" it is "T (R)"; with no extras just "T". A shareable URI follows
     * after a space, an item with no title falls back to its URI, and the result is wrapped in the
     * listening_to format.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    trackInfo = title + " (";
                    if (haveAlbum) {
                        trackInfo += album;
                        if (haveArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackInfo += artist;
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }

                if (audioItem.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += audioItem.uri;
                }
            } else {
                String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackInfo);
    }

    //! playlist display methods

    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the listIndex saved by savePlaybackState in the activity's own preferences (0 if none).
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending auto-play starts only when the service is stopped, or paused on a different
        // playlist, so it never interrupts playback or a pause of this same playlist;
        // autoPlayTrack is cleared whether or not it played.
        if (playlist != null) {
            if (audioService != null) {
                // start a pending auto-play if the service is idle or busy with another playlist
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // Nothing is pending, so the flag-clearing step below is skipped.
                    return;
                }

                // Reached only when a service was available to act on a pending request; without a
                // service the request waits for onServiceConnected.
                autoPlayPending = false;
            }
        }
    }

    /**
     * A swatch of -1 means no toolbar color was supplied: the accent becomes the title color of
     * the theme's toolbar swatch, or keeps its current value when the theme defines no
     * toolbar_theme. The inactive color equals the accent unless that theme provides its own
     * inactive color.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getTitleColor(ThemeUtils.getSwatch(this, toolbarTheme));
                accentColor = swatch;
            }
        } else {
            accentColor = swatch;
        }

        inactiveColor = accentColor;

        int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getSwatch(this, toolbarTheme), accentColor);
        }

        // Transport buttons and time labels get the accent color; the shuffle and repeat
        // indicators start with the inactive color until the update*Indicator methods tint them by
        // mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    //! menu item click event handlers

    @Override
    public void onItemClick(int index) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that has left the
        // adapter, is ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request write settings result
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionAction != -1 && pendingPermissionTrack != -1) {
                    requestPermissionThenSet(pendingPermissionAction, pendingPermissionTrack);
                }
            } else {
                pendingPermissionAction = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service takes this playlist and is told to play its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playingIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.example.Hi1Music.extra.TRACK_INDEX", playingIndex);
                startIntent.putExtra("com.example.Hi1Music.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track; otherwise only
            // the local cursor moves and the list redraws, with no playback started.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL, each with
            // a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the new mode in a
            // toast.
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        int groupId = item.getGroupId();
        // Cases that break instead of returning still reach the final return true, so a disabled
        // or unavailable action consumes the selection too.
        switch (groupId) {
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // Android M and later need write-settings access before the storage-permission
                // step; requestWriteSettingsThenSet opens the system screen, and onActivityResult
                // resumes with the same action and track.
                if (canWriteSettings()) {
                    requestPermissionThenSet(REQUEST_SET_RINGTONE, id);
                } else {
                    requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, id);
                }

                return true;

            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestPermissionThenSet(REQUEST_SET_NOTIFICATION, id);
                } else {
                    requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, id);
                }

                return true;

            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestPermissionThenSet(REQUEST_SET_ALARM, id);
                } else {
                    requestWriteSettingsThenSet(REQUEST_SET_ALARM, id);
                }
                return true;

            case 4:
                if (!shareMenuEnabled) {
                    break;
                }

                Intent shareIntent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String trackInfo = describeTrack(audioItem);
                        // Falls back to the activity title when the track description is empty.
                        if (trackInfo.length() == 0) {
                            trackInfo = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;

            case 6:
                // The item is only recorded and the progress dialog shown; onPrepareDialog for
                // that dialog starts the actual load.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // Download-and-play applies only to downloadable items that are not live streams.
                // A PLAY intent for AudioService is built with the track index, playlist id,
                // manager prefix and optional title, wrapped in a PendingIntent and passed to the
                // cache service as the autoplay action.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code per job keeps this PendingIntent distinct, since
                        // PendingIntent.getService returns an existing one when the request code
                        // and intent match.
                        int jobId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;

                        String title = audioItem.title;

                        Intent intent = new Intent("com.example.Hi1Music.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.example.Hi1Music.extra.TRACK_INDEX", id);
                        intent.putExtra("com.example.Hi1Music.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.example.Hi1Music.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        intent.putExtra("com.example.Hi1Music.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio529577_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.example.Hi1Music.extra.TITLE", title);
                        }

                        // Embeds a second PendingIntent that loads Audio529577_playlist.json
                        // through the playlist manager, with its own fresh request code.
                        Intent loadIntent = Audio529577_PlaylistManager.createLoadIntent(this,
                                "Audio529577_playlist.json");
                        PendingIntent playlistIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(),
                                loadIntent,
                                0);
                        intent.putExtra("com.example.Hi1Music.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                jobId,
                                intent,
                                0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the URI and the
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.example.Hi1Music.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.Hi1Music.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.Hi1Music.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.Hi1Music.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                // Download without playing; the AUTOPLAY extra is false on the intent path, and
                // downloadItem is used on the bound path.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.Hi1Music.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.example.Hi1Music.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.Hi1Music.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service and applies only while the URI is
                // QUEUED or DOWNLOADING; FileDownloader gets the URI, the current time and the
                // service's current cache filename.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {

                        AudioCacheService svc = audioCacheService;
                        String fromUri = audioItem.uri;
                        if (svc.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheStatus status = svc.cache.getStatus(fromUri);
                            if (status == CacheItem.CacheStatus.QUEUED
                                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.example.Hi1Music.FileDownloader.action.CANCEL",
                                        null,
                                        svc.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra("com.example.Hi1Music.extra.FROM_URI", fromUri);
                                long timestamp = System.currentTimeMillis();
                                intent.putExtra("com.example.Hi1Music.extra.TIMESTAMP", timestamp);
                                intent.putExtra("com.example.Hi1Music.extra.AUDIO_CACHE_FILENAME",
                                        svc.currentFilename);
                                svc.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Group 14 is the Play entry that onItemContextMenu adds; 14 and 15 both restart
            // playback at the chosen index.
            case 14:
                // fall-through

            case 15:
                playTrackAt(id);

                eventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only when the chosen row is the service's current track of
                // this same playlist; otherwise they fall to the final return true without doing
                // anything.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeOnPrepare(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null && (
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id))) {
                    audioService.resumePosition = 0;
                    audioService.setResumeOnPrepare(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            case 18:
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean changed = false;
                // For the current track the service seeks to 0 and the cached progress is reset;
                // for any other track only the cached progress is reset, which needs the cache
                // service. The list redraws when something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeOnPrepare(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;

            case 19:
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.Hi1Music.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.example.Hi1Music.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529577_activity_title);

        // Inflates the music_controls layout into the stub; NO_ID lets the inflated root keep the
        // id from its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // set up recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which lets it skip a full relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the index of this activity in the activity list
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(
                    R.array.activity_000_classes);
            String currentTitle = getClass().getName();
            String packageName = getPackageName() + ".";
            int index = -1;
            for (int n = 0, count = activityClasses.length; n < count; n++) {
                String className = packageName + activityClasses[n];
                if (currentTitle.equals(className)) {
                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }

        // restore state
        boolean wasQueryDialogShowing = false;

        // Restores the track-info state; a saved gettingTrackInfo marks that the progress dialog
        // was showing, and the managed dialog it belongs to is shown again by the framework, which
        // runs onPrepareDialog and restarts the load.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedState.getString(STATE_LAST_BAD_HTML);

            gettingTrackInfo = savedState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                wasQueryDialogShowing = true;
            }
            trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // get intent values before creating playlist
        Intent intent = getIntent();
        if (intent != null) {
            // track index to play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved JSON
        // file and a plain one is built here from resources at once. When the manager is busy, the
        // activity waits for its broadcast and shows the spinner while it expands.
        if (!Audio529577_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The limit is one day. While a track-info dialog is being restored, the limit
                // passed is 0 instead.
                long expireMillis = (wasQueryDialogShowing || showingTrackInfo
                        ? 0L : Audio529577_PlaylistManager.ONE_DAY_MILLISECS);
                loadPlaylist(expireMillis);
            } else {
                // just expand synchronously to show the list
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio529577.this);
                expander.assetPath = "Audio529577/playlist_970035_821325_529577";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;

                Resources r = getResources();
                String[] files = r.getStringArray(R.array.Audio529577_track_files);
                String[] titles = r.getStringArray(R.array.Audio529577_track_titles);
                String[] descriptions = r.getStringArray(R.array.Audio529577_track_descriptions);
                String[] types = r.getStringArray(R.array.Audio529577_track_types);

                expander.setTracks(files, titles, descriptions, types);

                expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start computes these flags; a recreated activity keeps the values
            // restored from the Bundle.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio529577_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the orientation at startup, and save it
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set up initial toolbar colors
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // treated as open on the next save.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case ID_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the load, forgets the item so a later save does not
                        // restart it, and removes the dialog so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar when enabled; the refresh item survives only for
        // expandable playlists, and a spinner request made before the menu existed is applied now.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat choices count as handled only when a playlist exists. The shuffle choices
            // never set handled, so after changing the mode they are also passed to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text, ignoring the no_track placeholder, plus
                // the current item's shareable URI; without an active track it describes the local
                // current item, and with no text at all it falls back to the activity title.
                String trackInfo = "";

                // see if the service is playing
                if (audioService != null && audioService.hasActiveTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInfo = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);

                return true;

            case R.id.refresh:
                // Saves the scroll position and player state first, then asks the playlist manager
                // to rebuild the list.
                savePlaybackState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position, player state and current index each time the activity
        // leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description is laid out;
                        // scrolling before layout would have no content height to scroll through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case ID_DIALOG_GETTING_TRACK_INFO:
                // Live streams are queried through TrackInfoTask unless isNewBadHtml rejects a URI
                // that already failed, in which case empty info is shown at once; a failure
                // records the URI so later requests skip it.
                final AudioItem gettingItem = gettingTrackInfo;
                if (gettingItem != null) {
                    if (gettingItem.trackType.isLiveStream()) {
                        if (isNewBadHtml(gettingItem.uri)) {
                            gettingTrackInfo = gettingItem;
                            final LoadListener listener = new LoadListener() {
                                @Override
                                public void onLoadComplete(String result, ListenerStats stats) {
                                    showTrackInfo(gettingItem, stats);
                                }

                                @Override
                                public void onLoadError(String message) {
                                    lastBadHtml = gettingItem.uri;
                                    showTrackInfo(gettingItem, ListenerStats.empty());
                                }
                            };

                            TrackInfoTask task = new TrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{gettingItem.uri});
                        } else {
                            showTrackInfo(gettingItem, ListenerStats.empty());
                        }
                    } else {
                        gettingTrackInfo = gettingItem;

                        final LoadListener listener = new LoadListener() {
                            @Override
                            public void onLoadComplete(String result, ListenerStats stats) {
                                showTrackInfo(gettingItem, stats);
                            }

                            @Override
                            public void onLoadError(String message) {
                                showTrackInfo(gettingItem, ListenerStats.empty());
                            }
                        };

                        String fromUri = gettingItem.uri;
                        // Assets are opened through an AssetFileDescriptor for AssetInfoTask,
                        // while other items go to FileInfoTask by URI.
                        if (gettingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String filename = fromUri;
                                // Asset names are relative to the playlist's asset folder when it
                                // has one. For example, folder "music" and URI "a.mp3" open
                                // "music/a.mp3". A dialog restored while the playlist still loads
                                // has no folder yet.
                                String assetFolder = playlist != null ? playlist.assetFolder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + fromUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(gettingItem, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{gettingItem.uri});
                        }
                    }
                } else {
                    // With no item to load the progress dialog is removed, posted so the removal
                    // happens after this prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subMenuItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItemId = R.id.shuffle_mode_on;
                }

                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuItemId;
                switch (repeatMode) {
                    // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                    default:
                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the action code 1, 2 or 3 that requestPermissionThenSet passed, and
        // the track comes from pendingPermissionTrack; a grant sets that sound type. Pending state
        // clears whatever the outcome.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionAction = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: status EXPANDED expands again and SAVED reloads
        // with a one-day limit; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Audio529577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio529577_PlaylistManager.ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause clears the flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfo != null) {
            bundle.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        bundle.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

        bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        bundle.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.example.Hi1Music.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.example.Hi1Music.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's unbind in onStop.
            Intent cacheIntent = new Intent("com.example.Hi1Music.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns true when the bind was accepted, before onServiceConnected runs.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Player state, position, now-playing text, track change and error broadcasts from the
        // audio service.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.example.Hi1Music.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.example.Hi1Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.example.Hi1Music.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.example.Hi1Music.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.example.Hi1Music.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Results of SetRingtoneService requests started by setRingtoneOfType.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.example.Hi1Music.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.example.Hi1Music.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Results of load, save and expand requests sent to Audio529577_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.example.Hi1Music.Audio529577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.example.Hi1Music.Audio529577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.example.Hi1Music.Audio529577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.example.Hi1Music.Audio529577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.example.Hi1Music.Audio529577.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio529577_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // flag check. A bind still pending or a disconnected service is unbound too. Resetting
        // bindRequested lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops view references so the next start looks them up again, and collapses the refresh
        // spinner.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchAccentColor) {
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //! Ringtone settings

    private int pendingPermissionAction = -1;
    private int pendingPermissionTrack = -1;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Distinct from the permission request codes 1 to 3 so onActivityResult can recognise the
     * write-settings screen's result.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    /**
     * Refuses without mounted external storage, with an invalid index, for live streams, and for
     * ringtones on devices without a phone radio; notification and alarm sounds skip the radio
     * check. The item, asset folder and type go to SetRingtoneService, which answers by broadcast.
     */
    private void setRingtoneOfType(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName = ringtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    String typeName = ringtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneRadio()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.example.Hi1Music.SetRingtoneService.AUDIO_ITEM", audioItem);

                intent.putExtra("com.example.Hi1Music.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                intent.putExtra("com.example.Hi1Music.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M write-settings access needs no user grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the pending action first because the answer comes back asynchronously. Without
     * storage permission it shows a rationale dialog or requests the permission with requestType
     * as the code; with permission it sets the sound immediately and clears the pending state.
     */
    private void requestPermissionThenSet(final int requestType, int trackIndex) {
        pendingPermissionAction = requestType;
        pendingPermissionTrack = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                        // The request code is the stored action, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio529577.this, permissions,
                                                pendingPermissionAction);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionAction = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                            }
                        };

                showPermissionDialog(message, listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{permission}, requestType);
            return;
        }

        switch (requestType) {
            case REQUEST_SET_RINGTONE:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionAction = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Back or outside-touch dismissal goes to the cancel listener, which clears the pending state
     * just as the negative button does.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);
        // cancel button shares the click listener
        builder.setNegativeButton(android.R.string.cancel, onClickListener);

        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * The positive button opens the system write-settings screen for this package; its result
     * arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThenSet(final int requestType, int trackIndex) {
        pendingPermissionAction = requestType;
        pendingPermissionTrack = trackIndex;

        String explanation = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener positiveButtonListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                    }
                };

        showPermissionDialog(explanation, positiveButtonListener, cancelListener);
    }

    /**
     * A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }

        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds a playlist with the path, modes and owner class but without tracks, hands it to the
     * manager through setCurrentPlaylist, and sends the four track-array resource ids, the JSON
     * filename and a save-after flag. The result returns as a PLAYLIST_EXPANDED broadcast that
     * hides the spinner.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.example.Hi1Music.Audio529577.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio529577_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio529577.this);
        expander.assetPath = "Audio529577/playlist_970035_821325_529577";
        expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio529577_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.example.Hi1Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio529577_track_files);
        intent.putExtra("com.example.Hi1Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio529577_track_titles);
        intent.putExtra("com.example.Hi1Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio529577_track_descriptions);
        intent.putExtra("com.example.Hi1Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio529577_track_types);
        intent.putExtra("com.example.Hi1Music.PlaylistManager.extra.FILENAME", "Audio529577_playlist.json");
        intent.putExtra("com.example.Hi1Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * The preference is read first with OFF as its default, so the playlist and service fallbacks
     * apply only when getPrefs returns null; a stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences state = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (null != state) {
            String prefValue = state.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefValue);
        }

        if (null == repeatMode) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference under PLAYLIST_MODE with SEQUENTIAL as default, then
     * playlist, then service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences state = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (null != state) {
            String prefValue = state.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefValue);
        }

        if (null == shuffleMode) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareComparison();
            Playlist current = playlist;
            boolean matches = true;
            // The activity's current playlist matches the service's when they are the same object
            // or every listed field, including items and shuffle order, is equal.
            if (current != servicePlaylist) {
                if (current != null) {
                    if (!ObjectUtils.areEqual(servicePlaylist.title, current.title)
                            || !ObjectUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
                            || !ObjectUtils.areEqual(servicePlaylist.assetFolder, current.assetFolder)
                            || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.areEqual(servicePlaylist.refreshMode, current.refreshMode)
                            || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                            || !ObjectUtils.areEqual(servicePlaylist.items, current.items)
                            || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                        matches = false;
                    }
                } else {
                    matches = false;
                }
            }

            // On a mismatch the new list is used only if the service's list isSamePlaylist with
            // it. The service's current index is kept if that row holds the service's current
            // item; otherwise the new list is searched by equals, then by URI ignoring case, and a
            // valid result becomes its current index.
            if (!matches) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int idx = servicePlaylist.getCurrentIndex();
                if (idx == -1 || !AudioItem.isSame(servicePlaylist.getItem(idx),
                        audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    idx = -1;
                    if (serviceItem != null) {
                        if (newPlaylist.items != null && serviceItem != null) {
                            for (int n = 0, count = newPlaylist.items.size(); n < count; n++) {
                                if (serviceItem.equals(newPlaylist.items.get(n))) {
                                    idx = n;
                                    break;
                                }
                            }
                        }

                        if (idx == -1) {
                            String fromUri = serviceItem.uri;
                            if (newPlaylist.items != null && fromUri != null) {
                                for (int n = 0, count = newPlaylist.items.size(); n < count; n++) {
                                    if (fromUri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                        idx = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (newPlaylist.isValidIndex(idx)) {
                    newPlaylist.setCurrentIndex(idx);
                }
            }

            // The new list carries the service's player state before the service receives it.
            newPlaylist.playerState = audioService.getPlayerState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.resumePosition = 0;
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load Audio529577_playlist.json no older than maxAgeMillis; it answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.Hi1Music.Audio529577.PlaylistManager.action.LOAD",
                null,
                this,
                Audio529577_PlaylistManager.class);
        String filename = "Audio529577_playlist.json";
        intent.putExtra("com.example.Hi1Music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.Hi1Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * getPreferences file that holds listIndex and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.Hi1Music.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.example.Hi1Music.Audio529577.PlaylistManager.action.SAVE",
                null,
                this,
                Audio529577_PlaylistManager.class);
        String filename = "Audio529577_playlist.json";
        intent.putExtra("com.example.Hi1Music.PlaylistManager.extra.FILENAME", filename);

        // The playlist object goes to the manager through its static setter, not inside the
        // intent, so it must be set before the SAVE request starts.
        Audio529577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound and its playlist isSamePlaylist with this one; most UI
     * updates and all service receiver handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                // Without a bound cache service the item's cache state comes from
                // CacheItem.empty().
                CacheItem cacheItem = (audioCacheService != null)
                        ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
                boolean current = isPlayingPlaylist() && playlist.isCurrent(index);
                boolean playing = current && audioService.isPlaying();
                boolean pending = cacheItem.status == CacheItem.CacheStatus.QUEUED
                        || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING;
                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() && !cacheItem.downloaded
                        && !pending) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (pending) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(playing ? 16 : 14, index, 0,
                        playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
                if (playing || (current && audioService.isPaused())) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null && (current || cacheItem.downloaded)) {
                    menu.add(18, index, 0, R.string.audio_context_menu_restart);
                }
                if (cacheItem.downloaded) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.Hi1Music.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.example.Hi1Music.extra.STATE");
                intent.getIntExtra("com.example.Hi1Music.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; valueOf throws on null or an
                // unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(
                        playerStateString);
                switch (playerState) {
                    // While preparing, the title shows the service's now-playing text, pause is
                    // offered, and the seek bar and time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showTrackTitle();

                        // set the seek bar to the beginning
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the progress resets and a real title is blanked; the no_track
                    // placeholder stays, so "Song" becomes "" but no_track is kept.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        showTrackTitle();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        showTrackTitle();

                        break;

                    // A pause swaps the buttons and starts blinking the current time; Playing
                    // later stops the blink through showTrackTitle.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // start the blink timer
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // update row in list to reflect state (playing, paused, etc.)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.Hi1Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.Hi1Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String positionText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(positionText);
                }
            } else if ("com.example.Hi1Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while the service is stopped, new text is blanked
                // unless the title currently shows the placeholder.
                String nowPlaying = intent.getStringExtra("com.example.Hi1Music.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.example.Hi1Music.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.Hi1Music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.Hi1Music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.Hi1Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.Hi1Music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.Hi1Music.Audio529577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one that isSamePlaylist with the old local list.
                boolean fromService = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio529577_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Modes from preferences override the ones stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    startPlaylistSync();
                    // The loaded list is written back through the manager; the PLAYLIST_SAVED
                    // broadcast that follows triggers nothing.
                    savePlaylist();
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.example.Hi1Music.Audio529577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.example.Hi1Music.Audio529577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as a load, except that nothing is saved here (the expand request
                // asked the manager to save) and the spinner is hidden even when no playlist came
                // back.
                boolean fromService = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio529577_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    startPlaylistSync();
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.example.Hi1Music.Audio529577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.Hi1Music.Audio529577.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING needs a reaction,
                // hiding the spinner started by expandPlaylist.
                String sentStatus = intent.getStringExtra("com.example.Hi1Music.PlaylistManager.extra.STATUS");
                if (sentStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sentStatus);
                    switch (status) {
                        default:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files and playback state off the main thread. Download flags
     * are checked against file existence, queued downloads start when online, stale PLAYING or
     * STREAMING marks become STOPPED, and the service's current track gets its live status.
     * onPostExecute redraws only if something changed.
     */
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and services
         * through it.
         */
        Audio529577 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist localList = activity.playlist;
            AudioCacheService cacheSvc = activity.audioCacheService;
            if (localList != null && cacheSvc != null) {
                boolean changed = false;

                boolean externalStorageMounted;
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, because files are only checked for existence.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageMounted = true;
                } else {
                    externalStorageMounted = false;
                }

                boolean online = NetworkChecker.isOnline();
                AudioService svc = activity.audioService;
                if (svc != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(svc.getPlaylist());
                    AudioItem item = (samePlaylist ? svc.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem localItem = activity.playlist.getItem(position);
                        if (localItem != null) {
                            String fromUri = localItem.uri;
                            boolean samePosition = false;
                            if (item != null && localItem.uri != null &&
                                    item.uri != null) {
                                // Both URIs are normalised and compared ignoring case to decide
                                // whether this row is the service's current track.
                                String localUri = AudioItem.normalizeUri(localItem.uri);
                                String serviceUri = AudioItem.normalizeUri(item.uri);
                                samePosition = localUri.equalsIgnoreCase(serviceUri);
                            }

                            if (cacheSvc.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheSvc.getItem(fromUri);
                                // A downloaded record whose file is gone or unreachable loses its
                                // flag; a DOWNLOADED status without the flag gains it if the file
                                // exists, or drops to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    // verify the file still exists
                                    if (!(externalStorageMounted
                                            && activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheSvc.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // verify the file still exists
                                    if (externalStorageMounted
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheSvc.setItemDownloaded(fromUri, true);
                                    } else {
                                        cacheSvc.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading when the network is up, provided
                                // they are still downloadable and not live streams.
                                if (online && status == CacheItem.CacheStatus.QUEUED) {
                                    if (localItem.isDownloadable() && !localItem.trackType.isLiveStream()) {
                                        cacheSvc.downloadItem(localItem.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current track becomes STOPPED.
                                    if (!samePlaylist || !samePosition) {
                                        cacheSvc.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (samePlaylist && samePosition) {
                                if (svc.isPlaying()) {
                                    if (svc.isStreaming()) {
                                        cacheSvc.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheSvc.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (svc.isPaused()) {
                                    cacheSvc.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-existence checks run.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem localItem = activity.playlist.getItem(position);
                        if (localItem != null) {
                            String fromUri = localItem.uri;
                            if (cacheSvc.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheSvc.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // verify the file still exists
                                    if (!(externalStorageMounted
                                            && activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheSvc.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // verify the file still exists
                                    if (externalStorageMounted
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheSvc.setItemDownloaded(fromUri, true);
                                    } else {
                                        cacheSvc.setItemStatus(fromUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                return changed;
            }

            return false;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // No redraw after cancellation, since onStop cancels the task while the activity is
            // going away.
            if (!isCancelled()) {
                if (changed &&
                        activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the files once both the playlist and the cache service are known.
     */
    private void startPlaylistSync() {
        if (playlist != null && audioCacheService != null) {
            // A new task per call; the field keeps the latest so onStop can cancel it.
            playlistSyncTask = new PlaylistSyncTask();
            playlistSyncTask.activity = this;
            playlistSyncTask.execute();
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise fileName is checked as
     * a path with File.exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon with the inactive tint, SHUFFLE keeps the current
     * icon with the accent tint, and any other mode falls back to the plain inactive icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * color; OFF and unknown modes show the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), so
     * refreshPlaylistView can scroll back; with a playlist it also saves the player state name and
     * current index. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == -1) {
                firstCompletelyVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstCompletelyVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The label is looked up on first use and reused afterwards; nothing happens if the layout
     * lacks it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Stops the blink and leaves the current time visible; without a found time view the timer
     * keeps running.
     */
    private void showTrackTitle() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps repeated pause broadcasts from posting the blink runnable more than
     * once.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Looks up the seek bar if needed, then shows zero progress and "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Moves the local cursor, then reads the item from the adapter's playlist. Only when that item
     * exists and the service is known does the service get the playlist and a PLAY intent for the
     * index; otherwise no playback starts. trackTitleView is dropped so the title is looked up
     * again.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeOnPrepare(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio529577.this, audioService.getClass());
                intent.putExtra("com.example.Hi1Music.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // If the connection is not live yet, the same intent is used to bind again;
                // onServiceConnected then redraws the player.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call because onStop nulls it. With the service on this
     * playlist it enables seeking, sets max and times from the service, refreshes the title only
     * when none is shown yet, and starts the once-a-second poll while playing; otherwise it shows
     * the disabled no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view was found yet, no status
                    // exists, or the placeholder is showing, so an error message set by a
                    // broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String currentTime = "0:00";
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the bar and label show zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        currentPosition = 0;
                        seekBar.setProgress(currentPosition);
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service plays this playlist; the
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                showTrackTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the recorded request even when there is no menu item to collapse.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to the service and the local playlist, retints the indicator and saves the
     * name under REPEAT_MODE for getRepeatMode; a toast appears only for non-empty feedback, which
     * the options menu never passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences state = getPrefs();
        if (null != state) {
            SharedPreferences.Editor edit = state.edit();
            if (null != edit) {
                edit.putString("REPEAT_MODE",
                        repeatMode.name());
                edit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * statusText is updated even when no title view can be found, so later comparisons and the
     * saved state see the newest text.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * The local playlist reshuffles, and the service's playlist takes a copy of the same order
     * when the sizes match or the service has no items. For example, an order of 5 entries is
     * copied to a 5-item service list, while a 6-item list shuffles itself. The mode is saved
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse our shuffle order when it fits the service's list
                boolean copied = false;
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences state = getPrefs();
        if (null != state) {
            SharedPreferences.Editor edit = state.edit();
            if (null != edit) {
                edit.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                edit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Reuses one toast so a new message replaces the text of the current one.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service plays
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingNow = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
