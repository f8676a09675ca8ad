/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action string and reporting each outcome through broadcasts.
 * Each stage records a PlaylistStatus both in the status field and under the STATUS key of a
 * private SharedPreferences file, so the static helpers can read progress from any ContextWrapper
 * without a reference to the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then read as their input. A CANCEL intent is acted on in
 * onStartCommand on the main thread, so it can reach the file operation or expander still running
 * on the worker thread.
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

public class Audio208634_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance in the process and outlives a destroyed service;
	 * it is set after a successful LOAD or EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to request cancellation.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true by a CANCEL intent in onStartCommand; nothing here sets it back to false.
	 */
	private volatile boolean cancelRequested;

    public Audio208634_PlaylistManager() {
        super("Audio208634_PlaylistManager");
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the file's playlist only when the read was neither cancelled nor failed and the
     * timestamp passes the age check; otherwise it returns null, and the status it sets records
     * why. A maxAge of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while read runs.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // check age of file
                long now = System.currentTimeMillis();

                playlistFile.read(this,filename);

                // A cancelled or failed read returns null; a failed one sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;

                    // The current time is taken before the read, so a slow read does not add to
                    // the age. With the default maxAge of one day (86,400,000 ms), a file stamped
                    // 90,000,000 ms ago is STALE, and a timestamp in the future gives a negative
                    // age and is STALE as well.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // A stale file leaves playlist null, so the caller sends
                        // PLAYLIST_NOT_LOADED with STALE in its STATUS extra.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);                
            } catch (IOException e) {
            	e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Turns the string that setStatus stored back into the enum by name, giving UNKNOWN when no
     * STATUS entry exists yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file name and the STATUS key must match the ones used in setStatus.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
     * broadcast, without writing anything. Otherwise the status moves to SAVING and then either to
     * SAVED with a PLAYLIST_SAVED broadcast carrying the filename, or to ERROR_SAVING with an
     * ERROR broadcast if write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            // Assigned to the field so a CANCEL handled in onStartCommand can reach the write.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            } else {
            	try {
                    playlistFile.write(this, filename);
                    
                    // The status is stored before the broadcast, so a receiver that calls
                    // readStatus already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    // let everyone know we've saved the file
                    {
                        Intent outBroadcast = new Intent();
                        outBroadcast.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        outBroadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(outBroadcast);
                    }
                } catch (IOException e) {
                	e.printStackTrace();
                    
                	setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }                
            }
        }
    }

    /**
     * commit blocks until the value is stored, so a readStatus call from another component sees
     * the new stage as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences preferences = getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers must call setStatus first for
     * the broadcast to carry the right cause. FILENAME and PLAYLIST_ID are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.ERROR");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        outBroadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) {
        	outBroadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            outBroadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(outBroadcast);
    }

    /**
     * These three helpers read the persisted status again on every call, so they reflect the last
     * setStatus even when asked from another component or after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
        // Attempt to cancel any outstanding work if we got killed.

        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING the file operation is left to finish; in any other
            // status, a file that is reading or writing is marked CANCELLED.
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. CANCEL does nothing here because
	 * onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

            if ("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");
                // A missing MAX_AGE extra defaults to one day; zero or a negative value turns off
                // the staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation takes precedence over any result, so even a playlist that was
                    // read successfully is dropped and CANCELLED_LOADING is reported.
                    if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outBroadcast = new Intent();
                            outBroadcast.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);

                            outBroadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(outBroadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra carries the reason it set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from the current one's id, title, subtitle, author and
                // artwork plus four string-array resources named by ids in the intent. It then
                // makes the result current and, if asked, saves it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // remember the playlist id
                    String playlistId = currentPlaylist.id;

                    // check the intent for more details
                    int filesRid = intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILES_RES_ID", 0);
                    // All four ids must name string-array resources; a missing extra gives 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    int titlesRid = intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRid = intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTyper = intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");

                    boolean saveAfter = false;

                    // SAVE_AFTER_EXPANDING is read only when FILENAME is not the empty string;
                    // savePlaylist still rejects a null name later with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist == null) {
                        // don't have a playlist yet
                    } else {
                        Resources resources = getResources();

                        // The new expander goes into the field, not a local, so a CANCEL on the
                        // main thread can call cancel on it while expand runs.
                        if (resources != null) {
                            // create the expander with the core data from the current playlist
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);

                            if (expander != null) {
                                // get the required resources
                                String[] filesArray = resources.getStringArray(filesRid);
                                String[] titlesArray = resources.getStringArray(titlesRid);
                                String[] descriptionsArray = resources.getStringArray(descriptionsRid);
                                String[] trackTypes = resources.getStringArray(trackTyper);

                                // add any miscellaneous expander data
                                expander.subtitle = currentPlaylist.subtitle;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;

                                // expanding
                                playlist = expander.expand(filesArray,
                                        titlesArray, descriptionsArray, trackTypes).build();
                            }
                        }
                    }

                    // As on the LOAD path, a cancelled expander outweighs any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent outBroadcast = new Intent();
                            outBroadcast.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Made current before the broadcast so receivers see the expanded
                            // playlist; the PLAYLIST_ID extra is the new playlist's id.
                            setCurrentPlaylist(playlist);

                            outBroadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(outBroadcast);
                        }

                        if (saveAfter) {
                            // Saving runs after the EXPANDED broadcast and moves the status on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelRequested) {
                        // Reached only when cancelRequested is false, so a cancelled request is
                        // never reported as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so a LOAD or an
                    // earlier EXPAND must have succeeded first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");

                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before the intent is queued for
	 * onHandleIntent, so a CANCEL reaches the operation now running on the worker thread. The
	 * CANCEL intent is still passed to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check to see if we have been asked to cancel
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.taltetor.kumpulansholawatterbaik2017.Audio208634.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
			
                // if we have a file operation running, ask it to cancel
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                
                // if we have an expander running, ask it to cancel
                if (expander != null) {
                    expander.cancel();
                }
                
                // stopSelf with no start id stops the service regardless of later start ids, which
                // leads to onDestroy and its own cancellation of the file and expander.
                stopSelf();				
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
