/*
 * Screen that plays one fixed track list through AudioService and keeps the list, transport
 * buttons, seek bar and title in step with it. onCreate builds the playlist from the Audio209088
 * resource arrays, or asks Audio209088_PlaylistManager to load or expand it and picks up the
 * answer in PlaylistManagerReceiver. onStart binds the service and registers the receivers that
 * onStop unregisters; on connection the screen's list and the service's are reconciled.
 * Context-menu actions set sounds after a write-settings then storage permission chain, share,
 * manage cached downloads, or fetch track info shown through dialogs 3 and 2.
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
import android.text.format.DateUtils;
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

/**
 * The screen is its own click listener for the transport buttons and also TrackAdapter's
 * item-click and context-menu listener; refreshTrackList passes this screen for all three roles.
 */
public class Audio209088 extends AndromoActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the Up arrow may be shown.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();
    private static boolean sDefaultFlag = true;
    /**
     * Resource id of the app title, resolved from AppInfo in onCreate while it is still -1; the
     * share actions fall back to a text built from the app name it gives.
     */
    int appTitleRes = -1;
    int toolbarColor;
    /**
     * Pending sound request held while a permission answer is awaited: type 1 ringtone, 2
     * notification, 3 alarm, with the track index beside it. -1 in either means nothing is
     * pending, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast made on first use by showToast; later messages replace its text rather than making
     * a new toast.
     */
    private Toast toast = null;
    /**
     * Control colours, holding this start value until applyToolbarColors replaces them.
     * normalColor tints the buttons and labels; activeColor tints the shuffle and repeat
     * indicators while their mode is off.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most controls and menu
     * actions do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceBinding marks a
     * bindService call already made, so onStart does not bind again while one is under way; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches, each checked both when its context-menu entry is added and when the action
     * runs; shareMenuEnabled keeps or removes the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable will give the current-time label on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Handler on the thread that constructs the activity; showTrackInfo and onPrepareDialog post
     * their dialog work through it so that work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation noted at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Each receiver is registered in onStart only while its field is null and set back to null
     * when onStop unregisters it, so a non-null field means registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache service and its bound flag come from cacheConnection; the download and delete actions
     * fall back to starting AudioCacheService with an intent when the service is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Background pass of CacheSyncTask; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog: written by showTrackInfo and the Audio209088 callback
     * classes, read by onPrepareDialog whenever dialog 2 is shown, and carried across recreation
     * in the saved state. trackInfoScrollY is the description's scroll offset, applied after the
     * text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is filled until OK or cancel; while it is true onCreate loads
     * the playlist file with a zero max age, and onSaveInstanceState saves the dialog's scroll
     * offset.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched: set before showDialog(3) and read by onPrepareDialog to
     * choose the kind of fetch, and saved as "GettingTrackInfo" so a recreated screen knows a
     * fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch, kept so dialog 3's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewHtml treats as already tried, so onPrepareDialog skips the HTML fetch for it
     * and shows an empty result. volatile makes a write from another thread visible here; saved
     * and restored under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved as
     * "StatusText" so onCreate can put it back.
     */
    private String statusText;
    /**
     * Whether the resource arrays describe a list that Audio209088_PlaylistManager must expand;
     * such a list is loaded, refreshed and saved through the manager, while any other is built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created in onCreate; several paths dereference recyclerView without a null check, so the
     * layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, non-null only while the menu keeps it, which needs refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressActive records that refresh progress should show but the menu item did not exist
     * yet, so onCreateOptionsMenu expands it then. refreshPending keeps the refresh item in the
     * menu.
     */
    private boolean progressActive;
    private boolean refreshPending;
    /**
     * Looked up once and kept for the life of the activity; onStop does not clear them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This screen's list. It may be replaced by the service's own instance on connection, or by
     * the manager's loaded or expanded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private AudioCacheStore trackDetails;
    /**
     * seekBar and trackTitleView are cleared in onStop and looked up again later; a null
     * trackTitleView also tells updateSeekBar to write the service's now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Binding to AudioService: the binder is a ServiceBinder whose serviceRef yields the service
     * instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when it connects starts the blinking time label at
            // once, without waiting for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service holds a non-empty list matching this one, the screen adopts the
            // service's instance and points the adapter at it, so both work on the same object and
            // current index. When the service holds no list or an empty one, this screen's list is
            // handed over. A non-empty list that does not match is left alone and the service
            // keeps it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayActive(false);
                        TrackAdapter trackadapter = (TrackAdapter) recyclerView.getAdapter();
                        if (trackadapter != null) {
                            trackadapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayActive(false);
                }
                // needsRefresh is true only on a fresh launch (no saved state). It starts the
                // first track once, when the service is stopped or paused on another list, and is
                // then cleared.
                if (needsRefresh) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                        playTrackAt(0);
                    }
                    needsRefresh = false;
                }
            }
            // The indicators show the saved modes, since loadShuffleMode and loadRepeatMode read
            // preferences before the list or the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService: on connect it points the service at this screen's own
     * cache file "Audio209088_cache.dat", and on disconnect it drops the cache references.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio209088_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            trackDetails = null;
        }
    };
    private TitleBlinker blinkTimer;
    /**
     * Updates the seek bar and time label while playing: each run reposts itself 1000 ms later
     * only while isPlaying is true, so the loop ends with playback and updateSeekBar starts it
     * again. A position of -1 goes to the bar as is while the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * The blink runnable does nothing until currentTimeView has been looked up; on each run it
     * applies blinkVisible and then inverts it.
     */
    public Audio209088()
    {
        // Toggles the current-time label while playback is paused
        blinkTimer = new TitleBlinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Lower-cases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item, wrapped in R.string.listening_to. A non-empty title gets
     * its non-empty artist, album and year in brackets, comma separated, and a remote item then
     * gets a space and its URI appended. With no title the URI alone is used, and with neither, or
     * a null item, an empty string is formatted in.
     */
    private String buildListeningText(AudioItem audioitem) {
        String text;
        if (audioitem != null) {
            text = audioitem.title;
            if (text != null && text.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String details;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Example: title "Song", no artist, album "Best" and year "2001" give "Song (Best,
                // 2001)"; title "Song" with only artist "Ali" gives "Song (Ali)".
                if (hasArtist || hasAlbum || hasYear) {
                    details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details = details + album;
                            if (hasYear) {
                                details = details + ", " + year;
                            }
                        } else
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    details = details + ")";
                    text = details;
                }
                // Only the titled branch appends the URI for remote items; the untitled branch
                // already uses the URI as the whole text.
                if (audioitem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioitem.uri;
                }
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioitem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, new Object[] {
                text
        });
    }

    /**
     * requestType is the request type (1 ringtone, 2 notification, 3 alarm) and index the track
     * index. Both are saved first, because the permission answer arrives later in
     * onRequestPermissionsResult or the rationale dialog, and only the saved values say what to do
     * then.
     */
    private void ensureStorageAndSetSound(int requestType, int index) {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        // With access already granted, the sound is set at once and the pending request is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Request type 3 (alarm) becomes sound type 4, while 1 and 2 pass through unchanged,
            // matching the 1, 2 and 4 that soundTypeName accepts.
            switch (requestType) {
                case 1:
                    setAsSound(index, 1);
                    break;

                case 2:
                    setAsSound(index, 2);
                    break;

                case 3:
                    setAsSound(index, 4);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialoginterface, int which) {
                            // Any answer but the two buttons, or a cancel, drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type doubles as the permission request code, so
                                    // onRequestPermissionsResult receives 1, 2 or 3 and reads the
                                    // track index from pendingRequestIndex.
                                    ActivityCompat.requestPermissions(Audio209088.this,
                                            new String[] {
                                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                            }, pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                            }
                        }
                    }, new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialoginterface) {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }
                    }
            );
        } else {
            // Without a rationale the request goes out directly with the type as request code; the
            // pending fields stay set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestType);
        }
    }

    /**
     * Asks Audio209088_PlaylistManager to expand the list afresh from the four resource arrays and
     * save it to Audio209088_playlist.json afterwards. The playlist built here carries only the
     * id, modes and owner class, and reaches the manager through the static setCurrentPlaylist
     * before the EXPAND intent is sent. The answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, while expandRefreshAction shows progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio209088_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.id = "Audio209088/playlist_685203_517578_209088";
        playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistexpander.shuffleMode = loadShuffleMode();
        playlistexpander.repeatMode = loadRepeatMode();
        playlistexpander.ownerClassName = getClass().getName();
        Audio209088_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio209088_track_files);
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio209088_track_titles);
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio209088_track_descriptions);
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio209088_track_types);
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME",
                "Audio209088_playlist.json");
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * maxAgeMillis is the maximum age passed as MAX_AGE_MILLISECS to the manager. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // On PLAYLIST_NOT_LOADED the receiver calls expandPlaylist, so a missing file, or one
        // older than the max age, ends in a fresh expansion.
        Intent intent = new Intent("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.action.LOAD", null,
                this, Audio209088_PlaylistManager.class);
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME",
                "Audio209088_playlist.json");
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Reads REPEAT_MODE from the shared "AudioActivity" preferences, defaulting to OFF. Because
     * getString is given a default, savedMode is non-null whenever the preferences exist, so the
     * playlist, service and OFF fallbacks run only if getSharedPreferences returns null. An
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedpreferences = getSharedPreferences(
                "com.taltetor.kumpulansholawatterbaik2017.AudioActivity", Context.MODE_PRIVATE);
        String name;
        Playlist.RepeatMode savedMode;
        if (sharedpreferences != null) {
            name = sharedpreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            savedMode = Playlist.RepeatMode.valueOf(name);
        } else {
            savedMode = null;
        }
        Playlist.RepeatMode repeatmode;
        if (savedMode != null) {
            repeatmode = savedMode;
        } else if (playlist != null) {
            repeatmode = playlist.repeatMode;
        } else if (audioService != null) {
            repeatmode = audioService.getRepeatMode();
        } else {
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Same scheme as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL; setShuffleMode
     * writes that key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        String name;
        Playlist.ShuffleMode savedMode;
        SharedPreferences sharedpreferences = getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            name = sharedpreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(name);
        } else {
            savedMode = null;
        }
        Playlist.ShuffleMode shufflemode;
        if (savedMode != null) {
            shufflemode = savedMode;
        } else if (playlist != null) {
            shufflemode = playlist.shuffleMode;
        } else if (audioService != null) {
            shufflemode = audioService.getShuffleMode();
        } else {
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * True only when the service is present, this screen has a list and Playlist.matches reports
     * it equal to the service's list; the seek bar, prev and next, and every service broadcast are
     * gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean playing;
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            playing = true;
        } else {
            playing = false;
        }
        return playing;
    }

    /**
     * True for a non-null URL other than lastHtml, false for null. Example: lastHtml "u1" and url
     * "u1" give false, so onPrepareDialog shows an empty result instead of fetching again.
     */
    private boolean isNewHtml(String url) {
        boolean isNew;
        if (url != null && !url.equals(lastHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }
        return isNew;
    }

    /**
     * Checks the file at the cache service's path for the URL; false when the service is missing
     * or the URL is null or empty.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Gives a newly loaded list to the service while keeping the playing place. If the service has
     * no list, the new one is handed over as is. If the service list is not identical to
     * this.playlist, which callers have already set to the new list, and does not match the new
     * list either, the method returns early and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept when it points at the service's
                    // current item; otherwise the new list is searched for that item, then for its
                    // URI, with -1 for none. Example: if entry 4 of the service list is not the
                    // current item and that item sits at 2 in the new list, index 2 is used. An
                    // invalid index leaves the new list's own index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's live state, so code that reads
                // playlist.playbackState sees the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores in this activity's own preferences the first fully visible row as "listIndex", 0 when
     * no row is fully visible, and with a list also its playback state name and current index;
     * refreshTrackList scrolls back to listIndex. Nothing is written before the layout manager
     * exists, and commit writes synchronously.
     */
    private void savePlaybackState() {
        int position;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Starts the track at index through the service. The index is set on this screen's list first
     * and the item is read from the adapter, so nothing plays when the adapter has no item there
     * or the service is not set yet. The list is handed to the service and its play action is sent
     * with TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem audioItem = trackAdapter != null ? (AudioItem) trackAdapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayActive(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing trackTitleView makes the next updateSeekBar look the view up again and
                // write the service's now-playing text into it.
                trackTitleView = null;
                // When not bound it binds with the same intent, and onServiceConnected then
                // refreshes the seek bar; when bound it refreshes now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Shows the current list: creates the adapter on first use with this screen as all three
     * listeners, otherwise hands the adapter the new list, then scrolls to the saved listIndex.
     */
    private void refreshTrackList() {
        SharedPreferences sharedpreferences;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackAdapter trackadapter = new TrackAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio209088);
                recyclerView.setAdapter(trackadapter);
            } else {
                TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.setPlaylist(playlist);
                }
            }
            sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                int listIndex = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same start as in onServiceConnected: whichever of the two runs first with both a
            // list and a service starts track 0 and clears needsRefresh, so the start happens once
            // whether the playlist or the service is ready first.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onTrackClick(int i) {
        if (i >= 0) {
            playTrackAt(i);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track index that onContextItemSelected reads back. An
     * item that cannot be read gets a generic header and no info entry, but the sound and share
     * entries are still added; an invalid index adds nothing.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextmenu.setHeaderTitle(audioItem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and telephony, in line with setAsSound
            // refusing ringtones without a phone.
            if (ringtoneEnabled && hasTelephony()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Names sound types 1, 2 and 4; any other value throws, so request type 3 must be turned into
     * 4 before it reaches here.
     */
    private String soundTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            case 4:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * index is the playlist index and type the sound type (1, 2 or 4). External storage must be in
     * the "mounted" state, because the file is written there.
     */
    private void setAsSound(int index, int type) {
        // Checks run in order: mounted storage, a playlist, a readable item, not a live stream,
        // and for type 1 a phone; the first failure shows its toast and stops. Only when all pass
        // is SetRingtoneService started with the item, the playlist folder and the type, and its
        // answer comes back as a broadcast to SetRingtoneReceiver.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                new Object[]{
                                        soundTypeName(type)
                                }), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{
                            soundTypeName(type)
                    }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers a dialog closed without either button.
     */
    private void showConfirmDialog(String message,
                                   android.content.DialogInterface.OnClickListener onclicklistener,
                                   android.content.DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Ignores null or empty text; one Toast is made on first use and only its text changes on
     * later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Drops the pending track-info fetch. */
    void clearTrackInfo() {
        // Only the references go here; the task itself is cancelled by dialog 3's cancel listener
        // or by onDestroy.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The info dialog shows from its top. */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built anew from the fields when next shown. */
    void resetTrackInfoDisplay() {
        removeDialog(2);
    }

    /**
     * The references are cleared on the calling thread, and the dialog work is posted to the
     * handler so it runs on the handler's thread.
     */
    void showTrackInfo(AudioItem item, DownloadResult downloadresult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // DownloadResult.empty() is compared with !=, so only an instance identical to
                    // what it returns counts as no info. With info, the title gets two line breaks
                    // and the song title, e.g. "Radio" and "Tune" give "Radio", a blank line,
                    // "Tune"; the stream text lists status (offline when streamStatus is 0),
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (downloadresult != null && downloadresult != DownloadResult.empty()) {
                        if (downloadresult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + downloadresult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder stringbuilder = new StringBuilder().append(downloadresult.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(
                                R.string.metadata_status_offline)).append(newline).append(getString(
                                R.string.metadata_current_listeners, new Object[]{
                                        Integer.valueOf(downloadresult.currentListeners),
                                        Integer.valueOf(downloadresult.uniqueListeners)
                        })).append(newline);
                        stringbuilder.append(getString(
                                R.string.metadata_peak_listeners, Integer.valueOf(downloadresult.peakListeners))).append(newline).append(getString(
                                R.string.metadata_max_listeners, new Object[]{
                                        Integer.valueOf(downloadresult.maxListeners)
                                })).append(newline);
                        trackInfoShoutcast = stringbuilder.append(getString(
                                R.string.metadata_bitrate, Integer.valueOf(downloadresult.bitrate))).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied in both branches, so values from an
                    // earlier file track never show beside stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses an existing dialog 2 and runs onPrepareDialog again, which
                    // rebuilds its contents from these fields.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The label is looked up only while the kept reference is null; when the view is missing the
     * call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored before the lookup, so the text reaches the saved state even when the
     * view is missing.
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

    private void updatePlayButtons(boolean playing) {
        boolean showPause;
        // The pause button shows only while playing this screen's list. Play and pause are never
        // visible together.
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On API 23 and later asks Settings.System.canWrite; earlier versions return true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        boolean hasPhone;
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as none.
        if (telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        } else {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Saves the pending request, then offers to open the system write-settings screen for this
     * package with request code 50, and onActivityResult picks the request up from the saved
     * fields. The negative button, any other answer or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.taltetor.kumpulansholawatterbaik2017"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets normalColor from the argument, or with -1 from the toolbar theme's text colour, keeping
     * the old value when the theme attribute is missing. activeColor is derived from it through
     * ThemeUtils.getInactiveColor, or equals it without the attribute. Buttons and labels get
     * normalColor; the shuffle and repeat indicators start with activeColor until their update
     * methods tint them again.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            normalColor = color;
        }
        activeColor = normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }
        // Each lookup may find nothing when the controls were not inflated; missing views are
        // skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(normalColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's, saves it under
     * PLAYLIST_MODE and updates the indicator. The service list is shuffled only when hasSameOrder
     * against this screen's list reports false, and with SEQUENTIAL neither list is reordered
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder;
                if (playlist != null) {
                    sameOrder = servicePlaylist.hasSameOrder(playlist);
                } else {
                    sameOrder = false;
                }
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getSharedPreferences(
                "com.taltetor.kumpulansholawatterbaik2017.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and this list, saves it under REPEAT_MODE and updates
     * the indicator; the menu paths pass a null message, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences(
                "com.taltetor.kumpulansholawatterbaik2017.AudioActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The list reaches the manager through the static setter before the SAVE intent is sent; the
     * receiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.action.SAVE", null, this,
                Audio209088_PlaylistManager.class);
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME",
                "Audio209088_playlist.json");
        Audio209088_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SEQUENTIAL, and any other mode but SHUFFLE, shows the shuffle icon tinted activeColor;
     * SHUFFLE keeps the current icon and tints it normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imagebutton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in activeColor; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS back to the repeat icon, both in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    imageview.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageview.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The bar is looked up on every call and enabled only while this screen's list is playing.
     * Once the service is prepared, its max is the duration, progress and labels come from
     * position and duration (-1 shows 0:00), the title is filled when trackTitleView was cleared,
     * and the one-second loop starts if playing. Otherwise the bar is disabled and the play
     * buttons are left as they are.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTime(TimeFormatter.format(time));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. A user drag seeks the service only
                // while this list is playing, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded now and nothing stays pending;
     * without it, progressActive asks onCreateOptionsMenu to expand it once the menu exists.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the item when it exists and always clears the pending flag.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                // Play hands this list to the service and starts its current index, or 0 without a
                // list, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                // With this list playing, prev and next go to the service; otherwise they only
                // move this list's current index and redraw the rows, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // Toggles from the saved mode: SEQUENTIAL turns to SHUFFLE, any other mode to
                // SEQUENTIAL.
                Playlist.ShuffleMode shufflemode = loadShuffleMode();
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                switch (repeatmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Codes 1, 2 and 3 come from ensureStorageAndSetSound and map to sound types 1, 2 and 4 for
     * the saved index; an empty grant array counts as a refusal. The pending fields are cleared
     * afterwards for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
     * now allowed and a request is pending, the chain goes on to the storage permission; if not,
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    ensureStorageAndSetSound(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id picks the action and the item id is the track index; an item id of -1 goes to
     * super. 11 downloads and plays, 12 downloads only, 13 cancels a download, 1 to 3 set a sound,
     * 14 and 15 play, 4 shares, 16 pauses, 17 stops, 18 rewinds, 19 deletes the cached file and 6
     * shows track info; other groups return super's answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        boolean handled = true;
        int i = menuitem.getItemId();
        if (i != -1) {
            switch (menuitem.getGroupId()) {
                default:
                    handled = super.onContextItemSelected(menuitem);
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        // Downloads need a cacheable item that is not a live stream. Without the
                        // bound cache service the same request goes to AudioCacheService as a
                        // DOWNLOAD intent whose AUTOPLAY extra matches the startDownload flag:
                        // true here, false for group 12.
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 1:
                    // Setting a sound first needs write-settings access; when it is missing the
                    // request is parked and the system screen offered, otherwise the storage check
                    // follows at once.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(1, i);
                        } else {
                            requestWriteSettingsPermission(1, i);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(2, i);
                        } else {
                            requestWriteSettingsPermission(2, i);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(3, i);
                        } else {
                            requestWriteSettingsPermission(3, i);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(i);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(i);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, new Object[]{
                                            com.taltetor.kumpulansholawatterbaik2017.AppInfo.getAppName(this, appTitleRes)
                                    });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setPlayActive(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setPlayActive(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind on the current track seeks the service to 0 and resets the cached
                // progress; on any other track only the cached progress is reset, and only with a
                // cache service. The rows are redrawn when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent;
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setPlayActive(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(i), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(i), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Only the item is stored here; showing dialog 3 runs onPrepareDialog, which
                // starts the fetch for pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate sets the layout through setContentView and sets up the toolbar, so the
        // views looked up below already exist.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio209088_activity_title);
        // The stub is filled with R.layout.music_controls; with NO_ID as inflated id the new view
        // keeps the id from that layout, and a null result hides the stub.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(android.view.View.NO_ID);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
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
        // No null check here: the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleRes == -1) {
            appTitleRes = com.taltetor.kumpulansholawatterbaik2017.AppInfo.getAppTitleRes(this);
        }
        boolean fetchPending = false;
        // The dialog fields, lastHtml, status text and the refresh and expandable flags come back
        // under the keys onSaveInstanceState wrote; a saved pending item marks a fetch that was
        // under way.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                fetchPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            refreshPending = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = bundle == null;
        // Playlist setup is skipped while the manager is still loading or expanding. An expandable
        // list keeps the refresh item and is loaded from its saved file, with the answer arriving
        // in PlaylistManagerReceiver. Any other list is built here from the four resource arrays
        // with the saved modes and shown at once.
        if (!Audio209088_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio209088_track_types, R.array.Audio209088_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                long maxAgeMillis;
                if (!showingTrackInfo && !fetchPending) {
                    // A day; 0 instead while the track-info dialog or a pending fetch is being
                    // restored.
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillis = 0L;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.id = "Audio209088/playlist_685203_517578_209088";
                playlistexpander = playlistexpander.withResources(this, R.array.Audio209088_track_files,
                        R.array.Audio209088_track_titles, R.array.Audio209088_track_descriptions,
                        R.array.Audio209088_track_types);
                playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistexpander.shuffleMode = loadShuffleMode();
                playlistexpander.repeatMode = loadRepeatMode();
                playlistexpander.ownerClassName = getClass().getName();
                playlist = playlistexpander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, a fresh launch only recomputes expandability, which also
            // sets refreshPending; a recreated screen keeps its restored flags. An expansion in
            // progress shows the refresh progress.
            if (bundle == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio209088_track_types, R.array.Audio209088_track_files);
            }
            if (Audio209088_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(Audio209088.this, linearLayout);
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours come from the theme here; onPostCreate then calls onToolbarSwatchReady(-1, -1),
        // which applies them once more.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            // Dialog 3 is the indeterminate progress shown while info is fetched. Cancelling it
            // cancels the running task, forgets the item and removes the dialog, so the next
            // showDialog(3) builds a fresh one; with no task running the cancel does nothing
            // further.
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressdialog;
                break;

            // Dialog 2 shows the info held in the trackInfo fields, and its view is kept in
            // trackInfoView for onPrepareDialog. OK and cancel both clear showingTrackInfo, so
            // onPrepareDialog and the saved state treat it as closed.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setView(trackInfoView);
                android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, onclicklistener);
                android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                };
                dialog = builder.setOnCancelListener(oncancellistener).create();
                break;
        }
        return dialog;
    }

    /**
     * share stays on the toolbar or is removed; the refresh item stays only while refreshPending,
     * and shows progress now if progressActive was waiting for it. The last call goes to
     * AndromoActivity's three-argument helper, which calls the framework version rather than this
     * override.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                // Keeps share on the toolbar.
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * share uses the service's now-playing text when the service is prepared, skipping the
     * no_track text, plus the URI for a remote item; otherwise this list's current item through
     * buildListeningText; with no text at all it falls back to a listening line with the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = true;
        switch (menuitem.getItemId()) {
            default:
                handled = false;
                break;

            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{
                                nowPlaying
                        });
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{
                            com.taltetor.kumpulansholawatterbaik2017.AppInfo.getAppName(this, appTitleRes)
                    });
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Saves the list position, then expands the playlist again from its resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle entries change the mode but report unhandled, so they also reach
            // super.onOptionsItemSelected; the repeat entries report unhandled only when there is
            // no list.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        // Anything unhandled goes to AndromoActivity, which acts only on the home item and passes
        // the rest on.
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Saves the list position and state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 3 starts the fetch for pendingTrackItem and dialog 2 is filled from the trackInfo
     * fields; other ids get only super's preparation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
            } else {
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams use the HTML fetch unless the URI equals lastHtml, in which
                    // case the dialog shows at once with an empty result. The HTML task gets a
                    // callback for results and a runnable that shows the failure toast.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio209088_TrackDownloadCallback(this, audioItem),
                                    new Audio209088_UnableToGetInfoToast(this));
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{
                                    audioItem.uri
                            });
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        // Other items use a track-info task reporting to the loaded-info callback:
                        // assets are read through an asset file descriptor, anything else from the
                        // URI.
                        pendingTrackItem = audioItem;
                        TrackInfoCallback trackinfolistener = new Audio209088_TrackInfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackinfolistener);
                            trackInfoTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                // A dialog restored before the playlist loads again has no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder "audio" and uri "a.mp3" open asset
                                    // "audio/a.mp3"; an empty or null folder opens "a.mp3".
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets()
                                        .openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{
                                        assetFileDescriptor
                                });
                            } catch (IOException ioexception) {
                                // A missing asset shows the dialog with the item's own title and
                                // description.
                                ioexception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio209088_ShowWithoutInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            NetworkTrackInfoTask networkTask = new NetworkTrackInfoTask(trackinfolistener);
                            trackInfoTask = networkTask;
                            networkTask.execute(new String[]{
                                    audioItem.uri
                            });
                        }
                    }
                } else if (handler != null) {
                    // With no pending item the failure toast is posted instead of a fetch.
                    handler.post(new Audio209088_UnableToGetInfoToast(this));
                }
            }
        } else {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or null title falls back to R.string.track_has_no_title.
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text when its field is non-empty and hides all three otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a runnable posted to the scroll view rather
                    // than at once, so the new text is in place first; without a description no
                    // offset is applied.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        }
                        );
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

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes; an unknown repeat
     * mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                int checkedId;
                MenuItem checkedItem;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                int checkedId;
                MenuItem checkedItem;
                switch (repeatmode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable lists are refreshed on return: a stored EXPANDED status expands again and
     * SAVED reloads the file with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            com.taltetor.kumpulansholawatterbaik2017.PlaylistStatus playliststatus = Audio209088_PlaylistManager.getStoredStatus(this);
            if (playliststatus == com.taltetor.kumpulansholawatterbaik2017.PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == com.taltetor.kumpulansholawatterbaik2017.PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is saved only while dialog 2 is
     * showing and its view exists; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", refreshPending);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * The player type is reread, the service bound if needed, the three receivers registered once
     * each with their actions and the DEFAULT category, and the seek bar brought up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService between the call and onServiceConnected.
        // BIND_AUTO_CREATE makes binding also create the service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses the START action with player type 0.
            Intent intent = new Intent("com.taltetor.kumpulansholawatterbaik2017.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter(
                    "com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction(
                    "com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentfilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter = new IntentFilter(
                    "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction(
                    "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction(
                    "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction(
                    "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction(
                    "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentfilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds only when bound, and unregisters the receivers. The seek bar and title
     * views are dropped so they are looked up again, and the refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio209088_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * backgroundColor is the toolbar background color, with -1 meaning none. textColor goes to
     * applyToolbarColors, where -1 means using the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A real background colour also goes to the music_controls bar; -1 leaves the bar as it
        // is.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The Up arrow shows only when a class listed in R.array.activity_000_classes resolves to an
     * activity through the package manager.
     */
    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.canCreateActivity(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209088_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED take the manager's current playlist with
     * the saved modes, sync it into the service and show it; LOADED also saves it back and updates
     * the seek bar and blink, EXPANDED also ends the refresh progress. NOT_LOADED falls back to a
     * fresh expansion, SAVED is ignored, and ERROR ends the progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean followsScreen;
            Playlist.RepeatMode repeatmode;
            Playlist.ShuffleMode shufflemode;
            Playlist loaded;
            String status;
            PlaylistStatus playliststatus;
            action = intent.getAction();
            if ("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // followsScreen is decided before playlist is replaced: true when the service
                // exists and has no list or one matching the old list. Example: a service playing
                // another screen's list gives false, and that service keeps its list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    followsScreen = false;
                } else {
                    followsScreen = true;
                }
                repeatmode = loadRepeatMode();
                shufflemode = loadShuffleMode();
                loaded = Audio209088_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves everything as it was.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (followsScreen) {
                        // followsScreen is true only when audioService was non-null, so the new list
                        // goes only to a service that was already following this screen.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    followsScreen = false;
                } else {
                    followsScreen = true;
                }
                repeatmode = loadRepeatMode();
                shufflemode = loadShuffleMode();
                loaded = Audio209088_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (followsScreen) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                collapseRefreshAction();
            } else {
                if ("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if ("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.ERROR".equals(action)) {
                    status = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws for a status string that names no PlaylistStatus.
                        playliststatus = PlaylistStatus.valueOf(status);
                        if (playliststatus == PlaylistStatus.ERROR_EXPANDING) {
                            collapseRefreshAction();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts only while this screen's list is the one playing; broadcasts
     * while another list plays are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String state;
            AudioService.PlaybackState playbackstate;
            String message;
            action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.STATE");
                    intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState, or valueOf throws. Preparing and
                    // Playing show the pause button, Stopped and Paused the play button; Paused
                    // starts the blink, and the other three stop it and show the time label.
                    playbackstate = AudioService.PlaybackState.valueOf(state);
                    switch (playbackstate) {
                        // Preparing resets the bar and label to zero and takes the title from the
                        // service.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopped clears the title unless it shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. When the service is stopped and a title other
                    // than no_track is set, the title is blanked instead; e.g. text "Song" while
                    // stopped with title "Song" gives "", while a null title gives "Song".
                    String text = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.NOW_PLAYING_TEXT");
                    String title;
                    if (text == null || text.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        title = text;
                        if (audioService != null) {
                            title = text;
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                title = text;
                                if (statusText != null) {
                                    title = text;
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        title = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(title);
                } else {
                    if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    // An error message replaces the title; TRACK_CHANGED was already returned from
                    // above.
                    if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.ERROR".equals(action)) {
                        message = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }

        public AudioServiceReceiver() {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop; it reads the action and changes nothing on screen.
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

    /**
     * Background pass that brings cache entries for this list in line with the files on storage
     * and with playback, and reports whether it changed any; onPostExecute then redraws the rows.
     * It reads the fields of activity and returns false when the list or the cache service is
     * missing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio209088 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With checkFiles false the file test is skipped and every entry marked downloaded
                // is cleared. Example: downloaded entry, storage not readable: !(false && ...) is
                // true, so setDownloaded(url, false) runs.
                boolean checkFiles = NetworkUtils.isStorageReadable();
                boolean resumeQueued = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when the service plays another list;
                    // samePlaylist is then false, so no entry is handled as the current track.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String url = audioitem.uri;
                            boolean isCurrent = audioitem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(url);
                                // Downloaded flag is cleared when the cached file is gone
                                if (cacheitem.downloaded && !(checkFiles && activity.cachedFileExists(url)))
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheitem.state;
                                // Queued entries restart only when downloads are allowed and the
                                // item is cacheable and not a live stream; entries marked playing
                                // or streaming that are not the current track become STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem.isCacheable() && !audioitem.type.isLiveStream())
                                        activity.audioCacheService.startDownload(audioitem.uri, false, false);
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; these set changed even when the
                            // status was already the same.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(j);
                        if (audioitem != null)
                        {
                            String url = audioitem.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(checkFiles && activity.cachedFileExists(url)))
                            {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a pass that was not cancelled and changed something.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
