/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving) on the
 * IntentService worker thread and keeps the latest result in a static field shared by the whole
 * process. Each step reports its outcome twice: setStatus stores it in memory and in
 * SharedPreferences, which the static getStatus helpers read from any component, and a broadcast
 * follows it. onHandleIntent picks the branch by action, using loadPlaylist for loads and
 * savePlaylist for saves, and an expand can chain into a save. A cancel is caught in
 * onStartCommand on the main thread before the intent is queued, so it can reach the file or
 * expander that is running on the worker.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208644_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance. Load and expand replace it only on success;
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only in onStartCommand. Once true, later load and expand intents handled by this
	 * instance are reported as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last status. broadcastError and the not-loaded broadcast copy it into
	 * EXTRA_STATUS, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field so the main thread (cancel, onDestroy) can reach the file the worker is
	 * reading or writing.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null on a cancelled or failed open, a stale file, a missing file or an I/O error.
	 * Every case except a cancel also records a matching status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return null;
		}
		try {
			final long nowMilliseconds = System.currentTimeMillis();
			playlistFile.read(this, filename);
			// A cancel sets no status here, so the caller reports it; a failure is ERROR_LOADING.
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			final long fileAgeMilliseconds = nowMilliseconds - playlistFile.timestamp;
			if (maxAgeMilliseconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			final Playlist playlist = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. Stored values come only from setStatus as enum
	 * names, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFERENCE_STATUS)) {
				final String s = sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio208644_PlaylistManager() {
		super(Audio208644_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so the flags are set while an earlier intent
			// may still be running on the worker.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Outside SAVING, a read or write is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * ACTION_LOAD
	 * 
	 * EXTRA_FILENAME (String)
	 * EXTRA_MAX_AGE_MILLISECS (long)
	 * 
	 * ACTION_EXPAND
	 * 
	 * EXTRA_FILES_RES_ID (int)
	 * EXTRA_TITLES_RES_ID (int)
	 * EXTRA_DESCRIPTIONS_RES_ID (int)
	 * EXTRA_TRACK_TYPES_RES_ID (int)
	 * EXTRA_FILENAME (String)
	 * EXTRA_SAVE_AFTER_EXPANDING (boolean)
	 * 
	 * ACTION_SAVE
	 * 
	 * EXTRA_FILENAME (String)
	 * 
	 * ACTION_CANCEL
	 * 
	 * (no extras)
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = null;
		String playlistId = null;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default age limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000l * 60 * 60 * 24);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, playlistId);
			}
			else {
				playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Any of three signals counts as a cancel: the flag, the file's own state, or an
				// expander left from an earlier expand. A cancel gives CANCELLED_LOADING even when
				// a playlist was read.
				if (!cancelRequested && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// EXTRA_STATUS carries whatever loadPlaylist stored, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, playlistId);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the shared playlist, so the rest of the branch works on one object.
			final Playlist playlistCompact = currentPlaylist;
			if (playlistCompact == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlistCompact.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding =
				(!"".equals(filename)) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlistExpanded = null;
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistCompact.id);
			}
			else if (playlistCompact != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// Stored in the field before expanding, so a cancel can reach it. The compact
					// playlist's metadata is copied onto it.
					playlistExpander = new Playlist.PlaylistExpander(playlistCompact.id, playlistCompact.title);
					if (playlistExpander != null) {
						playlistExpander.description = playlistCompact.description;
						playlistExpander.subtitle = playlistCompact.subtitle;
						playlistExpander.author = playlistCompact.author;
						playlistExpander.artwork = playlistCompact.artwork;
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked first, so a cancel during expand() wins over a playlist that was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistCompact.id);
			}
			else if (playlistExpanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlistExpanded != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the compact one before the broadcast goes
					// out.
					currentPlaylist = playlistExpanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
					sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// Runs after the expanded broadcast. The status then moves on to SAVING, then
					// SAVED or ERROR_SAVING.
					savePlaylist(playlistExpanded, filename);
				}
			}
			else if (!cancelRequested) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistCompact.id);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist has been loaded or expanded yet, this ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Sends a SAVED broadcast when write returns normally, and an error broadcast on bad arguments
	 * or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the field; while the status is SAVING, onDestroy does not cancel it.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a receiver that calls getStatus after the following
	 * broadcast sees the new value. This is why each caller sets the status before broadcasting.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus first. Null filename or id leaves
	 * that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These read the stored status, so they need only a context, not a running service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The actions and broadcasts are built from this prefix too, so receivers must match these
	 * full strings.
	 */
	private static final String SHARED_PREFERENCE_PREFIX = "com.taltetor.kumpulansholawatterbaik2017.Audio208644.";
	private static final String EXTRA_PREFIX = "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.";
	
	private static final String PREFERENCES_NAME = SHARED_PREFERENCE_PREFIX + "PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = SHARED_PREFERENCE_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = SHARED_PREFERENCE_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = SHARED_PREFERENCE_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = SHARED_PREFERENCE_PREFIX + "PlaylistManager.action.SAVE";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = SHARED_PREFERENCE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = SHARED_PREFERENCE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = SHARED_PREFERENCE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = SHARED_PREFERENCE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = SHARED_PREFERENCE_PREFIX + "PlaylistManager.broadcast.ERROR";
}
