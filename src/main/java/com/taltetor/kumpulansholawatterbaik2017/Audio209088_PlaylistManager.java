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

// A background Intent Service to load, expand and save playlists in an {@link IntentService}.
public class Audio209088_PlaylistManager extends IntentService {
    // 目前的 playlist
    private static Playlist currentPlaylist = null;
    // loader (和 expander)
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false; // 是否正要取消
    // last status, also stored in SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an {@link IntentService}.
     */
    public Audio209088_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio209088_PlaylistManager");
    }

    /**
     * Gets the playlist currently loaded by this class
     * 取得由這一類別目前所載入的播放清單
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // return currentPlaylist, which is the current playlist
        return currentPlaylist;
    } // end getCurrentPlaylist method

    // Loads a playlist file; returns null when it is missing, stale, cancelled or could not be loaded
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // initialize the result to null initialize 並且將 result 設成 null
        Playlist result = null;
        // Initalize the playlist file loader
        loader = new Playlist.PlaylistFile();
        // if we got one 如果確實得到了一個...
        if (loader != null) {
            // 記錄載入(日期)
            long now = System.currentTimeMillis();
            // try loading this file into the playlist file loader
            try {
                // 在文件上呼叫加載器式
                loader.read(this, filename);
                // if loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from the time taken before load() was called, so time
                    // spent loading does not count. Example: now 100,000,000 and timestamp
                    // 10,000,000 give an age of 90,000,000, which exceeds the default 86,400,000
                    // and makes the file STALE.
                    long age = now - loader.timestamp;
                    // a file older than the allowed age (or dated in the future) is stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        // The result stays null, so the caller broadcasts PLAYLIST_NOT_LOADED with
                        // STALE as the status.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } // end if we loaded a playlist file
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } // end try to load a playlist
            // if for some reason we couldn't find it
            catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // end if playlist file loader object could be created
        // When the loader reports cancelled, the status is left at LOADING for the caller to
        // report.
        return result;
    } // end loadPlaylist method

    // Gets the status last stored in the Shared Preferences
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        // initialize the result to unknown
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in setStatus, or the static queries never
        // see the stored status.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager",
                Context.MODE_PRIVATE
        );
        // if we got some shared preferences to work with
        if (prefs != null) {
            // and a stored status
            if (prefs.contains("STATUS")) {
                // Only setStatus writes this key, always as an enum name(). If a constant is
                // renamed, a value stored under the old name makes valueOf throw
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            } // end if
        } // end if we got preferences
        return result;
    } // end getStoredStatus method

    /**
     * Set the playlist currently loaded by this class
     * 設定由這一類別目前所載入的播放清單
     * @param playlist - the new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // end setCurrentPlaylist method

    // Manages saving the given playlist to a file
    // 在一個檔案中管理儲存目前的播放清單
    private void savePlaylist(Playlist playlist, String path) {
        // if we do not have a playlist to save or no filename
        if (((playlist == null) || (path == null) || ("".equals(path)))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads this.status, so setStatus must come first for the ERROR_SAVING
            // value to go out.
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Setup to write the playlist file 設置寫播放列表檔案
        loader = new Playlist.PlaylistFile(playlist);
        // Because the loader field is replaced here, onDestroy and a CANCEL act on the saving
        // loader.
        if (loader != null) {
            // if we are able to write the playlist file 如果我們能夠寫入播放列表檔案中
            try {
                loader.write(this, path);
                // SAVED is set only after save() returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent filenameIntent = new Intent();
                filenameIntent.setAction(
                        "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filenameIntent.addCategory("android.intent.category.DEFAULT");
                filenameIntent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", path);
                sendBroadcast(filenameIntent);
                // if we got a problem writing the playlist file
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(path, null);
            } // end catch
        } // end if we were able to construct a playlist writing object
    } // end savePlaylist method

    private void setStatus(PlaylistStatus status) {
        // keep the status in memory and store it in SharedPreferences
        this.status = status;
        // This must stay identical to the name used in getStoredStatus.
        SharedPreferences prefs = getSharedPreferences(
                "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager",
                Context.MODE_PRIVATE
        );
        // if we got some shared preferences to work with
        if (prefs != null) {
            // open the Preferences for editing 打開偏好欄位來編輯
            SharedPreferences.Editor editor = prefs.edit();
            // if we got preferences open for editing
            if (editor != null) {
                // store the new status
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so other components calling the static is*
                // queries see the new status at once. The cost is that the worker thread blocks on
                // the write.
                editor.commit();
            } // end if we got preferences open for editing
        } // end if we got some shared preferences to work with
    } // end setStatus method

    /**
     * Broadcasts an error status.
     * Broadcast Receivers may register to receive error message.
     *
     */
    private void broadcastError(String path, String id) {
        // The STATUS extra comes from the status field, so every caller sets the status before
        // calling this method.
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // set the key value pair extra for status
        errorIntent.putExtra(
                "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS", status.name());
        // set the key value pair extra for filename (if any)
        if (path != null) {
            errorIntent.putExtra(
                    "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", path);
        } // end if we got a filename to send
        // set the key value pair extra for id (if any)
        if (id != null) {
            errorIntent.putExtra(
                    "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.PLAYLIST_ID", id);
        } // end if we got an ID to send
        // send the message

        sendBroadcast(errorIntent);
    } // end broadcastError method

    /**
     * Tells us if we are in the middle of expanding.
     *
     * @param contextWrapper (e.g. the context behind our Service)
     * @return whether we are expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads the persisted status rather than the in-memory field, so it works without a
        // running service instance. It also reports EXPANDING for as long as that value stays
        // stored.
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    } // end isExpanding method

    /**
     * Tells us if we are loading or expanding.
     *
     * @param contextWrapper (e.g. the context behind our Service)
     * @return whether we are loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel a busy loader unless a save is in progress
        if (((status != PlaylistStatus.SAVING)) &&
                ((loader != null) && ((loader.isReading()) ||
                        (loader.isWriting())))) {
            // While the status is SAVING the loader is not cancelled, so a save in progress is
            // left to finish.
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // if we are in the middle of expanding
        if ((expander != null) && ((expander.isPending()) ||
                (expander.isRunning()))) {
            // stop it
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours.
                long maxAge = intent.getLongExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty path is rejected before any file access.
                if ((path == null) || ("".equals(path))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    Playlist playlist = loadPlaylist(path, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before a cancel is not published. && binds tighter than ||, so
                    // each null check guards only its own call.
                    if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else if (playlist != null) {
                        Intent filenameIntent = new Intent();
                        filenameIntent.setAction(
                                "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        filenameIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist is published before the broadcast, so receivers calling
                        // getCurrentPlaylist already get the new one. The status stays at the
                        // FRESH value set in loadPlaylist.
                        currentPlaylist = playlist;
                        filenameIntent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", path);
                        sendBroadcast(filenameIntent);
                    } else {
                        Intent filenameIntent = new Intent();
                        filenameIntent.setAction(
                                "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        filenameIntent.addCategory("android.intent.category.DEFAULT");
                        // The STATUS extra carries the reason for the failure: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        filenameIntent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS", status.name());
                        filenameIntent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", path);
                        sendBroadcast(filenameIntent);
                    }
                }
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once, so later reassignment of currentPlaylist does not
                // affect this expansion.
                Playlist source = currentPlaylist;
                Playlist expansion = null;
                if (source != null) {
                    String id = source.id;
                    // string array resources describing the tracks to add
                    int defaultFiles = intent.getIntExtra(
                            "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILES_RES_ID", 0);
                    int defaultTitles = intent.getIntExtra(
                            "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int defaultDescriptions = intent.getIntExtra(
                            "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int defaultTrackTypes = intent.getIntExtra(
                            "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String path = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");
                    // A null path passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(path))) && intent.getBooleanExtra(
                            "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(id, source.title);
                            if (expander != null) {
                                // All four resource-id extras default to 0, and getStringArray(0)
                                // throws Resources.NotFoundException, so each extra must be
                                // supplied.
                                String[] files = res.getStringArray(
                                        defaultFiles);
                                String[] titles = res.getStringArray(
                                        defaultTitles);
                                String[] descriptions = res.getStringArray(
                                        defaultDescriptions);
                                String[] trackTypes = res.getStringArray(
                                        defaultTrackTypes);
                                expander.subtitle = source.subtitle;
                                expander.description = source.description;
                                expander.artwork = source.artwork;
                                expander.author = source.author;
                                expansion = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This is checked again after building, because a CANCEL may arrive while
                    // tracks are being added.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expansion != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(
                                "com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistIntent.addCategory("android.intent.category.DEFAULT");
                        // The expansion replaces the current playlist before the broadcast so
                        // receivers see it.
                        currentPlaylist = expansion;
                        playlistIntent.putExtra(
                                "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.PLAYLIST_ID", expansion.id);
                        sendBroadcast(playlistIntent);
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expansion, path);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand, and no id can be sent
                    // with the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist source = currentPlaylist;
                String path = intent.getStringExtra(
                        "com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");
                // This saves whatever playlist is current. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(source, path);
            } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    } // end onHandleIntent

    /**
     * Handles a cancel request before it is queued.
     *
     * This is cooperative. A current loader/expander will stop ASAP.
     *
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     *                start. Use with {@link #stopSelfResult(int)}.
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this is a cancel command, stop the current work and the service.
        if ((intent != null) && ("com.taltetor.kumpulansholawatterbaik2017.Audio209088.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Runs on the main thread while onHandleIntent runs on the worker thread, which is why
            // the flag and the loader and expander fields are volatile. The flag stays set for the
            // rest of this service instance, so any LOAD or EXPAND that reaches onHandleIntent
            // afterwards ends as cancelled.
            cancelled = true;
            // If there is a loader, cancel it.
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            // If there is an expander, cancel it.
            if (expander != null) {
                expander.cancel();
            }
            // Stop this service.
            stopSelf();
        }
        // The superclass must still be called so the intent is queued and the service lifecycle is
        // handled. A CANCEL intent therefore also reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
} // end Audio209088_PlaylistManager class
