/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast with the default category. Each step's status is
 * written to private SharedPreferences, so other components can query it through the static read
 * helpers without binding to the service. The loaded or expanded playlist is kept in a static
 * field that later expand and save requests read, so a load or an explicit set must come before
 * them. A cancel request is seen in onStartCommand on the main thread. It sets flags that the
 * worker checks after its long steps, and then it stops the service.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling requests to save, load and expand
 * Playlists in a background thread.
 * Only one service thread can be run at a time.
 */
public class Audio208647_PlaylistManager extends IntentService {

	/**
	 * The file reader or writer of the request in progress. It is volatile because cancel and
	 * onDestroy touch it from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a cancel request sets this, and nothing resets it, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used for broadcast extras. The persisted copy is the one
	 * readStatus sees.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREFS_NAME = "com.taltetor.kumpulansholawatterbaik2017.Audio208647.PlaylistManager";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.taltetor.kumpulansholawatterbaik2017.Audio208647.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.taltetor.kumpulansholawatterbaik2017.Audio208647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.taltetor.kumpulansholawatterbaik2017.Audio208647.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.taltetor.kumpulansholawatterbaik2017.Audio208647.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.taltetor.kumpulansholawatterbaik2017.Audio208647.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_LOAD = "com.taltetor.kumpulansholawatterbaik2017.Audio208647.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.taltetor.kumpulansholawatterbaik2017.Audio208647.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.taltetor.kumpulansholawatterbaik2017.Audio208647.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.taltetor.kumpulansholawatterbaik2017.Audio208647.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which setStatus stores the enum name in the prefs file named by PREFS_NAME.
	 */
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Shared across instances and threads without synchronization. A successful load or expand
	 * replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;


	public Audio208647_PlaylistManager() {
		super("Audio208647_PlaylistManager");

	}

	//Getter and setter for currentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
		|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the field first and then persists the name with commit, which writes synchronously,
	 * so readers in other components see the new state before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which stage failed or was cancelled. The
	 * file name and id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancel is handled here because IntentService queues intents for one worker, so in
	 * onHandleIntent a cancel would wait behind the running request. Every intent still goes to
	 * super, which queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Marks the file object so an in-progress read or write can observe the
				// cancellation.
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels an unfinished read, and an unfinished write unless the status is SAVING. An expander
	 * that is still pending or running is cancelled as well.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxPlayListAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty file name skips loading and is reported as ERROR_LOADING.
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxPlayListAgeMilliSecs);

					// Cancellation is checked after the read has finished, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled 
					|| (playlistFile  != null && playlistFile.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Publishes the playlist as current. The status stays FRESH, as
							// loadPlaylist set it.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							sendBroadcast(broadcast);
						}
					} else {
						// The status sent here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expansion needs a current playlist from an earlier load or set. Without one it
				// reports ERROR_EXPANDING with no id.
				final Playlist currentPlaylist =  Audio208647_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME); 
					// Saving after expansion is considered only when the file name is not the
					// empty string.
					if (!"".equals(playlistFileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// Copies these from the current playlist so the expanded playlist
								// keeps its album.
								expander.subtitle = currentPlaylist.subtitle;
								// expand combines the four parallel string arrays into tracks, and
								// build produces a new playlist that keeps the current id and
								// title.
								expandedPlaylist = expander
										.expand(files, titles,
												descriptions, trackTypes)
												.build();
							}
						}
					}

					// An expander cancellation takes priority over any result it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio208647_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// the status moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, playlistFileName);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is persisted before the call, and savePlaylist sets it again on its valid
				// path.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio208647_PlaylistManager.getCurrentPlaylist(), playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				//Not handled here
			}
		}
	}

	/**
	 * A null playlist, a null or empty name, or a write IOException all fall through to
	 * ERROR_SAVING and an error broadcast with the file name. Only a successful write returns
	 * early after SAVED.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so cancel and onDestroy can reach the writer.
			playlistFile = new Playlist.PlaylistFile(
					playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFileName);
					sendBroadcast(intent);
					return;
				} catch (IOException error) {
					error.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Returns null unless the file was read without cancel or failure and is fresh. The status is
	 * set on every path except a cancelled read.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxPlayListAgeMilliSecs) {

		// The playlist is built only after the freshness check passes.
		Playlist loadedPlaylist = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// now is taken before the read, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistFile.read(this, playlistFileName);
				if (!playlistFile.isCancelled()
						&& !playlistFile.hasFailed()) {
					final long age = now - playlistFile.timestamp;
					// Example with the default day of 86,400,000 ms: a timestamp 90,000,000 ms
					// before now is over the limit, so the result is STALE. A timestamp in the
					// future gives a negative age, which is also STALE. A max age of 0 or less
					// disables the check.
					if (maxPlayListAgeMilliSecs > 0  && (age < 0 || age > maxPlayListAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException error) {
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

}
