/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with a seek bar and with play/pause, previous/next, shuffle and repeat controls. The playlist is
 * built straight from resource arrays, or, when it is expandable, by a playlist manager service
 * that loads, expands and saves it and reports back through broadcasts handled by
 * PlaylistManagerReceiver. The activity and the service can end up holding the same Playlist
 * object, and isServicePlayingPlaylist decides whether service events and seeks apply to this
 * screen. A per-track context menu leads to sound setting (write-settings access, then storage
 * permission), sharing, cache actions and a track info dialog filled by background metadata tasks.
 * Binding and receiver registration happen in onStart and are undone in onStop; the modes and the
 * list position are kept in shared preferences.
 */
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.taltetor.kumpulansholawatterbaik2017.AudioService.PlaybackState;
import com.taltetor.kumpulansholawatterbaik2017.Playlist.RepeatMode;
import com.taltetor.kumpulansholawatterbaik2017.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio208638 
	extends 
		AndromoActivity
	implements 
		View.OnClickListener,
		TrackAdapter.ItemClickListener,
		TrackAdapter.ContextMenuListener
{
	private static boolean recentlyCreated = true;
	
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be created.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Background color last received in onToolbarSwatchReady and applied to the music controls
	 * bar.
	 */
	private int toolbarColor;

	// Last track title text, saved with the instance state
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most paths check it for
	 * null because clicks, broadcasts and playlist loads can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver	audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver	ringtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a cache scan does not keep running for a screen that is
	 * no longer visible.
	 */
	private CacheStateUpdateTask cacheUpdateTask;
	
	// constants for track info dialog
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing the progress dialog
	 * is what starts the background metadata fetch.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	
	// request code for the write settings screen
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	
	/**
	 * 24 hours: 24 × 60 × 60 × 1000 = 86400000 ms. Sent to the playlist manager as the maximum age
	 * of the saved playlist file on normal loads and on restart.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
	/**
	 * Given as the id of each playlist this activity builds, both in onCreate and in
	 * expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio208638/playlist_685203_517578_208638";
	/**
	 * Name of the file the playlist manager service reads and writes; sent with the load, save and
	 * expand intents.
	 */
	private static final String PLAYLIST_FILENAME = "Audio208638_playlist.json";
	private static final String EVENT_CATEGORY = "Audio";
	/**
	 * Used here only as the name of the shared preferences file holding the shuffle and repeat
	 * modes, which is separate from the getPreferences file that holds the list position.
	 */
	private static final String CLASS_NAME = "com.taltetor.kumpulansholawatterbaik2017.AudioActivity";
	
	//
	// Track info dialog contents
	//
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; captured in onSaveInstanceState, restored in
	 * onCreate and reapplied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Track info dialog state that must be saved with the activity
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch; it is cancelled by the progress dialog's cancel listener and in
	 * onDestroy, and cleared when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The url that isDifferentFromLastHtml compares against; saved to and restored from the
	 * instance state.
	 */
	volatile String lastBadHtml;
	
	// True if playlist can be expanded or refreshed
	private boolean playlistExpandable;

	// True if a newly created activity should start playing the first
	// track once the playlist and the service are ready
	private boolean refreshPending;
	
	// True if retaining activity across configuration change
	private boolean retainingInstance;
	
	/**
	 * Looked up in onCreate and then dereferenced without null checks in playTrackAt, onClick and
	 * the receivers, so the layout must contain the recycler view.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Refresh action
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu starts
	 * the spinner at that point. Kept in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true only when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * String resource id for the app name used in share text when no track text is available;
	 * resolved once in onCreate.
	 */
	int listeningFallbackId = -1;
	/**
	 * True while the track info dialog is up; cleared by its OK and cancel listeners and saved, so
	 * that a recreated activity prepares the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown on screen. After onServiceConnected adopts the service list, or after
	 * syncServicePlaylist hands this one over, it can be the very object the service holds.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheLoader;

	/**
	 * Cached view references; onStop nulls seekBar and trackTitleView so they are looked up again
	 * after the next start.
	 */
	private SeekBar seekBar;		
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	
	// permission request pending for a track selected in the context menu
    private int pendingPermissionRequest = -1;
    /**
     * The kind (1 ringtone, 2 notification, 3 alarm) and the track, carried across the
     * write-settings screen and the permission dialog, because those callbacks return only a
     * request code; -1 means nothing is pending.
     */
    private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	
	// Indicator colors
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both start as the same translucent ARGB white; applyColorTheme replaces them with the
	 * toolbar theme color or the swatch color.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	
	// service bindings
	private boolean serviceBound = false;
	/**
	 * serviceStarting keeps onStart and playTrackAt from issuing a second bindService while one is
	 * pending; only onStop resets it, after unbinding.
	 */
	private boolean serviceStarting = false;

	/**
	 * Switches for the context menu entries; each is checked both when the menu is built and when
	 * a selection is handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Visibility that the next blink tick will apply to the current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread whichever
	 * thread posts them.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	//
	// service bindings
	//
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	    	// The binder carries only a reference to the service object; the cast assumes every
	    	// binder delivered here is a ServiceBinder.
	    	audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
	    	serviceBound = true;		    
	    	updatePlaybackUi();
	    	isLoggingEnabled();
			// A paused service is shown by blinking the elapsed-time label.
			if ( audioService.getPlaybackState() == PlaybackState.Paused ) {
				startBlinking();
			}

            // Both sides need a playlist before they can be reconciled; if the activity's list is
            // still loading, PlaylistManagerReceiver reconciles later through syncServicePlaylist.
            if ( playlist != null && audioService != null ) {
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
	    			// When the service already holds an equivalent list, the activity adopts the
	    			// service's object, so the current index and playback state live in one place.
	    			// A non-empty service list that does not match is left as it is.
	    			if ( playlist.matches(servicePlaylist) ) {
	    				// use the service playlist, which keeps its advancing state
		    			playlist = servicePlaylist;
		    			audioService.startPosition = 0;
		    			audioService.setPlayActive(isAutoAdvanceEnabled());
		    			isAutoAdvanceEnabled();
			    	    TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
		        		if ( adapter != null ) {
		        			adapter.setPlaylist(servicePlaylist);
		        		}
	    			}
	    		} else {
	    			// A missing or empty service list is replaced by the activity's list, starting
	    			// at position 0.
	    			audioService.setPlaylist(playlist);
	    			audioService.startPosition = 0;
	    			audioService.setPlayActive(isAutoAdvanceEnabled());
	    		}
	    		isAutoAdvanceEnabled();
	    		
	    		// refreshPending is true only for a newly created activity. Track 0 starts once
	    		// both the service and the playlist exist, if the service is stopped or paused on
	    		// another playlist. refreshList performs the same step if the playlist arrives after
	    		// the service, and each path clears the flag.
	    		if ( refreshPending ) {
	    			// Parsed as stopped || (paused && !matches). Example: a service paused on this
	    			// same list keeps its place, while a service paused on another list switches
	    			// to track 0 here.
	    			if ( audioService.isStopped() || audioService.isPaused() && !playlist.matches(servicePlaylist) )
		    			playTrackAt(0);
		    		refreshPending = false;
	    		}	    		
	    	}
            // The indicators read the stored modes, so they are redrawn whether or not a playlist
            // exists yet.
            updateIndicators();
	    }

		@Override
	    public final void onServiceDisconnected(ComponentName arg0) {
	    	serviceBound = false;
	    }
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	    	audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
	    	// Points the cache service at this screen's own cache file before any download or
	    	// state query goes through it.
	    	audioCacheService.switchCache("Audio208638_cache.dat");
	    	isAutoAdvanceEnabled();
	    }

		@Override
	    public final void onServiceDisconnected(ComponentName arg0) {
	    	cacheBound = false;
	    	cacheLoader = null;
	    	isAutoAdvanceEnabled();
	    }
	};
	
	///
	// Timer runnables for callbacks
	///
	private TitleBlinker blinkTimer = new TitleBlinker(
		new Runnable() {
			@Override
			public final void run() {
				// Ticks can come before the time label has been looked up; those ticks do nothing.
				if ( currentTimeView != null ) {
					// Each tick flips the time label, so it blinks at the TitleBlinker's rate.
					// stopBlinking shows it again.
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
		
	/**
	 * Runs on the seek bar's queue once a second while the service plays. It stops rescheduling as
	 * soon as isPlaying is false, so updatePlaybackUi, which the Playing broadcast also calls,
	 * restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
	        // get current track position from playback service
	        if ( audioService != null ) {
	            if ( seekBar != null ) {
	                int position = audioService.getPosition();
	                // -1 from getPosition means there is no position; the label then reads 0:00.
	                if (position != -1) {
		                seekBar.setProgress(position);
		                setCurrentTimeText(getTimeTextFor(position));
	                } else {
		                seekBar.setProgress(position);
		                setCurrentTimeText("0:00");	                	
	                }
	            	
	                // schedule this again to get the next update
	                if ( audioService.isPlaying() ) {
	                	seekBar.postDelayed(progressUpdater, 1000L);
	                }
	            } else {
	            	isLoggingEnabled();
	            }
	        }
		}
	};

	///
	// Utility methods
	///
	
    private String getTrackDescription(AudioItem item) {
		// Builds the share text for one item. A null item gives an empty argument, and the result
		// is always passed through the listening_to format string.
		String text = "";
		if ( item != null ) {
			// include title, artist, album, year
	    	String title = item.title;
	    	if ( title != null && title.length() > 0 ) {
	    		String artist = item.artist;
	    		String album = item.album;
	    		String year = item.year;
	    		boolean hasArtist = ( artist != null && artist.length() > 0 );
	    		boolean hasAlbum = ( album != null && album.length() > 0 );
	    		boolean hasYear = ( year != null && year.length() > 0 );
	    		text = title;
	    		// Example: title "Song", artist "A", no album, year "Y" gives "Song (A, Y)". A
	    		// remote item then adds a space and its uri, and a blank title falls back to the
	    		// uri alone.
	    		if ( hasArtist || hasAlbum || hasYear ) {
	    			text += " (";
	    			if ( hasArtist ) {
	    				text += artist;
	    				if ( hasAlbum ) {
	    					text += ", " + album;
	    				}
	    				if ( hasYear ) {
	    					text += ", " + year;
	    				}
	    			} else if ( hasAlbum ) {
	    				text += album;
	    				if ( hasYear ) {
	    					text += ", " + year;
	    				}	    				
	    			} else if ( hasYear ) {
	    				text += year;
	    			}
	    			text += ")";
	    		}
	    		
	    		// add the URL if the item shows it
	    		if ( item.isRemote() ) {
	    			if ( text.length() > 0 ) text += " ";
	    			text += item.uri;
	    		}
	    	} else if ( item.uri != null && item.uri.length() > 0 ) {
	    		text = item.uri;
	    	}
		}
		
		return getString(R.string.listening_to, text);
    }

	/**
	 * First step of setting a sound once write-settings access exists. It records the request so
	 * onRequestPermissionsResult can finish it, then either asks for storage permission or, if
	 * that is already granted, calls setAsSound at once and clears the record. type is 1, 2 or 3
	 * and doubles as the permission request code.
	 */
	private void requestStoragePermissionForSound(
		int type, 
		int trackIndex) {
		this.pendingPermissionRequest = type;
		this.pendingPermissionTrack = trackIndex;

		int status = 
			ContextCompat.checkSelfPermission(
				this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		// if permission is not granted, get permission
		if ( status != PackageManager.PERMISSION_GRANTED ) {
			// When the system says an explanation is due, a confirm dialog comes first: OK asks
			// for the permission with the stored type as request code, while Cancel, back or
			// dismissing the dialog clears the pending record.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(
									Audio208638.this, 
									new String[] { 
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									},
									pendingPermissionRequest);
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;									
								break;
							}
							}
						}
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;									
						}
					}
				);
			} else {
				// No explanation is needed, so the request goes out directly; the answer arrives
				// in onRequestPermissionsResult with requestCode equal to type.
				ActivityCompat.requestPermissions(
					this, 
					new String[] { 
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					type);
			}
		} else {
			// Maps the kind to the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Any
			// other value sets nothing but still clears the record.
			switch (type) {
			case 1: {
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;									
		}
	}	
	
	/**
	 * Shown when the app may not write system settings. OK opens the system screen for this
	 * package with request code 50; onActivityResult then checks access again and goes on to
	 * requestStoragePermissionForSound with the stored kind and track.
	 */
	private void requestWriteSettingsPermission(
		int type, 
		int trackIndex) {
		this.pendingPermissionRequest = type;
		this.pendingPermissionTrack = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.taltetor.kumpulansholawatterbaik2017"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;									
						break;
					}
					}
				}
			}, 
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;									
				}
			}
		);
	}
	
	/**
	 * Asks the playlist manager service to read the saved playlist file if it is younger than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes PlaylistManagerReceiver expand from the resources instead.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    	Intent startIntent = new Intent(
    		"com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.LOAD",
    		null,
    		this,
    		Audio208638_PlaylistManager.class);
    	startIntent.putExtra(
    		"com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", 
    		PLAYLIST_FILENAME);
        startIntent.putExtra(
        	"com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        	maxAgeMillis);
		
		startService(startIntent);    					
	}
	
	private void savePlaylistToFile() {
    	Intent startIntent = new Intent(
    		"com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.SAVE",
    		null,
    		this,
    		Audio208638_PlaylistManager.class);
    	startIntent.putExtra(
    		"com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", 
    		PLAYLIST_FILENAME);
    	// The playlist object is passed through a static slot rather than in the intent, so it has
    	// to be set before startService.
    	Audio208638_PlaylistManager.setLoadedPlaylist(playlist);
		startService(startIntent);
	}
	
    //
    // Track info dialog methods
    //
    
	// Drops the pending track-info request.
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	// The info dialog shows from its top.
	void updateTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	// The info dialog is built anew from the fields when next shown.
	void resetTrackInfoDisplay() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	// fill in the track info fields from the item and the retrieved metadata
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		// != compares references, so only the shared DownloadResult.empty() instance counts as no
		// metadata.
		if ( result != null && result != DownloadResult.empty() ) {
			String separator = System.getProperty("line.separator");
			// A non-empty song title from the stream goes under the item title after a blank line.
			if ( result.getSongTitle().length() > 0 ) {
				trackInfoTitle = item.title + separator + separator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines, joined by the platform line separator: online or offline (any non-zero
			// streamStatus counts as online), current and unique listeners, peak, maximum and
			// bitrate.
			trackInfoShoutcast = 
				(result.streamStatus != 0 ? 
					getString(R.string.metadata_status_online) : 
					getString(R.string.metadata_status_offline)) +
				separator +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
				separator +
				getString(R.string.metadata_peak_listeners, result.peakListeners) +
				separator +
				getString(R.string.metadata_max_listeners, result.maxListeners) +
				separator +
				getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections;
		// only the title, trackInfoShoutcast and description can appear.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
    // callback for track info retrieved
    void showTrackInfo(
		final AudioItem item,
		final DownloadResult result) {
    	// Clearing the pending item stops onSaveInstanceState from storing it, so a recreated
    	// activity does not start the fetch again.
    	trackInfoTask = null;
	    pendingTrackInfoItem = null;
		
		if ( handler != null ) {
			// The progress dialog is removed rather than dismissed, so the next request builds a
			// new one and onPrepareDialog runs again for it.
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						setTrackInfo(item, result);
						// New info always opens scrolled to the top.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						isDifferentFromLastHtml(item.uri);
					}
				}
			);
		}
    }
    
	//
	// Playlist and playback methods
	//

    // Bring the service playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until the service is bound and a new playlist exists.
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.sync();
				// Callers set the playlist field to newPlaylist before calling, so this compares
				// the service list with the new one; the index search below runs only when they
				// are different objects.
				if ( !servicePlaylist.isIdentical(playlist) ) {
					// A service busy with an unrelated playlist keeps it, and the new list is not
					// handed over.
					if ( !servicePlaylist.matches(newPlaylist) ) {
						return;
					}
					// The service list's own current index is used unless it is -1 or its item
					// differs from what the service reports as playing. In that case the playing
					// item is looked up in the new list, first by equality and then by uri.
					// Example: the index is -1 while uri u plays and u sits at 2 in the new list,
					// so the new list's cursor moves to 2.
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || 
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							index = newPlaylist.indexOf(currentItem);
							if ( index == -1 ) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the new list's cursor where it
					// was.
					if ( newPlaylist.isValidIndex(index) ) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before the service receives
				// it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
    // Set the playlist shuffle mode, persist it, and show a short message.
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		// Choosing shuffle reorders the activity list immediately.
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		// Change the shuffle mode of the service playlist too
		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == ShuffleMode.SHUFFLE ) {
				// If both lists already share one order, as when they are the same object, the
				// service list is not shuffled a second time; otherwise it gets a shuffle of its
				// own.
				boolean sameTracks = (playlist == null) ? false : servicePlaylist.hasSameOrder(playlist); 			
				if ( !sameTracks ) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode to preferences so we can keep it next time.
		SharedPreferences settings = 
			getSharedPreferences(
				CLASS_NAME, 
				Context.MODE_PRIVATE);
		// commit writes synchronously, so getShuffleMode reads the new mode right after this call.
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				String modeCode = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", modeCode);
				editor.commit();
			}
		}		

		// show a short description of the shuffle mode in a Toast
		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE changes only the tint; SEQUENTIAL and any other mode also reset the icon.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) { 
		ImageButton indicatorButton = 
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if ( indicatorButton != null ) {
			switch (shuffleMode) {
			case SEQUENTIAL: {
				Resources res = getResources();
				Drawable shuffleIcon = 
					res.getDrawable(R.drawable.ic_shuffle_black_24dp);
				indicatorButton.setImageDrawable(shuffleIcon);
				indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				Resources res = getResources();
				Drawable shuffleIcon = 
					res.getDrawable(R.drawable.ic_shuffle_black_24dp);
				indicatorButton.setImageDrawable(shuffleIcon);
				indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}		
	}

	// Set the playlist repeat mode, persist it, and show a short message.
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service's mode is changed through its setter and the playlist's through its field,
		// so both agree even when they are different objects.
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}

		// Update the repeat indicator
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode to preferences so we can keep it next time.
		SharedPreferences settings = 
			getSharedPreferences(
				CLASS_NAME, 
				Context.MODE_PRIVATE);
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				String modeCode = repeatMode.name();
				editor.putString("REPEAT_MODE", modeCode);
				editor.commit();
			}
		}		

		// show a short description of the repeat mode in a Toast
		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. OFF, ALL_TRACKS and other modes use the plain repeat
	 * icon, and they differ only in active versus inactive tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) { 
		ImageView indicatorButton = 
			(ImageView)findViewById(R.id.indicator_repeat);
		if ( indicatorButton != null ) {
			switch (repeatMode) {
			case OFF: {
				Resources res = getResources();
				Drawable repeatIcon = 
					res.getDrawable(R.drawable.ic_repeat_black_24dp);
				indicatorButton.setImageDrawable(repeatIcon);
				indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				Resources res = getResources();
				Drawable repeatIcon = 
					res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
				indicatorButton.setImageDrawable(repeatIcon);
				indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				Resources res = getResources();
				Drawable repeatIcon = 
					res.getDrawable(R.drawable.ic_repeat_black_24dp);
				indicatorButton.setImageDrawable(repeatIcon);
				indicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				Resources res = getResources();
				Drawable repeatIcon = 
					res.getDrawable(R.drawable.ic_repeat_black_24dp);
				indicatorButton.setImageDrawable(repeatIcon);
				indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}		
	}
	
	/**
	 * Redraws both indicators from the stored preferences, not from the playlist.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument; back
	 * or a tap outside goes to the cancel listener.
	 */
	private void showConfirmDialog(
		String message, 
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, onClickListener)
		    .setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
		    .create()
		    .show();
	}

	/**
	 * Pause shows only if the service is playing and is on this screen's playlist; otherwise play
	 * shows, even while the service plays some other list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying && isServicePlayingPlaylist());
		
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( showPause ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( showPause ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// save the text so it can be restored with the instance state
		statusText = title;
		
		// look up the view if needed
		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if ( trackTitleView != null ) {
			trackTitleView.setText(title);
		}		
	}

	/**
	 * Rebuilds the playlist from resource arrays in the playlist manager service. A bare expander
	 * playlist carrying the id, current modes and owner class goes through the static slot as the
	 * seed, and the intent carries the four array resource ids plus a request to save afterwards.
	 * The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status comes in.
	 */
	private void expandPlaylist() {		
        Intent startIntent = 
            new Intent(
                "com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio208638_PlaylistManager.class);
		Playlist.PlaylistExpander expander = 
			new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
        Audio208638_PlaylistManager.setLoadedPlaylist(expander.build());
            
        startIntent.putExtra(
        	"com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILES_RES_ID", 
        	R.array.Audio208638_track_files);
        startIntent.putExtra(
        	"com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TITLES_RES_ID", 
        	R.array.Audio208638_track_titles);
        startIntent.putExtra(
        	"com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
        	R.array.Audio208638_track_descriptions);
        startIntent.putExtra(
            "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio208638_track_types);
    	startIntent.putExtra(
    		"com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", 
    		PLAYLIST_FILENAME);
        startIntent.putExtra(
        	"com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        	true);
		startService(startIntent);
		
		showRefreshAction();
	}

	/**
	 * Attaches an adapter on first use, otherwise swaps the current playlist into the existing
	 * one, then restores the saved scroll position and carries out the deferred first-track start.
	 * Does nothing without a recycler view.
	 */
	private void refreshList() {		
		if ( recyclerView != null ) {
			if ( recyclerView.getAdapter() == null ) {
				recyclerView.setAdapter(
					new TrackAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio208638));
	        } else {
	        	TrackAdapter trackAdapter = (TrackAdapter)recyclerView.getAdapter();
	        	if ( trackAdapter != null ) {
	        		trackAdapter.setPlaylist(playlist);
	        	}				
	        }

	        // recall position in the list
	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
	        if ( settings != null ) {
	        	// listIndex is written by savePreferences in onPause and before a refresh, as the
	        	// first fully visible row; it is 0 if never saved.
	        	int trackNumber = settings.getInt("listIndex", 0); 
	        	if ( layoutManager != null ) {
	        		layoutManager.scrollToPosition(trackNumber);
	        	}
	        }
	        
	        // start the playlist if refresh is still pending
			if ( refreshPending && playlist != null && audioService != null ) {
	    		// Same rule as onServiceConnected. Example: a stopped service starts track 0, and
	    		// a service paused on this same list stays paused. refreshPending is cleared
	    		// either way.
	    		boolean serviceMatchesPlaylist = playlist.matches(audioService.getPlaylist());
	
				if ( audioService.isStopped() ||
						audioService.isPaused() && !serviceMatchesPlaylist ) {
	    			playTrackAt(0);
	    		}
	
	    		refreshPending = false;
			}
		}
	}

	/**
	 * The stored mode wins, and OFF is the default. RepeatMode.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name, and since valueOf never
	 * returns null, the fallback chain below is reached only if getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
				
		// First get the repeat mode from the shared preferences
		final SharedPreferences settings = 
			getSharedPreferences(
				CLASS_NAME, 
				Context.MODE_PRIVATE);
		if ( settings != null ) {
			repeatMode = 
				RepeatMode.valueOf(
					settings.getString(
						"REPEAT_MODE",
						RepeatMode.OFF.name()));				
		}				

		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
				
		// First get the shuffle mode from the shared preferences
		final SharedPreferences settings = 
			getSharedPreferences(
				CLASS_NAME, 
				Context.MODE_PRIVATE);
		if ( settings != null ) {
			shuffleMode = 
				ShuffleMode.valueOf(
					settings.getString(
						"PLAYLIST_MODE",
						ShuffleMode.SEQUENTIAL.name()));				
		}				

		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Does nothing before onCreate has set layoutManager. Writes to the activity's own preferences
	 * from getPreferences, not to the CLASS_NAME file.
	 */
	private void savePreferences() {
		if ( layoutManager != null ) {
			// -1 means no row is fully visible, as with an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if ( settings != null ) {
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", listIndex);
					if ( playlist != null ) {
						editor.putString(
							"playerState", 
							playlist.playbackState.name());
						editor.putInt(
							"currentTrack", 
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Guard used throughout: service events, seeks and prev/next apply to this screen only when
	 * the service's playlist matches the one shown here. It is false while either side is null.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && 
				playlist != null && 
				playlist.matches(audioService.getPlaylist()));
	}	

	/**
	 * Write-settings access is granted at run time only from Android M on; earlier versions always
	 * get true.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so only a device that reports
		// PHONE_TYPE_NONE loses the ringtone options.
		return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}	
	
	// Show refresh action in progress indicator
	private void showRefreshAction() {
		// The menu item exists only after onCreateOptionsMenu; until then the request is
		// remembered in startProgressWhenReady.
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	// Hide refresh action in progress indicator
	private void hideRefreshAction() {
		// Clears the deferred flag as well, so a later menu creation does not restart the spinner.
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private void startBlinking() {
		if ( blinkTimer != null ) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Stopping needs the label to exist. The label is then made visible, so a stop in mid-blink
	 * does not leave it hidden.
	 */
	private void stopBlinking() {
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetSeekBar() {
		if ( seekBar == null ) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if ( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private static boolean isSeekBarEnabled() {
		return true;
	}
	
	private static boolean isLoggingEnabled() {
		return false;
	}
	
	private static boolean isStatusTextEnabled() {
		return true;
	}
	
	private static boolean isAutoAdvanceEnabled() {
		return false;
	}
	
	/**
	 * The path comes from the cache service, so this is false whenever that service is not bound,
	 * and also for a null or empty uri.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && 
				uri != null && uri.length() > 0 &&
				new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Looks up the seek bar on every call and enables it only when the service plays this list.
	 * For a prepared track it sets the maximum to the duration, shows the position and the total
	 * time, and restarts the progress updater if playing; an unprepared track shows progress 0.
	 */
	private void updatePlaybackUi() {
		// find seekbar and current time view
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			if ( audioService != null && isServicePlayingPlaylist() ) {
				seekBar.setEnabled(true);
	        	if ( audioService.isPrepared() ) {
		            seekBar.setMax(audioService.getDuration());
		            // playTrackAt and onStop null the cached title view, which is how a new track
		            // or a restart gets a fresh title from the service here.
		            if ( trackTitleView == null ) {
		            	setTrackTitle(audioService.getNowPlayingText());
		            }
		            int position = audioService.getPosition();
	                if (position != -1) {
		                seekBar.setProgress(position);
		                setCurrentTimeText(getTimeTextFor(position));
	                } else {
		                seekBar.setProgress(0);
		                setCurrentTimeText("0:00");	                	
	                }
		            int duration = audioService.getDuration();
	                if (duration != -1) { 
		                setTotalTimeText(getTimeTextFor(duration));
	                } else {
		                setTotalTimeText("0:00");
	                }    	
		            
		            if ( audioService.isPlaying() ) {
		            	seekBar.postDelayed(progressUpdater, 1000L);
		            }
	        	} else {
	                seekBar.setProgress(0);
	        	}
	        	
	        	// A drag seeks the service only when it plays this list; the time label follows
	        	// the drag either way.
	        	seekBar.setOnSeekBarChangeListener(
	    			new SeekBar.OnSeekBarChangeListener() { 
	    				@Override
	    				public final void onProgressChanged(
							SeekBar sb, 
							int progress, 
							boolean fromUser) {
	    					if ( fromUser && audioService != null ) {
				                if ( isServicePlayingPlaylist() ) {
				                	audioService.seekTo(progress); 
				                }
				                setCurrentTimeText(getTimeTextFor(progress));
	    					}
	    				} 
	    				@Override
	        			public final void onStartTrackingTouch(SeekBar sb) { } 
	    				@Override
	    				public final void onStopTrackingTouch(SeekBar sb) { } 
	    	        }
	        	);	        		        	
	        	
	        	boolean isPlaying = audioService.isPlaying();	        	
	        	updatePlayPauseButtons(isPlaying);
			} else {
				// With no service, or a service on another playlist, seeking is disabled.
				seekBar.setEnabled(false);				
			}
		}        
	}

	private void setCurrentTimeText(String timeText) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if ( currentTimeView != null ) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if ( totalTimeView != null ) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * Plays listIndex through the service; recyclerView must be non-null. If the adapter returns
	 * null for the index, or the service is not bound, only the playlist cursor moves.
	 */
	private void playTrackAt(int listIndex) {
		// update track index on the playlist first
		if ( playlist != null ) {
			playlist.setCurrentIndex(listIndex);
		}
		
	    TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(listIndex) : null;
		if ( audioItem != null && audioService != null ) {
			// send the playlist and the index to the service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayActive(false);
    		Intent intent = new Intent(
    			audioService.getPlayAction(),
    			null,
    			this,
    			audioService.getClass());
    		// The service receives the whole playlist by reference and the index as an intent
    		// extra.
    		intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TRACK_INDEX", listIndex);
    		startService(intent);
    		trackTitleView = null;
    		
    		// Starting the service does not connect this activity to it. When not yet bound, it
    		// binds now and marks the bind pending so that onStart does not bind a second time.
    		if ( !serviceBound ) {
    			serviceStarting = true;
    			bindService(
    				intent, 
    				audioServiceConnection, 
    				Context.BIND_AUTO_CREATE);							
    		} else {
        		updatePlaybackUi();
    		}					
		}
	}
	
	private static String getTimeTextFor(int milliseconds) { 
		return TimeFormatter.format(milliseconds);
	}
	
	// Check if the stream URL differs from the last one that failed to
	// return stream metadata.
	private boolean isDifferentFromLastHtml(String streamUrl) {
		boolean isDifferent = false;
		
    	// A null url never counts as different, and with no recorded url any non-null url does.
    	// Example: with lastBadHtml "x", url "x" gives false, so onPrepareDialog shows empty info
    	// instead of fetching.
    	if ( streamUrl != null && !streamUrl.equals(lastBadHtml) ) {
    		isDifferent = true;
		}
		
		return isDifferent;
	}
	
	// show a Toast with a short message
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
        	if ( toast == null ) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if ( toast != null ) {
        		toast.setText(message);
        		toast.show();
        	}
        }
    }    
    
    // Set the active and inactive colors and apply them to the controls.
    // A color of -1 uses the toolbar theme color.
	private void applyColorTheme(int color) {
		int theme;
		// -1 selects the toolbar theme's text color; if the theme attribute does not resolve (0),
		// activeColor keeps its previous value.
		if ( color == -1 ) {
			// Active color is the toolbar theme color
			theme = 
					ThemeUtils.resolveResourceId(
						this, 
						R.attr.toolbar_theme);
			if ( theme != 0 ) {
				activeColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(
							this,
							theme));
			}
		} else {
			activeColor = color; 
		}
		
		// Inactive color is derived from the toolbar theme and the active color
		inactiveColor = activeColor;
		// The inactive tint starts equal to the active one and is replaced by a theme-derived
		// variant only when the toolbar theme resolves.
		theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if ( theme != 0 ) {
			inactiveColor = ThemeUtils.getInactiveColor(
				ThemeUtils.getThemedContext(
					this,
					theme),
					activeColor);
		}		
		
		// apply the colors to the controls
		ImageView imageView = (ImageView)findViewById(R.id.play);
		// Play, pause, prev, next and the time and title labels get the active color; the two mode
		// indicators get the inactive one until updateShuffleIndicator or updateRepeatIndicator
		// tints them again.
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}
		ImageView iv = (ImageView)findViewById(R.id.prev);
		if ( iv != null ) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if ( iv != null ) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( iv != null ) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if ( iv != null ) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and, for ringtones, that the device has phone service; each
	 * failure shows a long toast. If all pass, SetRingtoneService receives the item, the playlist
	 * folder and the type and does the copy.
	 */
	private void setAsSound(int trackIndex, int type) {
		// check if external storage is available
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex(trackIndex) ) {
					item = playlist.getItem(trackIndex);
				}
				
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
				        Toast.makeText(
				        	this, 
				        	getString(
				        		R.string.unable_to_set_live_stream,
				        		getSoundTypeName(type)),
				        	Toast.LENGTH_LONG).show();
					} else if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
				        Toast.makeText(
							this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
					} else {
						// get service to copy the file and set the sound
				        Intent startIntent = 
				            new Intent(
			    				this, 
			    				SetRingtoneService.class);
				        startIntent.putExtra(
				        	"com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.AUDIO_ITEM", 
				        	item);
				        startIntent.putExtra(
				        	"com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.AUDIO_FOLDER", 
				        	playlist.folder);
				        startIntent.putExtra(
				        	"com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_TYPE", 
				        	type);
	
				        startService(startIntent);
					}
				} else {
			        Toast.makeText(
						this, 
						R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}
			} else {
	            Toast.makeText(
					this, 
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
	        Toast.makeText(
	        	this, 
				getString(
					R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(type)), 
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted and anything else throws; the callers here
	 * pass only those three.
	 */
	private String getSoundTypeName(int type) {
		String soundType = null;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			soundType = 
				getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			soundType = 
				getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			soundType = 
				getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}

		return soundType;
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions from the adapter are ignored.
		if ( position >= 0 ) {
			playTrackAt(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position) {
		// Each entry uses its action as the group id and the row position as the item id, and
		// onContextItemSelected decodes both. Groups: 1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 track info.
		if ( playlist != null && playlist.isValidIndex(position) ) {
			AudioItem item = playlist.getItem(position);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is left out on devices without telephony.
			if ( ringtoneMenuEnabled && hasPhoneService() ) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationMenuEnabled ) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmMenuEnabled ) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareMenuEnabled ) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208638_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_CATEGORY;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    private static String getEventKey() { 
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canCreateActivity(this, "material");	
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access was granted and a request is pending, it
		// moves on to the storage-permission step; otherwise the pending request is dropped.
		if ( requestCode == WRITE_SETTINGS_REQUEST_CODE ) {
			if ( canWriteSettings() ) {
				if ( pendingPermissionRequest != -1 &&
						pendingPermissionTrack != -1 ) {
					requestStoragePermissionForSound(
						pendingPermissionRequest, 
						pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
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
	public void onClick(View v) {
		if ( v != null ) {
			// based on the button that was clicked, do the appropriate thing
			int id = v.getId();
			// Play hands the service this screen's playlist and its current index (0 without a
			// playlist), even if the service was holding another list.
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					// send the playlist and the index to the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
		    		Intent intent = 
		    			new Intent(
		            		audioService.getPlayAction(),
		            		null,
		    				this,
		    				audioService.getClass());
		    		intent.putExtra(
		    			"com.taltetor.kumpulansholawatterbaik2017.extra.TRACK_INDEX",
		            	playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra(
		    			"com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE",
		    			0);
		    		startService(intent);
					
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if ( id == R.id.pause ) {
				if ( audioService != null ) {
		    		startService(
						new Intent(
	            			audioService.getPauseAction(), 
	            			null,
							this,
							audioService.getClass()));
				}
			} else if ( id == R.id.stop ) {
				if ( audioService != null ) {
		    		startService(
						new Intent(
	            			audioService.getStopAction(), 
	            			null,
							this,
							audioService.getClass()));
				}
			} else if ( id == R.id.prev ) {
				// send the PREVIOUS intent to the service if it is playing 
				// the current playlist, otherwise move back in the playlist
				if ( isServicePlayingPlaylist() ) {
		    		startService(
						new Intent(
							audioService.getPrevAction(),
	            			null,
							this,
							audioService.getClass()));
				} else if ( playlist != null )	{ 
					// Without a matching service only the local cursor moves and nothing plays;
					// the rows are redrawn to show the new position.
					playlist.previous();
					
                    // refresh the recycler list to reflect possible changes
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                	} 
				} else {
			        Toast.makeText(
						this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				}
			} else if ( id == R.id.next ) {
				// send the NEXT intent to the service if it is playing 
				// the current playlist, otherwise advance the playlist
				if ( isServicePlayingPlaylist() ) {
		    		startService(
						new Intent(
	            			audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
				} else if ( playlist != null ) { 
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
                    // refresh the recycler list to reflect possible changes
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                	} 
				} else {
			        Toast.makeText(
						this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				}
			} else if ( id == R.id.indicator_shuffle ) {
				// toggle playlist between sequential and shuffle
				if ( getShuffleMode() == ShuffleMode.SEQUENTIAL ) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if ( id == R.id.indicator_repeat ) {
				// cycle repeat mode between off, one, and all
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;	
				}
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id holds the track position and the group id the action, as set up in
        // onTrackContextMenu; -1 goes straight to the superclass.
        int id = item.getItemId();
		if ( id != -1 ) {
 	       	switch ( item.getGroupId() ) {
	        case 1: {
	        	if ( ringtoneMenuEnabled ) {
                    // Without write-settings access the system settings screen comes first; both
                    // paths end in setAsSound through the stored kind and track.
                    if ( canWriteSettings() ) {
                    	requestStoragePermissionForSound(1, id);
                    } else {
                    	requestWriteSettingsPermission(1, id);
                    }
	        	}
	        	break;
	        }
        	case 2: {
	        	if ( notificationMenuEnabled ) {
                    if ( canWriteSettings() ) {
                    	requestStoragePermissionForSound(2, id);
                    } else {
                    	requestWriteSettingsPermission(2, id);
                    }
	        	}		        	
	        	break;
	        }
	        case 3: {
	        	if ( alarmMenuEnabled ) {
                    if ( canWriteSettings() ) {
                    	requestStoragePermissionForSound(3, id);
                    } else {
                    	requestWriteSettingsPermission(3, id);
                    }
	        	}
	        	break;
	        }
        	case 4: {
	        	if ( shareMenuEnabled ) {
	    			// send ACTION_SEND to share the track
	    			Intent intent = null;
	    			// The text comes from getTrackDescription and falls back to the app-name form
	    			// if it is empty; a missing playlist or item shows a toast and nothing is
	    			// shared.
	    			if ( playlist != null ) {
		    			AudioItem shareItem = playlist.getItem(id);
		    			if ( shareItem != null ) {
			    			String text = getTrackDescription(shareItem);

			    			if ( text.length() == 0 ) {
			    				text = 
			    					getString(
			    						R.string.listening_to, 
			    						AppInfo.getAppName(this, listeningFallbackId));
			    			}				    			
			    			
			    			intent = new Intent(Intent.ACTION_SEND);
			    			intent.setType("text/plain");
			    			intent.putExtra(Intent.EXTRA_TEXT, text);
		    			} else {
					        Toast.makeText(
								this, 
								R.string.error_could_not_get_selected_item, 
								Toast.LENGTH_LONG).show();
		    			}
	    			} else {
				        Toast.makeText(
							this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
	    			}

	    			if ( intent != null ) {
		    			startActivity(intent);		
	    			}
	        	}		        	
	        	break;
	        }
			case 6: {
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(id);
					if ( audioItem != null ) {
						// Stores the item and shows the progress dialog; onPrepareDialog starts
						// the fetch for pendingTrackInfoItem.
						pendingTrackInfoItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			}
        	// Groups 11 and 12 queue a download of a cacheable, non-live track, with autoplay on
        	// for 11 and off for 12. When the cache service is not bound, an intent to
        	// AudioCacheService carries the uri and the autoplay flag instead.
        	case 11: {
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(id);
					if ( audioItem != null && 
							audioItem.isCacheable() &&
							!audioItem.type.isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.startDownload(audioItem.uri, false, true);
						} else {
			    			Intent startIntent = 
			    	            new Intent(
			    	                "com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DOWNLOAD",
			    	                null,
			    	        		getApplicationContext(),
			    	                AudioCacheService.class);
			    			startIntent.putExtra(
			    				"com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", 
			    				audioItem.uri);
				            startIntent.putExtra(
				            	"com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", 
				            	true);

			    			startService(startIntent);
						}

						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
        		break;
        	}
       		case 12: {
       			if ( playlist != null ) {
       				AudioItem audioItem = playlist.getItem(id);
       				if ( audioItem != null && 
       						audioItem.isCacheable() &&
       						!audioItem.type.isLiveStream() ) {
       					if ( audioCacheService != null ) {
       						audioCacheService.startDownload(audioItem.uri, false, false);
       					} else {
       		    			Intent startIntent = 
       		    	            new Intent(
       		    	                "com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DOWNLOAD",
       		    	                null,
       		    	        		getApplicationContext(),
       		    	                AudioCacheService.class);
       		    			startIntent.putExtra(
       		    				"com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", 
       		    				audioItem.uri);
       			            startIntent.putExtra(
       			            	"com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", 
       			            	false);
       		    			startService(startIntent);
       					}
       				}
       			}
       			break;
       		}
        	case 13: {
           		// Cancelling a download needs the bound cache service; without it nothing happens.
           		if ( playlist != null && audioCacheService != null ) {
           			AudioItem audioItem = playlist.getItem(id);
           			if ( audioItem != null ) {
           				audioCacheService.cancelDownload(audioItem.uri);
           			}
           		}
        		break;
        	}	        	
            // Groups 14 and 15 both play the track at the row position.
            case 14: {
				playTrackAt(id);
				getEventKey();
				getActivityTitleForAnalytics();
            	break;
            }
            case 15: {
				playTrackAt(id);
				getEventKey();
				getActivityTitleForAnalytics();
        		break;
        	}	        	
            case 16: {
        		// Pause applies only when the service plays this list and the row is its current
        		// item; other rows do nothing.
        		if ( audioService != null && playlist != null &&
        				playlist.matches(audioService.getPlaylist()) &&
        				playlist.isCurrentIndex(id) ) {
					// keep the play queue on the current item
					audioService.startPosition = 0;
					audioService.setPlayActive(false);
					startService(
						new Intent(
	            			audioService.getPauseAction(), 
	        				null,
	        				this,
	        				audioService.getClass()));
        		}
        		break;
        	}
            case 17: {
        		// Same guard as pause, sending stop instead.
        		if ( audioService != null && playlist != null &&
        				playlist.matches(audioService.getPlaylist()) &&
        				playlist.isCurrentIndex(id) ) {
					// keep the play queue on the current item
					audioService.startPosition = 0;
					audioService.setPlayActive(false);
					startService(
						new Intent(
	            			audioService.getStopAction(), 
	        				null,
	        				this,
	        				audioService.getClass()));
        		}
        		break;
        	}
            case 18: {
        		if ( audioService != null && playlist != null ) {
        			boolean changed;
        			// For the current item, rewinding seeks the player to 0 and resets its cached
        			// progress; for any other row only the cached progress is reset, which needs
        			// the cache service. The list is redrawn only when something changed.
        			if ( playlist.matches(audioService.getPlaylist()) &&
        					playlist.isCurrentIndex(id) ) {
						// keep the play queue on the current item and rewind it
						audioService.startPosition = 0;
						audioService.setPlayActive(false);
						audioService.seekTo(0);
	           			if ( audioCacheService != null ) {
	           				audioCacheService.setProgress(
	           					playlist.getUri(id), 0);
	           			}
	           			changed = true;
    				} else if ( audioCacheService != null ) {
           				audioCacheService.setProgress(
           					playlist.getUri(id), 0);
           				changed = true;
    				} else {
    					changed = false;
    				}
        			
        			if ( changed ) {
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if ( adapter != null ) {
            				adapter.notifyDataSetChanged();
            			} 
        			}
        		}
        		break;
        	}
        	case 19: {
        		if ( playlist != null ) {
        			AudioItem audioItem = playlist.getItem(id);
        			if ( audioItem != null ) {
		        		// Deletes the cached file through the bound service, or otherwise with a
		        		// DELETE intent carrying the uri.
		        		if ( audioCacheService != null ) {
			               	audioCacheService.deleteCachedFile(audioItem.uri);
		        		} else {
			    			Intent startIntent = 
			    	            new Intent(
			    	                "com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DELETE",
			    	                null,
			    	        		getApplicationContext(),
			    	                AudioCacheService.class);
				            startIntent.putExtra(
				            	"com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", 
				            	audioItem.uri);
				            startService(startIntent);
		        		}
        			}
        		}
        		break;
        	}
        	default: {
              	handled = super.onContextItemSelected(item);
              	break;
        	}
	        }
		} else {
        	handled = super.onContextItemSelected(item);
		}
 	    
		return handled;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio208638_activity_title);
		
		// inflate the music controls layout
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub, and if inflation returns null the stub is
		// hidden.
		if ( musicControlsStub != null ) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if ( musicControlsView == null ) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Each button routes to onClick; a button missing from the layout is skipped.
		if ( playButton == null ) {
        	playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
            playButton.setOnClickListener(this);
		}
        if ( pauseButton == null ) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
		}
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
		}
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
		}
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
		}
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
		}
            	
		recyclerView = 
				(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		  
        if ( listeningFallbackId == -1 ) {
        	listeningFallbackId = AppInfo.getAppTitleRes(this);
        }

        // true if the track info dialog was showing or being prepared
        boolean restoringTrackInfo;
        // Restores the track info state; the dialog counts as restoring if it was showing or a
        // fetch was pending.
        if ( savedInstanceState != null ) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"); 
        	restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if ( statusText != null ) {
    			setTrackTitle(statusText);
    		}

        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	restoringTrackInfo = false;
        }
        
        // only a newly created activity starts playing once ready
        refreshPending = ( savedInstanceState == null );
    	
    	// If the playlist manager is idle, the source is decided here; otherwise the activity
    	// waits for the manager's broadcast.
    	if ( !Audio208638_PlaylistManager.isLoadingOrExpanding(this) ) {
    		// Expandable playlists go through the manager, with a maximum age of 24 hours normally
    		// and 0 when the track info dialog was showing or being prepared.
    		playlistExpandable = 
				Playlist.isExpandable(
					this,
					R.array.Audio208638_track_types,
	    			R.array.Audio208638_track_files);
    		if ( playlistExpandable ) {
    			needRefreshAction = true;
    			long maxAge = ( !showingTrackInfo && !restoringTrackInfo ) ? 
					PLAYLIST_MAX_AGE_MILLIS : 0L;
    			loadPlaylistWithMaxAge(maxAge);
    		} else {
    			// A fixed playlist is built from the resource arrays right here and shown at once,
    			// so refreshList can start track 0 if the service is already bound.
    			Playlist.PlaylistExpander expander = 
					new Playlist.PlaylistExpander(this);
    			expander.id = PLAYLIST_ID;
    			Playlist.PlaylistExpander resourceExpander = 
					expander
						.withResources(
							this, 
							R.array.Audio208638_track_files, 
							R.array.Audio208638_track_titles, 
							R.array.Audio208638_track_descriptions,
							R.array.Audio208638_track_types);
    			resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    			resourceExpander.shuffleMode = getShuffleMode();
    			resourceExpander.repeatMode = getRepeatMode();
    			resourceExpander.ownerClassName = getClass().getName();
    			playlist = resourceExpander.build();

			    refreshList();
    		}
    	} else {
    		// On a fresh creation during a manager run the flags are computed here; on recreation
    		// they came from the saved state.
    		if ( savedInstanceState == null ) {
    			needRefreshAction = playlistExpandable = 
    				Playlist.isExpandable(
    					this,
    					R.array.Audio208638_track_types,
		    			R.array.Audio208638_track_files);
    		}
			// A running expansion shows the spinner again, deferred until the menu exists.
			if ( Audio208638_PlaylistManager.isExpanding(this) ) {
				showRefreshAction();
			}
    	}
        
	    // Volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = 
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation(); 
		}
        
        // Theme colors first; onToolbarSwatchReady may replace them later.
        applyColorTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
			// fields and its scroll view.
			trackInfoView =
				LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, 
					null);
						
			dialog =
				new AlertDialog.Builder(this)
		    	    .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					)
					.create();
			
			break;
		}
		case TRACK_INFO_PROGRESS_DIALOG: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(
				getString(
					R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog aborts the fetch and forgets the item, so
						// nothing is restored afterwards.
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
    	}
		
		return dialog;
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    	if ( shareActionEnabled ) {
    		MenuItem share = menu.findItem(R.id.share);
        	if ( share != null ) {
            	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
            	if ( share != null ) {
                	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                	share.setIcon(R.drawable.ic_share_black_24dp);
            	}
	        }
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
    	// The refresh item stays only when needRefreshAction is set; the stored reference is what
    	// showRefreshAction and hideRefreshAction expand or collapse.
    	if ( needRefreshAction ) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
        	if ( startProgressWhenReady ) {
        		showRefreshAction();	        		
        	}
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);        		
    	}
        
		return super.onCreateOptionsMenu(
			menuInflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        
		// Stop the track info task so it no longer updates this activity
		if ( trackInfoTask != null ) { 
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if ( id == R.id.share ) {
			// send ACTION_SEND to share what is playing
			String text = "";
			// The service's now-playing text is preferred unless it is the no_track placeholder,
			// and a remote current item adds its uri.
			if ( audioService != null && audioService.isPrepared() ) {
				String trackTitle = audioService.getNowPlayingText();
				if ( trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)) ) {
					text = 
						getString(
							R.string.listening_to, 
							trackTitle);
				}
				
				// add the URL if the item shows it
    			AudioItem currentItem = audioService.getCurrentItem();
    			if ( currentItem != null && currentItem.isRemote() ) {
    				if ( text.length() > 0 ) text += " ";
    				text += currentItem.uri;
    			}
			} else if ( playlist != null &&
					playlist.getCurrentIndex() != -1 ) {
				text = getTrackDescription(playlist.getCurrentItem());
			}

			// Falls back to the app name when neither the service nor the playlist gives any text.
			if ( text.length() == 0 ) {
				text = 
					getString(
						R.string.listening_to, 
						AppInfo.getAppName(this, listeningFallbackId));
			}				    			
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);		
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
	    		startService(
					new Intent(
	        			audioService.getStopAction(), 
	        			null,
						this,
						audioService.getClass()));
			}
		} else if ( id == R.id.refresh ) {
			// The list position is saved before expanding, so refreshList can scroll back to it
			// afterwards.
			savePreferences();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
		} else if ( id == R.id.shuffle_mode_on ) {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);			
			// Returning false lets the superclass handle the selection as well.
			handled = false;
		} else if ( id == R.id.shuffle_mode_off ) {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);			
			handled = false;
		} else if ( id == R.id.repeat_mode_off ) {
			// The repeat items apply only when a playlist exists; otherwise the superclass gets
			// them.
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.OFF, null);			
			} else {
				handled = false;
			}
		} else if ( id == R.id.repeat_mode_single ) {
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);			
			} else {
				handled = false;
			}
		} else if ( id == R.id.repeat_mode_all ) {
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);			
			} else { 
				handled = false;
			}
		} else if ( id == R.id.goto_current_track ) {
			Toast.makeText(this, 
				R.string.no_current_track, 
				Toast.LENGTH_LONG).show();
		} else {
			handled = false;			
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved each time the screen goes to the
		// background.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs every time the dialog is shown, including after recreation. It sets the title and
		// hides each of the other four sections whose text is empty.
		if ( id == TRACK_INFO_DIALOG ) {
			if ( this.showingTrackInfo && trackInfoView != null ) {
	    		TextView titleView =
	    			(TextView)trackInfoView.findViewById(R.id.title_text);
	    		if ( titleView != null ) {
	    			if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
	        			titleView.setText(trackInfoTitle);	    				
	    			} else {
	    				titleView.setText(getString(R.string.track_has_no_title));
	    			}
	    		}
	    		
	    		// artist
    			View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
	    		TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
	    			if ( text != null ) {
		            	text.setText(trackInfoArtist);
	    				text.setVisibility(View.VISIBLE);
	    			}
    			} else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
	    			if ( text != null ) {
	    				text.setVisibility(View.GONE);
					}
    			}
    			
    			// album
    			heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
	    		text = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
	    			if ( text != null ) {
		            	text.setText(trackInfoAlbum);
	    				text.setVisibility(View.VISIBLE);
	    			}
    			} else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
	    			if ( text != null ) {
	    				text.setVisibility(View.GONE);
					}
    			}

    			// year
    			heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
	    		text = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
	    			if ( text != null ) {
		            	text.setText(trackInfoYear);
	    				text.setVisibility(View.VISIBLE);
	    			}
    			} else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
	    			if ( text != null ) {
	    				text.setVisibility(View.GONE);
					}
    			}
    			
    			// shoutcast related metadata
    			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
	    		text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
	    			if ( text != null ) {
		            	text.setText(trackInfoShoutcast);
	    				text.setVisibility(View.VISIBLE);
	    			}
    			} else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
	    			if ( text != null ) {
	    				text.setVisibility(View.GONE);
					}
    			}
    			
    			// description
    			heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
	    		text = (TextView)trackInfoView.findViewById(R.id.description_text);
	    		if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
				
	    			if ( text != null ) {
		            	text.setText(trackInfoDescription);
	    				text.setVisibility(View.VISIBLE);
	    				final ScrollView scrollView = 
	    					(ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    				
		            	// restore the scroll position after layout
		            	if ( scrollView != null ) {
		            		// The scroll is posted so that it happens after the new text has been
		            		// laid out.
		            		scrollView.post(
			            		new Runnable() {
									@Override
									public final void run() {
			            				scrollView.scrollTo(
			            					0, 
			            					Audio208638.this.trackInfoScrollY);
									}
		            		});
		                }
	    			}
				} else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
	    			if ( text != null ) {
	    				text.setVisibility(View.GONE);
					}
				}
    		}
		} else if ( id == TRACK_INFO_PROGRESS_DIALOG ) {
			// Because the fetch starts here and not at the menu choice, a progress dialog restored
			// after recreation starts a fresh fetch for the saved item.
			final AudioItem item = pendingTrackInfoItem;
			if ( item != null ) {
				// Live streams use the HTML fetch unless their uri equals lastBadHtml, in which
				// case the dialog opens straight away with empty metadata.
				if ( item.type.isLiveStream() ) {
					if ( isDifferentFromLastHtml(item.uri) ) {
		    			pendingTrackInfoItem = item;
					    HtmlTrackInfoTask task =
					    	new HtmlTrackInfoTask(new TrackDownloadCallback(this, item), new UnableToGetInfoToast(this));
					    trackInfoTask = task;
					    task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
							
					// Example asset path: folder "audio" and uri "a.mp3" open "audio/a.mp3"
					// through a file descriptor from the app's assets.
					if ( item.isAsset() ) {
						AssetTrackInfoTask task = 
							new AssetTrackInfoTask(callback);
					    trackInfoTask = task;
					    
					    try {
						    String filename = item.uri;
						    // Asset path example: folder "audio" and uri "a.mp3" give
						    // "audio/a.mp3". An empty or null folder leaves the uri as is.
						    // A dialog restored before the playlist loads again has no folder.
						    String folder = playlist != null ? playlist.folder : null;
						    if ( folder != null && !"".equals(folder) ) {
						    	filename = folder + "/" + filename;
						    }
					    	task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							// If the asset cannot be opened, the request is dropped and the info
							// is shown without metadata.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if ( handler != null ) {
								handler.post(new ShowWithoutInfoTask(this, item));
							}
						}
					} else {
    					NetworkTrackInfoTask task = 
    		    			new NetworkTrackInfoTask(callback);
					    trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if ( handler != null ) {
				handler.post(new UnableToGetInfoToast(this));
			}
		}
	}

    // called every time the menu is requested, to check the current modes
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleMenuItem != null ) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if ( shuffleSubMenu != null ) {
	            // Checks the submenu entry for the stored shuffle mode: the off item for
	            // SEQUENTIAL, the on item for anything else.
	            MenuItem shuffleOptionMenuItem = shuffleSubMenu.findItem(
	            	getShuffleMode() == ShuffleMode.SEQUENTIAL ? 
	            		R.id.shuffle_mode_off : 
	            		R.id.shuffle_mode_on);
	            if ( shuffleOptionMenuItem != null ) {
	            	shuffleOptionMenuItem.setChecked(true);
	            }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if ( repeatMenuItem != null ) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if ( repeatSubMenu != null ) {
	            RepeatMode repeatMode = getRepeatMode();
	            int id;
	            // Any mode without its own entry checks the off item.
	            switch (repeatMode) {
				case OFF: {
	            	id = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
	            	id = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
	            	id = R.id.repeat_mode_all;
					break;
				}
				default: {
	            	id = R.id.repeat_mode_off;
					break;
				}
				}
	            MenuItem repeatOptionMenuItem = repeatSubMenu.findItem(id);
	            if ( repeatOptionMenuItem != null ) {
	            	repeatOptionMenuItem.setChecked(true);
	            }
            }
        }
    	return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults) {
	    // requestCode is the kind that was passed to requestPermissions (1, 2 or 3), and the track
	    // comes from pendingPermissionTrack; empty grantResults mean the request was cancelled.
	    switch (requestCode) {
		    case 1: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && 
		        		grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
		    }
		    case 2: {
		        if (grantResults.length > 0 && 
		        		grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
		    }
		    case 3: {
		        if (grantResults.length > 0 && 
		        		grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
		        }
		        break;
		    }
		    default: {
		    	super.onRequestPermissionsResult(
		    		requestCode, 
		    		permissions, 
		    		grantResults);
		        break;
		    }
	    }		
	    
    	// Cleared for every request code, whether or not permission was granted.
    	pendingPermissionRequest = -1;
    	pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists look at the manager's saved status on return: EXPANDED runs
		// the expansion again and SAVED reloads the file with the 24-hour limit.
		if ( playlistExpandable ) {
			AdManager.resume();
			
			PlaylistStatus servicePlaylistStatus = 
				Audio208638_PlaylistManager.readStatus(this);
			if ( PlaylistStatus.EXPANDED == servicePlaylistStatus ) {
				expandPlaylist();
			} else if ( PlaylistStatus.SAVED == servicePlaylistStatus ) {
				loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLIS);								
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
		// Marks that the instance is kept through a configuration change; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A pending fetch is saved as a Parcelable so that onCreate and onPrepareDialog can
		// restart it.
		if ( pendingTrackInfoItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	// The scroll position is read from the live dialog only while it is showing; otherwise no
    	// scroll value is written.
    	if ( showingTrackInfo && trackInfoView != null ) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if ( view != null ) {
				trackInfoScrollY = view.getScrollY();
		    	outState.putInt("TrackInfoScrollY", trackInfoScrollY);    		
			}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);

    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    	outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service to get audio playback state
		if ( !serviceBound && !serviceStarting ) {
			// Binds with the START action and BIND_AUTO_CREATE; serviceStarting blocks a second
			// bind until onStop resets it.
			serviceStarting = true;
			Intent intent = new Intent(
				"com.taltetor.kumpulansholawatterbaik2017.audio.action.START", 
				null,
				this,
				AudioService.class);
			intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 0);
			bindService(
				intent, 
				audioServiceConnection, 
				BIND_AUTO_CREATE);
		}

		// Register receivers for service, ringtone and playlist broadcasts
		if ( audioServiceReceiver == null ) {
	        // This receiver takes the state, now-playing text, position, track-change and error
	        // broadcasts; all three receivers are unregistered in onStop, so broadcasts arrive
	        // only between start and stop.
	        IntentFilter mIntentFilter = 
	        	new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.broadcast.STATE_CHANGED");
	        mIntentFilter.addAction(
	        	"com.taltetor.kumpulansholawatterbaik2017.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        mIntentFilter.addAction(
	        	"com.taltetor.kumpulansholawatterbaik2017.broadcast.POSITION_CHANGED");
	        mIntentFilter.addAction(
	        	"com.taltetor.kumpulansholawatterbaik2017.broadcast.TRACK_CHANGED");
	        mIntentFilter.addAction(
	        	"com.taltetor.kumpulansholawatterbaik2017.broadcast.ERROR");
	        mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				registerReceiver(audioServiceReceiver, mIntentFilter);
			}
		}

		if ( ringtoneReceiver == null ) {
	        IntentFilter mIntentFilter = 
	        	new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_SET");
	        mIntentFilter.addAction(
	        	"com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.ERROR");
	        mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				registerReceiver(ringtoneReceiver, mIntentFilter);
			}
		}
			
		if ( playlistManagerReceiver == null ) {
	        IntentFilter mIntentFilter = 
	        	new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        mIntentFilter.addAction(
	        	"com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        mIntentFilter.addAction(
	        	"com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        mIntentFilter.addAction(
	        	"com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        mIntentFilter.addAction(
	        	"com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.ERROR");
	        mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				registerReceiver(playlistManagerReceiver, mIntentFilter);
			}			
		}		
		
		// Refreshes from a service that may already be bound; if it is not yet bound,
		// onServiceConnected refreshes again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist file on leaving, unless the manager is already saving or expanding.
		if ( playlistExpandable && !Audio208638_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylistToFile();				
		}
		
		if ( cacheUpdateTask != null ) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		// Unbind from the player service
		if ( serviceBound ) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
    	}

		if ( audioServiceReceiver != null ) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

		if ( ringtoneReceiver != null ) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }		

		if ( playlistManagerReceiver != null ) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }		
        
		// The view references are dropped so that updatePlaybackUi and setTrackTitle look them up
		// again after a restart.
		trackTitleView = null;
		seekBar = null;
		// The spinner is collapsed; if an expansion is still running, onCreate shows it again on
		// recreation.
		hideRefreshAction();
    }

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background color was found. The foreground color goes on to applyColorTheme,
		// where -1 selects the theme color.
		if ( backgroundColor != -1 ) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if ( musicControls != null ) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
				
 		applyColorTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    //
    // service callback receivers
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		
    		// Every broadcast is ignored unless the service plays this screen's playlist, so
    		// events from another list never touch this screen.
    		if ( isServicePlayingPlaylist() ) {
	        	if ( "com.taltetor.kumpulansholawatterbaik2017.broadcast.STATE_CHANGED".equals(action) ) {
	    			String property = 
	    				intent.getStringExtra(
	    					"com.taltetor.kumpulansholawatterbaik2017.extra.STATE");
        	    	intent.getIntExtra( 
        	    		"com.taltetor.kumpulansholawatterbaik2017.extra.PLAYER_TYPE", 
        	    		0);
	
	        		// The STATE extra has to name a PlaybackState constant.
	        		PlaybackState state = PlaybackState.valueOf(property);
	        		switch (state) {
	        		// Preparing already shows the pause button and resets the time to 0:00.
	        		case Preparing: {
	                	if ( audioService != null ) {
	                		setTrackTitle(audioService.getNowPlayingText());
	                	}
	                	updatePlayPauseButtons(true);
	                	stopBlinking();
	                	if ( seekBar != null ) {
	                		seekBar.setProgress(0);
	                	}
	             		setCurrentTimeText("0:00");
	    				break;
	    			}
	    			case Stopped: {
	    				resetSeekBar();
	                	updatePlayPauseButtons(false);
	                	stopBlinking();
	                	// Stopping blanks the title unless it already shows the no_track text.
	                	if ( statusText != null &&
	                			!statusText.equals(getString(R.string.no_track)) ) {
	                		setTrackTitle("");
	                	}
	    				break;
	        		}
	        		// Playing rebuilds the whole playback UI, which also restarts the
	        		// once-a-second progress updater.
	        		case Playing: {
	        			isSeekBarEnabled();
		                updatePlaybackUi();
		             	updatePlayPauseButtons(true);
		             	stopBlinking();
	    				break;
	    			}
	    			case Paused: {
	                	updatePlayPauseButtons(false);
	                	startBlinking();
	    				break;
	    			}	    				
	    			default:
	    				break;
	    			}
	    			
	    			// The rows are redrawn after every state change.
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if ( adapter != null ) {
	            		adapter.notifyDataSetChanged();
	            	}
	    		} else if ( "com.taltetor.kumpulansholawatterbaik2017.broadcast.POSITION_CHANGED".equals(action) ) {
	            	if ( seekBar != null ) {
		                int position = 
	                		intent.getIntExtra(
	                			"com.taltetor.kumpulansholawatterbaik2017.extra.SEEK_POSITION", 
	                			0);
		                seekBar.setProgress(position);
			            setCurrentTimeText(getTimeTextFor(position));
	            	} else {
	            		isLoggingEnabled();
	            	}
	        	} else if ( 
	    			"com.taltetor.kumpulansholawatterbaik2017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
	        		isStatusTextEnabled();
	            	String nowPlayingText = 
	            		intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.NOW_PLAYING_TEXT");
	            	// Empty text becomes no_track. While stopped, a real title is blanked, in line
	            	// with the Stopped handling above.
	            	if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
	            		nowPlayingText = getString(R.string.no_track);
	            	} else if ( audioService != null && 
            				audioService.getPlaybackState() == PlaybackState.Stopped && 
            				statusText != null &&
            				!statusText.equals(getString(R.string.no_track)) ) {
            			// keep the track title blank while stopped
            			nowPlayingText = "";
	    			}	        	    	
	        	    setTrackTitle(nowPlayingText);
	    		} else if ( !"com.taltetor.kumpulansholawatterbaik2017.broadcast.TRACK_CHANGED".equals(action) &&
	    				"com.taltetor.kumpulansholawatterbaik2017.broadcast.ERROR".equals(action) ) {
	    			// show the error text
	    			String errorMessage = 
	    				intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.ERROR_MESSAGE");
	            	// Only ERROR reaches this branch, and its message replaces the track title.
	            	if ( errorMessage != null ) {
    	        		setTrackTitle(errorMessage);
	    			}
	    		}
    		}
    	}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( !"com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.ERROR".equals(action);
    		}
    	}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		isAutoAdvanceEnabled();
    	}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded from file. servicePlaylistMatches is computed against the old playlist,
			// before the field is replaced.
			if ( "com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
		    	boolean servicePlaylistMatches = 
					( audioService != null && 
						((audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist))) );
	    	    // The stored modes override whatever modes the loaded file carried.
	    	    RepeatMode mode = getRepeatMode();
	    	    ShuffleMode random = getShuffleMode();
	            Playlist newPlaylist = Audio208638_PlaylistManager.getLoadedPlaylist();
		    	if ( newPlaylist != null ) {
		    		playlist = newPlaylist;
		    		playlist.repeatMode = mode;
					playlist.shuffleMode = random;
					syncServicePlaylist(playlist);

			        refreshList();
			        updateIndicators();
		    		
					// The loaded list is written back to the file straight away.
					savePlaylistToFile();
					
					// A service that had no playlist, or the old one, receives the new list.
					if ( servicePlaylistMatches ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					isSeekBarEnabled();
					updatePlaybackUi();
					isLoggingEnabled();

		        	if ( audioService != null &&
		        			isServicePlayingPlaylist() &&
		        			audioService.getPlaybackState() == PlaybackState.Paused ) {
		        		startBlinking();
		        	}
		        	isAutoAdvanceEnabled();
		    	}
		    } else if ( "com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
		   		// No usable saved file, so the list is built from the resources instead.
		   		expandPlaylist();
		    } else if ( "com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
		    	// Same steps as a load, minus the save, because the expand intent has already
		    	// asked the manager to save.
		    	boolean servicePlaylistMatches = 
					( audioService != null && 
						((audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist))) );

		    	RepeatMode mode = getRepeatMode();
	    	    ShuffleMode random = getShuffleMode();
	            Playlist newPlaylist = Audio208638_PlaylistManager.getLoadedPlaylist();
		    	if ( newPlaylist != null ) {
		    		playlist = newPlaylist;
		    		playlist.repeatMode = mode;
					playlist.shuffleMode = random;
					syncServicePlaylist(playlist);

			        refreshList();
			        updateIndicators();
		    		
					if ( servicePlaylistMatches ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isAutoAdvanceEnabled();
				}
		    	hideRefreshAction();
	    	} else if ( !"com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
	    			"com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// Errors carry a PlaylistStatus name, and only ERROR_EXPANDING has an effect here,
				// collapsing the spinner.
				String statusValue =
					intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS");
				if ( statusValue != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING: {
						hideRefreshAction();
						break;
					}
					default:
						break;
					}
				}				
			}
    	}
    }

	// Brings the cache states of the playlist tracks up to date
	final class CacheStateUpdateTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are scanned; its fields are read from the
		 * background thread.
		 */
		Audio208638 activity;
		
	    /**
	     * Walks every track on a worker thread, stopping early once cancelled, and returns whether
	     * any cache entry changed.
	     */
	    @Override
		protected final Object doInBackground(Object[] args) {
	    	boolean updated;
	    	
			if ( activity.playlist != null && activity.audioCacheService != null ) {
				// When keepCache is false, every downloaded entry loses its flag, whether or not
				// its file exists.
				boolean keepCache = NetworkUtils.isStorageReadable();
				boolean downloadQueued = NetworkUtils.isDownloadAllowed();
				if ( activity.audioService != null ) {
					// Without a match, current is AudioItem.empty(), and the state updates at the
					// end of the loop are skipped because they need serviceMatchesPlaylist.
					boolean serviceMatchesPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
			    	AudioItem current = serviceMatchesPlaylist ? 
			    		activity.audioService.getCurrentItem() : 
			    		AudioItem.empty();
			        
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if ( track != null ) {
							String uri = track.uri;
							boolean currentlyPlaying = track.isSameAs(current);
							if ( activity.audioCacheService.contains(uri) ) {
								CacheItem item = activity.audioCacheService.getItem(uri);
								
								// make sure a downloaded file still exists
					        	if ( item.downloaded && !(keepCache && activity.isCachedFileAvailable(uri)) ) {
									// A downloaded entry whose file is missing, or is not kept,
									// loses its downloaded flag.
									activity.audioCacheService.setDownloaded(uri, false);
									updated = true;
								}
					        	
					        	CacheItem.CacheState state = item.state;
					        	// Queued entries start downloading when downloads are allowed and
					        	// the track is cacheable and not live.
					        	if ( downloadQueued && state == CacheItem.CacheState.QUEUED ) {
					        		if ( track.isCacheable() &&
											!track.type.isLiveStream() ) {
					        			activity.audioCacheService.startDownload(track.uri, false, false);
									}
								} else if ( (state == CacheItem.CacheState.PLAYING || 
										state == CacheItem.CacheState.STREAMING) &&
										(!serviceMatchesPlaylist || !currentlyPlaying) ) {
									// A row still marked playing or streaming that is not the
									// service's current track is reset to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
							    }
							}
							    
						    // The current track's state follows the service: STREAMING or PLAYING
						    // while playing, PAUSED when paused; a stopped service leaves it
						    // unchanged.
						    if ( serviceMatchesPlaylist && currentlyPlaying ) {
						    	if ( activity.audioService.isPlaying() ) {
						    		if ( activity.audioService.isStreaming() ) {
						    			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
						    		} else {
						    			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
						    		}
						    		updated = true;
						    	} else if ( activity.audioService.isPaused() ) {
						    		activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
						    		updated = true;
						    	}
					        }
						}
					}
				} else {
					// Without the audio service only the downloaded flags are checked.
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if ( track != null ) {
							String uri = track.uri;							
							if ( activity.audioCacheService.contains(uri) &&
									activity.audioCacheService.getItem(uri).downloaded &&
									!(keepCache && activity.isCachedFileAvailable(uri)) ) {
								activity.audioCacheService.setDownloaded(uri, false);
								updated = true;
							}
						}
					}					
				}
			} else {
				updated = false;
			}
			
			return Boolean.valueOf(updated);
		}
	    
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;

	       	// The list is redrawn only after a real change, and only if the task was not
	       	// cancelled.
	       	if ( !isCancelled() && updated && activity.recyclerView != null ) {
	        	// refresh the recycler list to reflect possible changes
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
            	} 
	    	}
		}
		
		@Override
		protected final void onCancelled() {
		}			
	}
}
