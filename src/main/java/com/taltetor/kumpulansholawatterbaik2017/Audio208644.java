/*
 * Shows a list of audio tracks and controls a bound playback service, both by sending it action
 * intents and by calling it directly. Each track row has context actions: set it as a ringtone,
 * notification or alarm sound, share it, show its info, and manage its cache. The playlist comes
 * from one of two places. It is built straight from resource arrays, or a playlist manager service
 * loads or expands it and reports back through broadcasts to PlaylistManagerReceiver. It is then
 * reconciled with the playlist the audio service already holds. Playback changes reach the screen
 * through AudioServiceReceiver and a seek-bar updater that runs once a second. Shuffle and repeat
 * modes persist in shared preferences, and the track-info flow uses managed dialogs, whose fields
 * onPrepareDialog copies into the view.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own TrackAdapter
 * callback target, so row taps and long presses land in onTrackClick and onTrackContextMenu here.
 */
public class Audio208644 extends AndromoActivity
        implements View.OnClickListener, TrackAdapter.ItemClickListener,
                   TrackAdapter.ContextMenuListener {

    private static boolean isFirstRun = true;

    /**
     * Static, so every instance shares one helper; it is read only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentHelper =
        new AndromoActivity.ActivityHelper();

    /**
     * The storage request codes double as the sound-type selector: requestStorageAndSetSound and
     * onRequestPermissionsResult map 1, 2 and 3 to ringtone, notification and alarm, while 50
     * marks the write-settings screen result in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog and removeDialog; they share numbers with the request
     * codes above, but dialog ids and request codes are looked up separately and do not collide.
     */
    private static final int PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    // Saved Instance State
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String BAD7_HTML_STRING = "LastBad7Html";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATUS_TEXT = "StatusText";
    private final static String START_PROGRESS = "StartProgressWhenActionReady";
    private final static String SHOW_REFRESH = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only while the info dialog is up and its view exists; onCreate reads it with a
     * default of 0.
     */
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Group identifiers for context menus
    private final static int TRACK_INFO_GROUP = 6;
    private final static int RINGTONE_GROUP = 1;
    private final static int NOTIFICATION_GROUP = 2;
    private final static int ALARM_GROUP = 3;
    private final static int SHARE_GROUP = 4;
    /**
     * Cache, queue and transport groups; onContextItemSelected handles each of these, acting on
     * the track whose position is carried as the menu item id.
     */
    private final static int CACHE_DOWNLOAD_IMMEDIATE_GROUP = 11;
    private final static int CACHE_DOWNLOAD_LATER_GROUP = 12;
    private final static int CACHE_DELETE_GROUP = 13;
    private final static int PLAY_NEXT_GROUP = 14;
    private final static int APPEND_GROUP = 15;
    private final static int PAUSE_GROUP = 16;
    private final static int STOP_GROUP = 17;
    private final static int RESET_GROUP = 18;
    private final static int CLEAR_CACHE_GROUP = 19;

    /**
     * Toolbar swatch color, painted on the music controls background when onToolbarSwatchReady
     * gets a real color.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives a
     * configuration change and can be compared with the no_track string.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and nulled in onDestroy; a disconnect clears serviceBound
     * but leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null unless cacheConnection has connected; every cache action checks it and falls back to
     * starting the cache service with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The info dialog content lives in these fields rather than in the view, so a recreated dialog
     * after rotation can be refilled by onPrepareDialog from the saved bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the progress dialog flow is pending, and it
     * is parcelled into the saved state so a restore can pick it up.
     */
    AudioItem infoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Url last recorded for a live stream's HTML info, compared by isNewHtml; volatile makes a
     * write on one thread visible to reads on another.
     */
    volatile String lastHtml;

    /**
     * True when the track resources need the playlist manager to load or expand them; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Cleared once the first-track decision has been made, either in the service connection or in
     * refreshPlaylistView.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, null until the options menu is built or when the refresh entry was
     * removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction request made before the menu existed, so onCreateOptionsMenu
     * can replay it; saved across configuration changes.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; after a match with the service it may be the very same object the
     * service holds.
     */
    private Playlist playlist;
    private AudioCacheStore pendingTask;

    /**
     * Views are looked up lazily and cached; onStop drops seekBar and trackTitleView, and
     * playTrackAt drops trackTitleView so updateSeekBar fetches the title again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getAppTitleRes and the share
     * fallback passes it to AppInfo.getAppName.
     */
    int iconStyle = -1;
    /**
     * Sound request remembered across the permission round trip; -1 in both means nothing is
     * pending, and every deny, cancel or result path resets them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Start as translucent white; applyThemeColors replaces both from the toolbar theme or the
     * swatch text color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindRequested stops onStart from binding again while a bind is still in flight; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both adding the matching context menu entry and acting on it when chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinker: the runnable applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Reconciles the activity's playlist with the service's once the bind completes, since either
     * may be ready first.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the cast assumes this connection
            // is bound only to AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceRef.get());
            serviceBound = true;
            // Syncs the seek bar at once, before the playlist reconciliation below.
            updateSeekBar();

            // A service already paused when the bind completes starts the blinking time display
            // right away, without waiting for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: an empty service takes this playlist without starting; a matching
            // service playlist is adopted so both sides share one object and the adapter is
            // repointed; a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Start offset reset to 0 and play-active flag cleared, the same pair used
                    // wherever a playlist is handed to the service.
                    audioService.startPosition = 0;
                    audioService.setPlayActive(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayActive(false);
                    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // pendingPlaylistRefresh is true only after a fresh create. It is cleared only
                // here or in refreshPlaylistView, whichever first finds both a playlist and a
                // service. That way the first track starts once, whichever of the bind and the
                // playlist load finishes last, and by the same rule: the service is stopped, or
                // paused on another playlist.
                if (pendingPlaylistRefresh) {
                    // Example: service stopped, so track 0 plays; paused on another playlist, so
                    // track 0 of this one plays; paused on this playlist or still playing, so
                    // nothing is restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                        playTrackAt(0);
                    }
                    pendingPlaylistRefresh = false;
                }
            }
            // Indicators are drawn from the stored preference values, not from the service's
            // playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still points to the old service object.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, which marks itself bound and clears the pending task on
     * disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = ((AudioCacheService) binder.serviceRef.get());
            cacheBound = true;
            // Points the cache service at this activity's own cache file.
            cacheService.switchCache("Audio208644_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes the runs alternate; since blinkVisible starts
                // false, the first run hides the time.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Posted on the seek bar, so it runs on the UI thread; it reschedules itself every 1000 ms
     * only while the service is playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 means none is known; it is passed on to the bar while
                        // the text shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the listening_to string for an item. Example: title "Intro", album "Live", no artist
     * or year gives "Intro (Live)"; a remote item then gets a space and its uri added. With no
     * title the uri alone is used, and a null item formats the string with empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackText = item.title;
            if ((trackText != null) && (trackText.length() > 0)) {
                nowPlayingText = trackText;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, with the parts joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request, then either acts at once when storage permission is held or asks for it
     * with the sound type as request code, so onRequestPermissionsResult can map the code back and
     * use pendingPosition.
     */
    private void requestStorageAndSetSound(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int result = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // pendingType still equals the type passed in, since
                                        // nothing else changes it while this dialog is open.
                                        ActivityCompat.requestPermissions(Audio208644.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                    // Cancel and any other button both drop the pending request,
                                    // so a later permission result cannot act on stale values.
                                    default :
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing but
            // still clears the pending values.
            switch (type) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE :
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION :
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM :
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default :
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with maxAge in milliseconds; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.action.LOAD",
            null, this, Audio208644_PlaylistManager.class);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME",
            "Audio208644_playlist.json");
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /** Drops the pending track-info fetch. */
    void clearTrackInfo() {
        infoTask = null;
        infoItem = null;
    }

    /** The info dialog shows from its top. */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built anew from the fields when next shown. */
    void resetTrackInfoDisplay() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Clears the fetch fields first, so a cancel or a state save no longer sees a pending fetch.
     * The dialog work is then posted to the handler, so it runs on the handler's thread whichever
     * thread calls this.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a fresh one.
                    removeDialog(PROGRESS_DIALOG);
                    // A null result, or the empty() result (compared by reference), takes the
                    // plain-title branch with no stream status block.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Radio X" and song title "Song" give "Radio X",
                            // two line breaks, then "Song".
                            trackInfoTitle = item.title +
                                newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status block: online when streamStatus is non-zero, else offline, then
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        trackInfoShoutcast =
                            (result.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newline
                            + getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on only tints the current drawable in the active color; sequential also resets the
     * drawable and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SHUFFLE :
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and reshuffles it when turning shuffle on, then
     * updates the service's playlist, the indicator and the stored preference, and finally shows
     * the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references are the same object, it was already shuffled above and
                // hasSameOrder holds, so it is not shuffled twice; a separate copy in another
                // order gets its own shuffle.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(
            "com.taltetor.kumpulansholawatterbaik2017.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK get their own icons tinted in the active color; OFF and anything
     * else show the plain repeat icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service even when it plays another playlist, then to this playlist,
     * the indicator and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(
            "com.taltetor.kumpulansholawatterbaik2017.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * One listener serves both buttons; callers switch on the button id passed to onClick.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist matches this one; a
     * service playing another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldPause = false;
        if (isPlaying) {
            shouldPause = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with an empty uri; otherwise checks that the file exists at
     * the service's cache path for that uri.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null url that differs from lastHtml; while lastHtml is null, every non-null
     * url counts as new.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) && (!url.equals(lastHtml)));
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult then checks canWriteSettings and continues with the pending type and
     * position.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE :
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.taltetor.kumpulansholawatterbaik2017"));
                            startActivityForResult(i, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE :
                        default :
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a service or a new playlist; a service with no playlist just
        // receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist is another object, it is handed over only if it
                // matches the new one; the current index is carried across so playback stays on
                // the same track.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // the same item and then by uri. Example: index 3 is stale and the item now
                    // sits at 5, so indexOf gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so the list rows show the same state the service is
                // in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored, and the single Toast is created on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means the active color is taken from the toolbar theme's text color; any other
     * value is used as given. The inactive color is derived from the active one when the theme
     * resolves, else it equals it, and both tint the playback controls.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.activeColor = activeColor;
        }

        inactiveColor = this.activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and phone support when setting a ringtone. Each failure shows its own toast, and success
     * starts SetRingtoneService with the item, the folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(position)) {
                    selected = playlist.getItem(position);
                }
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(Audio208644.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs telephony; a missing TelephonyManager counts as
                        // supported, and only PHONE_TYPE_NONE blocks it.
                        if (!isPhoneSupported() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio208644.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(Audio208644.this, SetRingtoneService.class);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.AUDIO_ITEM",
                                selected);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(Audio208644.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio208644.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio208644.this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the playlist's current index, then takes the item from the adapter. With a service
     * present it hands the playlist over and sends a play intent with the track index. Without a
     * bound connection it also binds with that same intent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if (adapter != null) {
            selected = (AudioItem) adapter.getItem(position);
        }
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayActive(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio208644.this, audioService.getClass());
                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes updateSeekBar fetch the now-playing text
                // from the service again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only ringtone, notification and alarm are accepted; any other type throws
     * IllegalArgumentException, and setAsSound passes only these three.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw(new IllegalArgumentException("Invalid type: " + type));
        }
        return name;
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still has the
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Describes the playlist by id, load mode, the stored modes and the owner class, then asks the
     * manager to expand the four resource arrays and save the result to the JSON file. It also
     * shows the refresh progress; PLAYLIST_EXPANDED or an ERROR broadcast later hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio208644_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio208644/playlist_685203_517578_208644";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Handed over through a static setter before startService, so it is in place before the
        // EXPAND intent is sent.
        Audio208644_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio208644_track_files);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio208644_track_titles);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio208644_track_descriptions);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio208644_track_types);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME",
            "Audio208644_playlist.json");
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * saved list index. The pending first-track check runs only when both a playlist and a service
     * exist; otherwise it waits for the service connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio208644));
            } else {
                TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = Audio208644.this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is written by savePlaybackState; 0 is used when none is stored.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingPlaylistRefresh) {
                if (playlist != null) {
                    if (audioService != null) {
                        // Same rule as in the service connection: play track 0 when the service is
                        // stopped, or when it is paused on another playlist.
                        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playTrackAt(0);
                        } else if (audioService.isPaused()) {
                            if (!playingThisPlaylist){
                                playTrackAt(0);
                            }
                        }
                        pendingPlaylistRefresh = false;
                    }
                }
            }
        }
    }

    /**
     * The stored name defaults to OFF, so the fallbacks below run only when no preferences object
     * is returned; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.taltetor.kumpulansholawatterbaik2017.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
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
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
            "com.taltetor.kumpulansholawatterbaik2017.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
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

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = Audio208644.this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service and a playlist exist and the service's playlist matches this one;
     * most controls use it to decide whether to act on the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From API 23 the system write-settings grant is checked; earlier versions need no grant and
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Forces the time visible after stopping, so a stop during the hidden phase does not leave it
     * blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPhoneSupported() {
        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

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
     * Always looks the seek bar up again. It enables the bar only while the service plays this
     * playlist, fills max, position and total once the service is prepared, and starts the
     * once-a-second updater while playing. It also installs the drag listener and syncs the play
     * and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enableSeekBar = false;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                enableSeekBar = true;
                seekBar.setEnabled(enableSeekBar);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the view is not cached, for example after
                    // playTrackAt or onStop dropped it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    // -1 from getDuration shows as 0:00 rather than a formatted time.
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        // Only user drags seek; the setProgress calls made by the updater and the
                        // receivers arrive with fromUser false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playingThisPlaylist = isPlayingCurrentPlaylist();
                                // Dragging while the service plays another playlist changes only
                                // the time text here, not the playback position.
                                if (playingThisPlaylist) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(enableSeekBar);
            }
        }
    }

    /**
     * Puts this playlist into the manager's static slot before starting the SAVE action, so it is
     * in place before the save intent is sent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.action.SAVE",
                null, this, Audio208644_PlaylistManager.class);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME",
            "Audio208644_playlist.json");
        Audio208644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both indicators come from the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the track position as its item id, which onContextItemSelected reads
     * back. The track info entry is added only for a non-null item, and the ringtone entry only on
     * phone-capable devices.
     */
    @Override
    public final void onTrackContextMenu(
            ContextMenu menu, int trackPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackPosition)) {
                AudioItem selectedItem = playlist.getItem(trackPosition);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(TRACK_INFO_GROUP, trackPosition, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (isPhoneSupported()) {
                        menu.add(RINGTONE_GROUP, trackPosition, Menu.NONE,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(NOTIFICATION_GROUP, trackPosition, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(ALARM_GROUP, trackPosition, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(SHARE_GROUP, trackPosition, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208644_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.canCreateActivity(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After returning from the settings screen, a grant continues to the storage step, which may
     * prompt again; a denial drops the pending request.
     */
    @Override
    protected void onActivityResult(
            int requestID, int resultCode, Intent intent) {
        if (requestID == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                // Permission granted.
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    requestStorageAndSetSound(pendingType, pendingPosition);
                }
            } else {

                // Permission denied.
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestID, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the playlist over and starts the track at the playlist's current
                // index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio208644.this, audioService.getClass());
                    int trackPosition = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TRACK_INDEX",
                        trackPosition);
                    intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, Audio208644.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, Audio208644.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, it steps to the previous track; otherwise
                // only this playlist's index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                        null, Audio208644.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio208644.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, Audio208644.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio208644.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position. Menus without a position go to super, and unknown groups
     * return super's answer directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        // The write-settings grant is sought first, then storage; each sound type
                        // follows this same two-step path.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(
                                PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(
                                PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(
                                PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(
                                PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                case ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(
                                PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(
                                PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    break;
                case SHARE_GROUP:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);
                                // Fallback share text naming the app, used when the built text is
                                // empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, iconStyle));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // infoItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch for the progress dialog.
                            infoItem = selectedItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case CACHE_DOWNLOAD_IMMEDIATE_GROUP:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams are downloaded; the bound
                        // service is called directly, otherwise a DOWNLOAD intent with AUTOPLAY
                        // true starts the cache service.
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(cacheItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI",
                                    cacheItem.uri);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CACHE_DOWNLOAD_LATER_GROUP:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        // Same as the immediate download, but the fallback intent carries AUTOPLAY
                        // false.
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(cacheItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI",
                                    cacheItem.uri);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CACHE_DELETE_GROUP:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem cacheItem = playlist.getItem(position);
                            if (cacheItem != null) {
                                cacheService.cancelDownload(cacheItem.uri);
                            }
                        }
                    }
                    break;
                // Both queue groups start the chosen track at once through playTrackAt.
                case PLAY_NEXT_GROUP:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case APPEND_GROUP:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP:
                    // Pause and stop act only when the chosen row is the current track of this
                    // playlist and the service is playing this playlist.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playingThisPlaylist =
                                playlist.matches(audioService.getPlaylist());
                            if (playingThisPlaylist) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setPlayActive(false);
                                    startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
                                }
                            }
                        }
                    }
                    break;
                case STOP_GROUP:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playingThisPlaylist =
                                playlist.matches(audioService.getPlaylist());
                            if (playingThisPlaylist) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setPlayActive(false);
                                    startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
                                }
                            }
                        }
                    }
                    break;
                // The current track of the playing playlist is seeked to 0 and its cached progress
                // reset. Any other track has only its cached progress reset, and only with a bound
                // cache service. The list is redrawn whenever something changed.
                case RESET_GROUP:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean shouldNotify = false;
                            if (playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setPlayActive(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }
                                shouldNotify = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                shouldNotify = true;
                            }
                            if (shouldNotify) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or falls back to a DELETE intent for
                // the item's uri.
                case CLEAR_CACHE_GROUP:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI",
                                    cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Builds the controls and the list, restores the dialog and menu state from the bundle, then
     * picks how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio208644_activity_title);

        // Replace controls stub with actual views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set in the inflated layout instead of replacing it with an
            // inflated id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconStyle == -1) {
            iconStyle = AppInfo.getAppTitleRes(this);
        }
        boolean isShowingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(BAD7_HTML_STRING);
            infoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A restored activity counts as showing a dialog if the info dialog was open or a
            // fetch was pending.
            isShowingDialog = (infoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SHOW_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        // A restore after rotation never auto-starts the first track; only a fresh create does.
        pendingPlaylistRefresh = (savedInstanceState == null);
        // While the manager is already loading or expanding, no new request is sent; the pending
        // result reaches PlaylistManagerReceiver.
        boolean isLoadingOrExpanding = Audio208644_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            // An expandable playlist is loaded from its saved JSON; any other is built at once
            // from the four resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio208644_track_types, R.array.Audio208644_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the cache age limit while track info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !isShowingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio208644/playlist_685203_517578_208644";
                expander = expander.withResources(this,
                    R.array.Audio208644_track_files,
                    R.array.Audio208644_track_titles,
                    R.array.Audio208644_track_descriptions,
                    R.array.Audio208644_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh create while the manager is busy, expandability and the refresh entry are
            // worked out here; after a restore they come from the bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio208644_track_types, R.array.Audio208644_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio208644_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and kept until removeDialog. The info dialog inflates
     * a fresh view into trackInfoView, and its OK button and cancel both clear showingTrackInfo.
     * The progress dialog is indeterminate, and cancelling it stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder adb =
                    new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = adb.create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a live fetch is cancelled and the dialog removed; with no task,
                        // cancelling just dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is always shown as an action with its icon. The refresh entry stays only while
     * needRefreshAction holds, and a deferred refresh progress is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
               showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running info fetch so its callback does not reach a destroyed activity's
        // dialogs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // A prepared service gives its now-playing text, skipped when empty or equal to
                // no_track, followed by the uri for remote items; otherwise the text is built from
                // this playlist's current item.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0) &&
                            (!trackText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                // Any empty result falls back to naming the app.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this,
                        iconStyle));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        Audio208644.this, audioService.getClass()));
                }
                break;
            case R.id.refresh :
                // Saves the scroll and state before re-expanding from resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio208644.this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Not consumed, so super also sees the item after the mode is set.
                consumed = false;
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off :
                // Repeat choices need a playlist; without one the item is passed to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Runs every time a managed dialog is shown. The info dialog is refilled from the fields,
     * hiding each heading, line and text group whose value is empty. The progress dialog starts
     * the fetch for infoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View b7ArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View b7ArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView b7ArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (b7ArtistHeading != null) {
                            b7ArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (b7ArtistLine != null) {
                            b7ArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (b7ArtistText != null) {
                            b7ArtistText.setText(trackInfoArtist);
                            b7ArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (b7ArtistHeading != null) {
                            b7ArtistHeading.setVisibility(View.GONE);
                        }
                        if (b7ArtistLine != null) {
                            b7ArtistLine.setVisibility(View.GONE);
                        }
                        if (b7ArtistText != null) {
                            b7ArtistText.setVisibility(View.GONE);
                        }
                    }

                    View b7AlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View b7AlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView b7AlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (b7AlbumHeading != null) {
                            b7AlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (b7AlbumLine != null) {
                            b7AlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (b7AlbumText != null) {
                            b7AlbumText.setText(trackInfoAlbum);
                            b7AlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (b7AlbumHeading != null) {
                            b7AlbumHeading.setVisibility(View.GONE);
                        }
                        if (b7AlbumLine != null) {
                            b7AlbumLine.setVisibility(View.GONE);
                        }
                        if (b7AlbumText != null) {
                            b7AlbumText.setVisibility(View.GONE);
                        }
                    }

                    View b7YearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View b7YearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView b7YearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (b7YearHeading != null) {
                            b7YearHeading.setVisibility(View.VISIBLE);
                        }
                        if (b7YearLine != null) {
                            b7YearLine.setVisibility(View.VISIBLE);
                        }
                        if (b7YearText != null) {
                            b7YearText.setText(trackInfoYear);
                            b7YearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (b7YearHeading != null) {
                            b7YearHeading.setVisibility(View.GONE);
                        }
                        if (b7YearLine != null) {
                            b7YearLine.setVisibility(View.GONE);
                        }
                        if (b7YearText != null) {
                            b7YearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it happens after the new text has had a
                            // chance to lay out; scrolling before that could stop short of the
                            // saved offset.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Non-live items use an asset or a network info task. A live stream fetches HTML info
            // only when its url is new, and otherwise shows the dialog at once with an empty
            // result.
            AudioItem item = infoItem;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    infoItem = item;
                    TrackInfoCallback callback = new Audio208644_TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(
                            callback);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            // A dialog restored before the playlist loads again has no folder.
                            String directory = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" open the asset
                            // "tracks/a.mp3"; a null or empty folder uses the uri alone.
                            if ((directory != null) && !"".equals(directory)) {
                                uri = directory + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Audio208644_ShowWithoutInfoTask(this, item));
                            }
                        }
                    } else {
                        NetworkTrackInfoTask task = new NetworkTrackInfoTask(
                            callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    if (isNewHtml(item.uri)) {
                        infoItem = item;
                        Audio208644_TrackDownloadCallback callback = new Audio208644_TrackDownloadCallback(this, item);
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback, new Audio208644_UnableToGetInfoToast(this));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
            } else {
                // With no item to fetch, a toast saying the info is unavailable is posted instead.
                if (handler != null) {
                    handler.post(new Audio208644_UnableToGetInfoToast(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem option = subMenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                MenuItem option = null;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        option = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        option = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                        option = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    default:
                        option = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first result entry is checked. The pending values are cleared whatever the outcome,
     * including for codes handed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestID, String[] permissions, int[] results) {
        switch (requestID) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE :
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION :
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM :
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default :
                super.onRequestPermissionsResult(requestID, permissions, results);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. A manager status of EXPANDED expands again,
        // SAVED reloads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio208644_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Set when the activity is being kept for a configuration change; onPause clears it.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // infoItem is saved only while a fetch is pending, so a restore with none leaves it null.
        if (infoItem != null) {
            savedState.putParcelable(GETTING_TRACK_INFO, infoItem);
        }
        savedState.putString(BAD7_HTML_STRING, lastHtml);
        savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view and saved only while the info dialog is
        // showing; otherwise no value is stored and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(START_PROGRESS, startProgressWhenReady);
        savedState.putBoolean(SHOW_REFRESH, needRefreshAction);
        savedState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from PodcastPreferences each time the activity becomes
        // visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action; bindRequested guards against a second bind
        // while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.audio.action.START",
                null, this, AudioService.class);
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when missing, and onStop unregisters and nulls all
        // three, so they are registered again on every start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.broadcast.STATE_CHANGED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the seek bar with whatever service is already known, before the new bind
        // completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio208644_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged; the body text color is passed
     * on, and -1 there makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /***
     * BroadcastReceiver that gets messages from the ringtone set service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /***
     * BroadcastReceiver that gets messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Loaded and expanded playlists replace the activity's playlist, using the stored modes
         * rather than the file's. A failed load falls back to expanding from resources, and an
         * expansion error hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handToService = true;
            String action = intent.getAction();
            if ("com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // && binds tighter than ||, so the playlist is not handed over when no service
                // exists or when the service holds one that does not match the current playlist.
                // This is checked before the loaded playlist replaces it.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio208644_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saved again so the stored file carries the current modes.
                    savePlaylist();
                    if (handToService) {
                        // handToService is true only with a non-null service, so no null check is
                        // needed here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A paused service on this playlist starts the blinking time display.
                        startBlinking();
                    }
                }
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing stored could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio208644_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden even when no expanded playlist is available.
                hideRefreshAction();
            } else if (!"com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.taltetor.kumpulansholawatterbaik2017.Audio208644.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                    "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING hides the
                    // refresh progress.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /***
     * BroadcastReceiver for messages from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /***
     * BroadcastReceiver that gets messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /***
         * Process messages from the audio service, especially status messages describing
         * position, state, and now-playing meta data.
         * @param context   The context associated with the Intent.
         * @param intent    The Intent describing the message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so this screen
            // shows only its own playback.
            if (isPlayingCurrentPlaylist()) {
                if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.STATE");
                    intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 0);
                    // The state name must match a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing :
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already counts as playing for the buttons, and the bar and
                            // time restart from 0.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped :
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop clears the title unless it already shows the no_track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing :
                            // updateSeekBar restarts the once-a-second updater, which stopped
                            // itself when playback paused.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused :
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so the row showing the current track's
                    // state updates.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                            "com.taltetor.kumpulansholawatterbaik2017.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlaying = intent.getStringExtra(
                        "com.taltetor.kumpulansholawatterbaik2017.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; when the service is stopped and the title is
                    // not already no_track, the title is blanked instead.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.taltetor.kumpulansholawatterbaik2017.broadcast.TRACK_CHANGED".equals(action)
                        && "com.taltetor.kumpulansholawatterbaik2017.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a missing message leaves the title as
                    // it was.
                    String error = intent.getStringExtra(
                        "com.taltetor.kumpulansholawatterbaik2017.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /***
     * Reconciles the cache entries of the playlist with the files on storage
     * and with the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground reads the owner's playlist and
         * services off the main thread.
         */
        Audio208644 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Missing files and a storage state that fails NetworkUtils.isStorageReadable both
                // clear the downloaded flag below; downloadAllowed gates the retry of queued
                // downloads.
                boolean deleteAllowed = NetworkUtils.isStorageReadable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                int count;
                int i;
                if (owner.audioService != null) {
                    boolean playingThisPlaylist =
                        owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = (playingThisPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty());
                    count = owner.playlist.size();
                    for (i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Example: downloaded is true and storage readable, but the file
                                // is missing, so the entry is marked not downloaded.
                                if (cacheItem.downloaded && !(deleteAllowed && owner.cacheFileExists(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are retried only when downloads are allowed, and
                                // only for cacheable items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Retry queued downloads
                                        owner.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                      state == CacheItem.CacheState.STREAMING) &&
                                      (!playingThisPlaylist || !currentTrack)) {
                                    // Update out-of-date track state
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // Sets the current track's state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged otherwise.
                            if (playingThisPlaylist && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files.
                    count = owner.playlist.size();
                    for (i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.contains(uri)
                                    && owner.cacheService.getItem(uri).downloaded
                                    && !(deleteAllowed && owner.cacheFileExists(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }

            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean cacheChanged = ((Boolean) result).booleanValue();
            // A cancelled task skips the redraw; otherwise the list redraws only when some entry
            // changed.
            if (!isCancelled()) {
                if (cacheChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
