package com.taltetor.kumpulansholawatterbaik2017;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the TrackAdapter row callbacks, so taps and long presses on list rows come back here
 * as playTrack calls and context menus. The View listener covers the transport buttons wired up in
 * onCreate.
 */
public class Audio208634 extends AndromoActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one helper. isParentReachable asks it
     * whether the parent screen can be created.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. If a key is renamed in
     * one place but not the other, restore quietly falls back to the default of false, null or 0.
     */
    private final static String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String STATUS_TEXT_KEY = "StatusText";
    private final static String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private final static String DO_REFRESH_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	/**
	 * Each of these codes goes to requestPermissions, comes back in onRequestPermissionsResult,
	 * and is also kept in pendingPermissionRequest as the kind of sound to set. Both
	 * requestStoragePermissionAndSet and onRequestPermissionsResult map 1, 2 and 3 to the
	 * ringtone, notification and alarm types of RingtoneManager.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending set-as-sound action.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;
	private static boolean firstRun = true;
    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen classes are read from a string array resource on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208634_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo once per instance, and both share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int appTitleRes = -1;
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Set from a toolbar swatch in onToolbarSwatchReady and used as the background of the playback
     * controls bar.
     */
    private int toolbarColor;
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the key "material".
        return Audio208634.activityHelper.canCreateActivity(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        setToolbarTitle(R.string.Audio208634_activity_title);

        // The controls come from a ViewStub. Passing -1 (View.NO_ID) to setInflatedId lets the
        // inflated root keep the id from its own layout, and the stub is hidden if inflation
        // returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is wired only if the layout has it, so a layout without one simply skips its
        // listener. playButton and pauseButton are kept in fields because updatePlayPauseButtons
        // later toggles their visibility.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1)
            appTitleRes = AppInfo.getAppTitleRes(this);

        // Becomes true when a track info fetch was still running at save time, which the saved
        // trackInfoItem parcelable signals.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Passing the restored text through setTrackTitle both shows it and keeps statusText
            // in step.
            if (statusText != null) setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(DO_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // firstStart marks a fresh launch. Whichever of onServiceConnected and refreshList first
        // sees it together with a bound service decides whether to autoplay track 0, and then
        // clears it.
        firstStart = savedInstanceState == null;
        // While the manager is idle, this screen decides for itself. An expandable playlist is
        // loaded from the saved JSON file; a plain one is built here from the resource arrays and
        // shown at once.
        if (!Audio208634_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio208634_track_types, R.array.Audio208634_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // The max age passed to the load is one day normally, and zero when the info
                // dialog was open or its data was being fetched.
                if (showingTrackInfo || gettingTrackInfo) maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Built with the same id string that expandPlaylist uses, plus the persisted
                // shuffle and repeat modes and this class's name as owner. refreshList can run
                // right away because this playlist is complete.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio208634/playlist_685203_517578_208634";
                expander = expander.withResources(this,
                        R.array.Audio208634_track_files,
                        R.array.Audio208634_track_titles,
                        R.array.Audio208634_track_descriptions,
                        R.array.Audio208634_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // When the manager is already loading or expanding, the result arrives later by
            // broadcast. A fresh launch still works out the expandable flags so the refresh menu
            // item appears, and a running expansion expands the refresh item at once.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio208634_track_types, R.array.Audio208634_track_files);
            }
            if (Audio208634_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // displayRotation stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(AndromoActivity.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the active tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Cancels any running track info fetch with interruption, then drops the pending item and the
     * service reference. Unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Ticks the submenu entries that match the persisted modes each time the menu is shown. An
     * unlisted shuffle mode falls to the shuffle-on entry and an unlisted repeat mode to
     * repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleOption = shuffleSubMenu.findItem(id);
                if (shuffleOption != null) shuffleOption.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatOption = repeatSubMenu.findItem(id);
                if (repeatOption != null) repeatOption.setChecked(true);
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for the entries handled here. The shuffle entries, and the repeat entries when
	 * there is no playlist, return whatever the superclass returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
		// Stop is sent as an intent addressed to the service's own class, so the running instance
		// receives it through onStartCommand.
		case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            break;
        case R.id.refresh:
            // The scroll position is saved first so refreshList can restore it once the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // The shuffle entries change the mode and then also pass the item to the superclass.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = super.onOptionsItemSelected(item);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = super.onOptionsItemSelected(item);
            break;
        // The repeat entries change the mode only when a playlist exists; otherwise the item goes
        // to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                result = super.onOptionsItemSelected(item);
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                result = super.onOptionsItemSelected(item);
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                result = super.onOptionsItemSelected(item);
            break;
        // This entry always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
            // The share text comes from the player when it has a prepared track, otherwise from
            // the list's current item, otherwise from the app name. For example, a now-playing
            // text "T" on a remote item gives listening_to formatted with "T", then a space and
            // the item's uri. A no_track text is skipped, leaving only the uri.
            String body = "";
            if (audioService != null && audioService.isPrepared()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                    body = getString(R.string.listening_to, track);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (body.length() > 0) body += " ";
                    body += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                body = describeItem(playlist.getCurrentItem());
            }
            // Also covers a prepared player whose text was skipped and whose current item is
            // local.
            if (body.length() == 0) {
                body = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(share);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

		return result;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Item ids are the row positions set in onTrackContextMenu, and group ids choose the action.
	 * An id of -1 and any group not listed here go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
		final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Each set-as-sound group runs only when its menu flag is on. With
                    // write-settings access it goes straight to the storage-permission step;
                    // without it, it first sends the user to the system write-settings screen.
                    // Both paths store the request and the row.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(SET_RINGTONE_PERMISSION_REQUEST, itemId);
                        else
                            requestWriteSettingsAndSet(SET_RINGTONE_PERMISSION_REQUEST, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
                        else
                            requestWriteSettingsAndSet(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(SET_ALARM_PERMISSION_REQUEST, itemId);
                        else
                            requestWriteSettingsAndSet(SET_ALARM_PERMISSION_REQUEST, itemId);
                    }
                    break;
                // Resets the row's saved play position to zero. If the row is the current track of
                // the playlist the service holds, the player is also rewound without playing;
                // otherwise only the cache entry changes, and nothing changes when the cache
                // service is unbound. The rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setPlayActive(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Shares one row's description. A missing playlist or row shows an error toast and
                // starts nothing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String body = describeItem(audioItem);
                                if (body.length() == 0) {
                                    body = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, body);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Deletes the row's cached file. It uses the bound cache service when there is
                // one, and otherwise starts the cache service with a DELETE intent carrying the
                // uri.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null)
                            break;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                    break;
                // Only records the row and opens dialog 3; onPrepareDialog then starts the actual
                // fetch for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. The start position is zeroed and play is marked inactive before
                // the intent is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setPlayActive(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setPlayActive(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                // Both play groups start the row from its beginning through playTrack.
                case 14:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Downloads the row with autoplay on, skipping rows that are not cacheable or are
                // live streams. Without a bound cache service, the same request goes out as a
                // DOWNLOAD intent with FROM_URI and AUTOPLAY extras.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                            break;
                        if (cacheService != null)
                            cacheService.startDownload(audioItem.uri, false, true);
                        else {
                            Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", true);
                            startService(i);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Same as the group above, with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                            break;
                        if (cacheService != null)
                            cacheService.startDownload(audioItem.uri, false, false);
                        else {
                            Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null)
                            break;
                        cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

		return result;
	}

    /**
     * Play hands the whole playlist to the service and starts at the list's current index, or at 0
     * when there is no playlist. Pause and stop are plain intents. Each of the three needs a bound
     * service and is ignored otherwise.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                break;
            // Previous and next go through the service only while it plays this playlist.
            // Otherwise they move this list's cursor without playing and redraw the rows so the
            // highlight follows.
            case R.id.prev:
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between sequential and shuffle and shows a toast with the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                break;
        }
    }

    /**
     * A grant runs setTrackAs for the stored row, using the sound type that matches the request
     * code. A denial, or an empty result from a cancelled request, does nothing. The pending
     * request and row are cleared at the end in every case, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case SET_NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user returns from the write-settings screen with access now granted, the chain
     * resumes at the storage-permission step for the stored request and row. If access is still
     * missing, the pending request is dropped. Only canWriteSettings decides; the result code is
     * not consulted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the playlist manager on an expand job. A bare playlist carrying this screen's id,
     * modes and owner goes into the manager's static slot, while the resource array ids and the
     * JSON file name travel in the intent, with saving after expansion requested. The refresh item
     * stays expanded until an EXPANDED broadcast or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        // start whole background process with service
        Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio208634_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio208634/playlist_685203_517578_208634";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio208634_PlaylistManager.setCurrentPlaylist(playlist);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio208634_track_files);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio208634_track_titles);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio208634_track_descriptions);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio208634_track_types);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME",
                "Audio208634_playlist.json");
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshItem();
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist is taken from the
     * manager's static slot, given the persisted modes, synced into the service and shown. A
     * failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // need this check for playback state, but can't call isPlayingOurPlaylist()
                // until after the playlist is updated
                boolean isPlayingOurPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // hang onto repeat and shuffle mode info
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes come from preferences before the field is replaced, and are written
                // onto the new playlist so the user's choices carry over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field; the field is reached through Audio208634.this.
                Playlist playlist = Audio208634_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio208634.this.playlist = playlist;
                    Audio208634.this.playlist.repeatMode = repeatMode;
                    Audio208634.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is redrawn, so the new playlist
                    // already carries the service's current track and playback state.
                    syncServicePlaylist(Audio208634.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only this loaded branch writes the playlist back to its file.
                    savePlaylist();
                    // isPlayingOurPlaylist was computed against the old playlist. It is true when
                    // the service had no playlist or one matching ours, and in that case the
                    // service gets the new instance.
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(Audio208634.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // With the new playlist in place, isPlayingOurPlaylist can be called; a paused
                    // player restarts the blinking time.
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                            titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // try loading the playlist again, this time as an expanding process
                expandPlaylist();
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // need this check for playback state, but can't call isPlayingOurPlaylist()
                // until after the playlist is updated
                boolean isPlayingOurPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // The expanded branch makes the same swap as the loaded one but does not save,
                // because the expand intent asked the manager to save after expanding. It always
                // collapses the refresh item, even when the manager returned no playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio208634_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio208634.this.playlist = playlist;
                    Audio208634.this.playlist.repeatMode = repeatMode;
                    Audio208634.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio208634.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(Audio208634.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status arrives as an enum name parsed with valueOf, which throws for a name
                // that PlaylistStatus lacks. Only ERROR_EXPANDING collapses the refresh item.
                String statusString = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the controls. Every broadcast is ignored while the service is
     * unbound or holds a playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.STATE");
                    intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 0);
                    // The state extra is an enum name; valueOf throws if it is missing or unknown.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops the blinking,
                        // and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the seek bar and time and shows the play button. The seek
                        // bar is looked up again if its field was cleared. The title is blanked
                        // unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null)
                                titleBlinker.start();
                            break;
                        case Playing:
                            // Playing refreshes the seek bar, which also restarts the
                            // once-a-second progress polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // Each state change redraws the rows so their playback indicators follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 and is applied only when the seek bar field
                    // is set.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. While the player is stopped, a real title is
                    // replaced by an empty string unless the shown status already reads no_track.
                    String str = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.NOW_PLAYING_TEXT");
                    if (str == null || str.length() == 0)
                        str = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        str = "";
                    setTrackTitle(str);
                } else if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.taltetor.kumpulansholawatterbaik2017.broadcast.ERROR".equals(action)) {
                    // A player error message replaces the title; a null message leaves the title
                    // as it was.
                    String message = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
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
            final String action = intent.getAction();
            if ("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
    }

    /**
     * Taken from the binder in onServiceConnected. It is null before that and again after
     * onDestroy, so each use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested turns true as soon
     * as bindService is called, so onStart does not bind twice before the connection arrives.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set from the cache service binder and used for download, delete and progress calls. Several
	 * context menu paths fall back to intents when it is null.
	 */
	private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;
    private AudioCacheStore serviceTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Starting tints for active and inactive controls. applyToolbarColors always sets
     * inactiveTintColor, and replaces activeTintColor when the toolbar theme or a swatch supplies
     * a color.
     */
    private static final int ACTIVE = -536870913;
	private static final int INACTIVE = -536870913;
	private int activeTintColor = ACTIVE;
	private int inactiveTintColor = INACTIVE;
    /**
     * Set in onCreate; stays -1 when no display is found.
     */
    private int displayRotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means nothing is pending. The request code and row are stored before any dialog or system
     * screen opens, read when the user comes back, and reset on grant, denial or cancel.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

	/**
	 * With -1, the active tint becomes the toolbar theme's text color if the theme attribute
	 * resolves; any other value is used as given. The inactive tint starts equal to the active one
	 * and, when the toolbar theme exists, is derived from it by ThemeUtils.getInactiveColor.
	 * Transport buttons and the time and title texts take the active tint; shuffle and repeat take
	 * the inactive one until their indicators are updated.
	 */
	private void applyToolbarColors(int newActiveColor) {
        if (newActiveColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTintColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else activeTintColor = newActiveColor;
        inactiveTintColor = activeTintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveTintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeTintColor);
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTintColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTintColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTintColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTintColor,
                    PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTintColor);
	}

    /**
     * A swatch color other than -1 paints the controls bar. The second argument is then passed to
     * applyToolbarColors as the new active tint, where -1 again means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, final int position) {
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;
            LinearLayout playback_controls = (LinearLayout)findViewById(R.id.music_controls);
            if (playback_controls != null)
                playback_controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(position);
    }

    /**
     * True only when the service is bound, this screen has a playlist, and that playlist matches
     * the one the service holds. Most control paths branch on it.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist());
    }

	/**
	 * Binds this screen to the player. The binder is a ServiceBinder whose serviceRef gives the
	 * service instance, so calls go directly to its methods.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
            updateSeekBar();
            // If the player is already paused, the current time starts blinking at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                    titleBlinker != null) {
                titleBlinker.start();
            }
            if (playlist != null && audioService != null) {
                // A service with no playlist, or an empty one, is given ours without playing it. A
                // service that holds a matching playlist keeps its instance, and this screen and
                // the adapter adopt that instance so they share one cursor and state. A service on
                // any other playlist is left alone.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // the service has no usable playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayActive(false);
                } else if (playlist.matches(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayActive(false);
                    TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(oldPlaylist);
                }
                // Only a fresh launch autoplays the first track, as in refreshList: when the service
                // is stopped, or paused on another playlist. firstStart is cleared here and in
                // refreshList, so whichever runs first is the only one that decides.
                if (firstStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(oldPlaylist)))
                        playTrack(0);
                    firstStart = false;
                }
            }
            // The indicators are redrawn from the persisted modes once connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
		
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    /**
     * Once connected, the cache service is pointed at this screen's own cache file. The background
     * task reference is dropped on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio208634_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceTask = null;
        }
    };

    /**
     * Below API level M this answers true without asking the system.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A device without a telephony manager counts as having a phone; only PHONE_TYPE_NONE means no
     * phone. The ringtone entry and setTrackAs both consult it.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id. Dismissing
     * the dialog by back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the set-as-sound chain when write-settings access is missing. The request and
     * row are stored, and OK opens the system screen for this package with WRITE_SETTINGS_REQUEST,
     * whose result arrives in onActivityResult. The negative button or a cancel clears the stored
     * request.
     */
    private void requestWriteSettingsAndSet(final int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.taltetor.kumpulansholawatterbaik2017"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of the chain: stores the request and row, then asks for the storage permission,
     * first showing an explanation dialog when the system advises one. If the permission is
     * already granted, it sets the sound at once and clears the pending state. The permission
     * reply reaches onRequestPermissionsResult with the type as its request code.
     */
    private void requestStoragePermissionAndSet(final int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explaining why the WRITE_EXTERNAL_STORAGE permission is needed and inviting
                // users to turn permission on for this app.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type doubles as the request code, so
                                        // onRequestPermissionsResult can pick the kind of sound.
                                        ActivityCompat.requestPermissions(Audio208634.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    // blinks the current time while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        // Each tick flips the current time view between visible and invisible, and titleVisible
        // records which way the next tick goes.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * One Toast is reused so a new message replaces the text of the one already showing.
     */
    private Toast toast = null;

    /**
     * A null or empty message shows nothing. The toast is created once with an empty text and
     * refilled on each call.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's copy, reshuffling on SHUFFLE,
     * then stores the mode name under PLAYLIST_MODE so getShuffleMode returns it later. commit
     * writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only if its order differs from ours after our
                // shuffle, so a copy already in our order keeps that order.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor settingsEditor = prefs.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", mode.name());
                settingsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and on this playlist, each when present, updates the icon, and
     * stores the name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor settingsEditor = prefs.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", mode.name());
                settingsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sequential restores the plain shuffle icon and dims it; shuffle only tints the current icon
     * with the active color. Nothing happens if the layout has no shuffle button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        switch (mode) {
            default:
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * OFF and ALL_TRACKS both use the plain repeat icon and differ in tint, while ONE_TRACK
     * switches to the repeat-one icon. Any other value is drawn as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton == null)
            return;

        switch (mode) {
            default:
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Set to true when the activity is retained for a configuration change, and reset by the next
     * onPause.
     */
    private boolean retainedForConfigChange;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The uri that isDifferentHtml compares against: a live stream whose uri equals it is shown
     * without an HTML fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Non-null while a track info fetch is pending. It is saved as a parcelable, and its presence
     * on restore makes onCreate load the playlist with a max age of zero.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is up; its OK or cancel clears it. It is saved so onPrepareDialog
     * can still fill the dialog after the screen is recreated.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the info dialog, filled by applyStreamMetadata and kept in the saved state.
     * An empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's text, read from the view on save and applied again after
     * layout.
     */
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * Flags that gate each context menu entry and its handler; all start true. shareActionVisible
     * pins the share action to the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * The last title text shown, kept even when the view is absent, and saved so a recreated
     * screen shows it again.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Blink phase: the view is shown on a tick where this is true, and then the value flips.
     */
    private boolean titleVisible = false;
    private SeekBar seekBar;
    /**
     * Created together with the activity on the main thread, so the runnables posted to it touch
     * views there.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the refresh item is asked to expand before the options menu exists.
     * onCreateOptionsMenu then expands it, and the flag survives recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes through the manager rather than straight from the resource
     * arrays. onStop and onRestart act only on expandable playlists.
     */
    private boolean playlistExpandable;
    private boolean firstStart;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private Playlist playlist;

    /**
     * Puts the current playlist in the manager's static slot and starts a SAVE job for the same
     * JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        // start whole background process with service
        Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.action.SAVE",
                null, this, Audio208634_PlaylistManager.class);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME",
                "Audio208634_playlist.json");
        Audio208634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // hands the new playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without a bound service or a playlist. A service with no playlist simply
        // takes the new one.
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                // When the service's playlist is not identical to this screen's, it must at least
                // match the new one; otherwise the method returns and the service keeps its own.
                // The new playlist's cursor is then placed on the service's current track: the old
                // index is kept if it still points at that item, and otherwise the item is found
                // by identity and then by uri. Example: an old index of -1 with the current item
                // at 5 in the new list gives 5, while an item found nowhere leaves the cursor
                // where it was.
                if (!oldPlaylist.isIdentical(this.playlist)) {
                    if (!oldPlaylist.matches(playlist))
                        return;
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // the current track's index has changed, so look it up by item or uri
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = playlist.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = playlist.indexOfUri(currentItem.uri);
                        } else currentTrack = -1;
                    }
                    if (playlist.isValidIndex(currentTrack))
                        playlist.setCurrentIndex(currentTrack);
                }
                // The new playlist takes the player's state before the service receives it.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu item ids are the row position, and group ids are Menu.FIRST (1) plus 0, 1, 2, 3 or 5,
     * which gives the groups 1, 2, 3, 4 and 6 that onContextItemSelected handles for ringtone,
     * notification, alarm, share and track info. Rows outside the playlist get no entries, and the
     * ringtone entry also needs a phone.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled) {
				if (isPhoneAvailable())
					menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Moves the cursor first, so the choice holds even when the service is not yet bound. Playback
     * then needs both an adapter row at that index and a service.
     */
    private void playTrack(int newTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrackIndex);
        }
        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newTrackIndex) : null;
        if (item == null || audioService == null)
            return;

        // hand the current playlist to the audio service
        audioService.setPlaylist(playlist);
        // startPosition is zeroed and play marked inactive before the play intent carries the
        // chosen index.
        audioService.startPosition = 0;
        audioService.setPlayActive(false);

        Intent i = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TRACK_INDEX", newTrackIndex);
        startService(i);

        // Clearing the cached title view makes updateSeekBar find it again and set the title from
        // the service.
        trackTitleView = null;
        // When not yet bound, the same play intent is used to bind; otherwise the seek bar is
        // refreshed at once.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        } else
            updateSeekBar();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the max age in milliseconds.
     * PlaylistManagerReceiver handles the resulting LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.action.LOAD",
                null, this, Audio208634_PlaylistManager.class);
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME",
                "Audio208634_playlist.json");
        i.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * When shareActionVisible holds, share is pinned to the toolbar with its icon; otherwise it is
     * removed. The refresh item is kept only when needRefresh is set, and an expansion requested
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareActionVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running fetch and removes the dialog, so
     * the next showDialog(3) builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show. For dialog 2 it fills each section from the trackInfo fields; for
     * dialog 3 it starts the fetch for trackInfoItem, or posts an error toast when there is no
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows track_has_no_title. Each other section hides its
                    // heading, divider and text together when its field is empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get an HTML info task unless their uri equals lastBadHtml, in which
                // case the dialog is shown from the item alone.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        trackInfoItem = item;
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(new Audio208634_TrackDownloadCallback(this, item), new Audio208634_UnableToGetInfoToast(this));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else if (handler != null) {
                        handler.post(new Audio208634_ShowWithoutInfoTask(this, item));
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio208634_TrackInfoLoadedCallback(this, item);
                    // Other items read their tags either from a bundled asset file descriptor or
                    // from the network uri, and both report to the same loaded callback.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // A dialog restored before the playlist loads again has no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3" as given.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio208634_UnableToGetInfoToast(this));
                            }
                        }
                    } else {
                        NetworkTrackInfoTask task = new NetworkTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio208634_UnableToGetInfoToast(this));
            }
        }
    }

    /**
     * Clears the pending fetch at once. Then, on the main thread, it closes the progress dialog,
     * fills the fields from the item and metadata, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyStreamMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * With no metadata, or the shared empty result, only the item's title and description are
     * used. Otherwise the song title follows a blank line, and a stream summary is built: online
     * if streamStatus is nonzero, then current and unique listeners, peak, maximum and bitrate,
     * one per line. Example: item "Radio" with song "S" gives "Radio", two line separators, then
     * "S". Artist, album and year are always blanked, so those sections hide.
     */
    private void applyStreamMetadata(AudioItem item, DownloadResult metadata) {
        if (metadata != null && metadata != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Drops the pending track-info fetch. */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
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
     * True only with a bound cache service, a non-empty uri, and a file that exists at the
     * service's path for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }
	
	/**
	 * Binds the player once with an intent carrying the START action, registers each of the three
	 * receivers only if it is not already registered, and refreshes the seek bar. onStop reverses
	 * each step.
	 */
	@Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.broadcast.STATE_CHANGED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
	}

    @Override
    protected void onResume() {
        super.onResume();
    } 
	
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds from the player and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio208634_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
	    }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
	    }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
	    }

        // These view references are looked up again the next time they are used.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressStartPending, so a recreated menu does not expand the refresh item.
        hideRefreshItem();
    }
    
	/**
	 * The scroll position is saved on each pause so refreshList can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

        saveListPosition();

        retainedForConfigChange = false;
	}

    /**
     * On return, an expandable playlist is refreshed from the manager's last stored status:
     * EXPANDED triggers a new expansion and SAVED a load that accepts a file up to one day old.
     * Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio208634_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * position. On a fresh launch with a bound service, it plays track 0 if the player is stopped
     * or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208634));
        } else {
            TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
        }

        if (firstStart && playlist != null && audioService != null) {
            final boolean isPlayingOurPlaylist =
                    playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                            !isPlayingOurPlaylist)) {
                playTrack(0);
            }
            firstStart = false;
        }
    }

    /**
     * The persisted name decides, defaulting to OFF; valueOf throws on a stored name that
     * RepeatMode lacks. The playlist, then the service, then OFF are consulted only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same scheme, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also stores the playback state name and current index, all in this activity's own
     * preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION)
            pos = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", pos);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * The refresh item is expanded as its action view. If the item does not exist yet, the request
     * is kept in progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else
            progressStartPending = true;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    /**
     * Polls the player position once a second while it is playing, and stops rescheduling once it
     * is not. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Looks up the seek bar again on each call and enables it only while the service plays this
     * playlist. With a prepared track it uses the duration as maximum, shows position and total
     * time (with -1 shown as 0:00), starts polling while playing, and installs a listener that
     * seeks on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by code, as in the poller, also
                        // reaches this method and must not seek.
                        if (!fromUser)
                            return;

                        if (audioService == null) return;
                        // A drag while another playlist plays only moves the time label.
                        if (isPlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter
                                .format(progress));
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Each of these views is found once and cached; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still has the latest
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * The dialog's scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the key is left out and restore uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressStartPending);
        outState.putBoolean(DO_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * playlist; otherwise the play button shows. When both buttons exist, exactly one of them is
     * visible.
     */
    private void updatePlayPauseButtons(boolean wasPlaying) {
        boolean playing = wasPlaying && isPlayingOurPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text: the title, then artist, album and year in parentheses, comma-joined
     * in that order with empty ones skipped, then a space and the uri for remote items. Example:
     * title "T", artist "A", year "Y" gives "T (A, Y)". A missing title falls back to the uri with
     * no extras. The result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String describedItem = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri == null || item.uri.length() <= 0)
                    title = "";
                else
                    title = item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + item.uri;
                }
            }
            describedItem = title;
        }
        return getString(R.string.listening_to, describedItem);
    }

    /**
     * False for null, so a null uri never starts an HTML fetch.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks in order for mounted external storage, a playlist, a row at that index, a
     * non-live-stream item, and a phone when the type is ringtone; each failure shows its own
     * toast. On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAs(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(i);
                        }
                    } else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound kind for messages; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
    	String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    // brings the cache service's item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning screen. It must be assigned before execute, because doInBackground reads it
         * without a null check.
         */
        Audio208634 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a bound player, each cached row is checked. A downloaded flag without a
            // readable file is cleared; a queued row starts downloading if downloads are allowed
            // and the row is cacheable and not live; a playing or streaming row that is not the
            // player's current item is set to stopped. The current row of our playlist then gets
            // STREAMING, PLAYING or PAUSED. Without a player, only the downloaded flags are
            // checked. The result tells whether any entry changed.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageReadable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the player holds another playlist, rows are compared with
                    // AudioItem.empty() instead of the player's item.
                    AudioItem currentItem = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingOurPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingOurPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when entries changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
