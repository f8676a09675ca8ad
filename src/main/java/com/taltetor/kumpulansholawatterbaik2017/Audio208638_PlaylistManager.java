/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the loaded one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each outcome is reported by a broadcast. The static
 * loadedPlaylist carries the result from one action to the next and to other components, so EXPAND
 * and SAVE depend on an earlier LOAD or setLoadedPlaylist. Every status change goes through
 * setStatus, which also commits the status to SharedPreferences so that the static readStatus
 * helpers can report progress from outside the service. CANCEL is handled in onStartCommand on the
 * main thread, so it can mark the loader and expander cancelled while the worker is still busy
 * with them.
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

public class Audio208638_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance. It is the only hand-off of playlists between
   * LOAD, EXPAND, SAVE and callers of getLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to cancel work in flight.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent and never reset, so later LOAD or EXPAND intents handled by this
   * same instance report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the persisted status; broadcastError reads it for the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio208638_PlaylistManager()
  {
    super("Audio208638_PlaylistManager");
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }


  /**
   * Returns the playlist only when the read succeeds and the file passes the age check; otherwise
   * it returns null with STALE, NOT_FOUND or ERROR_LOADING set. A cancelled read returns null and
   * leaves the status at LOADING for onHandleIntent to replace. A max age of zero or less turns
   * off the age check.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistFile();

    if (playlistLoader != null) {
      try {
        // Captured before the read, so the time spent reading is not added to the file's age.
        long now = System.currentTimeMillis();

        playlistLoader.read(this, filename);
        // A cancelled load leaves the status to the caller; a failed one is ERROR_LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // Example: with the 86400000 ms default, a file saved 25 h ago is 90000000 ms old, which
          // is over the limit, so it is STALE.
          long age = now - playlistLoader.timestamp;
          // A positive max age rejects files older than it, or saved in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }


  /**
   * Gives UNKNOWN when no status has ever been stored. Because it reads preferences rather than
   * the field, it works without a reference to the running service.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager", Context.MODE_PRIVATE);
    return preferences != null && preferences.contains("STATUS")
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
  }


  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }


  /**
   * Needs a non-null playlist and a non-empty filename. Otherwise, or if the write throws, control
   * falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);

      playlistLoader = new Playlist.PlaylistFile(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent broadcast = new Intent();
        broadcast.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");

        broadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcast);
        // The early return keeps a successful save from reaching the error path below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }


  /**
   * commit writes synchronously, so a readStatus call made right after this one sees the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;

    SharedPreferences preferences = getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }



  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");

    // The status is taken from the field, so callers must call setStatus before broadcasting.
    broadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcast);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    boolean result = false;
    if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) result = true;
    return result;
  }

  /**
   * Both states count as busy; LOADING and EXPANDING are the only statuses that give true.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    boolean result;
    if ((status != PlaylistStatus.LOADING) && (status != PlaylistStatus.EXPANDING))
      result = false;
    else {
        result = true;
    }

    return result;
  }


  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    boolean result;
    if ((status != PlaylistStatus.SAVING) && (status != PlaylistStatus.EXPANDING))
      result = false;
    else {
        result = true;
    }

    return result;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Skipped while the status is SAVING, so destroying the service does not mark a write in
    // progress as cancelled.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isReading()) || (playlistLoader.isWriting())))
    {
      playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
    {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null) {
      String action = intent.getAction();
      if ("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the intent carries no max age.
        long maxAge = intent.getLongExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        // A missing or empty filename fails with ERROR_LOADING without touching storage.
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Any cancellation signal (the service flag, the loader or the expander) sends the
          // result to CANCELLED_LOADING, even if a playlist was read.
          if ((!this.cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
          {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // Published before the broadcast, so receivers that call getLoadedPlaylist see the
                // new playlist.
                loadedPlaylist = playlist;
                broadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(broadcast);
              }
            }
            else {
              Intent broadcast = new Intent();
              broadcast.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");

              // Carries the status that loadPlaylist set, for example STALE for a file older than
              // maxAge.
              broadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist loaded = loadedPlaylist;
        if (loaded != null) {
          String playlistId = loaded.id;
          // All four ids are expected. A missing extra defaults to 0, which is not a valid
          // resource id, so the getStringArray call below would throw.
          int filesResId = intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String filename = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");
          // A null filename passes this test. If saving was requested, savePlaylist later rejects
          // it and reports ERROR_SAVING.
          if (!"".equals(filename)
              && intent.getBooleanExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
            saveAfterExpanding = true;
          }

          Playlist playlist;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loaded.id);
            playlist = null;
          }
          else if (loaded != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Seeded from the loaded playlist's id and title; its description and artwork are
              // copied onto the expander next.
              playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(typesResId);
                Playlist.PlaylistExpander expander = playlistExpander;
                expander.description = loaded.description;
                expander.title = loaded.title;
                expander.artwork = loaded.artwork;

                // The four resource arrays are passed in matching order.
                playlist = expander.expand(files, titles, descriptions, types).build();
              }
              else {
                playlist = null;
              }
            }
            else {
              playlist = null;
            }
          }
          else {
            playlist = null;
          }

          // Cancellation is checked first, so a cancelled expansion is never reported as EXPANDED
          // or ERROR_EXPANDING.
          if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");

              // Replaces the shared playlist with the expanded one before receivers are told.
              loadedPlaylist = playlist;
              broadcast.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

              sendBroadcast(broadcast);
            }
            // Saves the expanded playlist, so the status moves on from EXPANDED to SAVING and then
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
          else if (!this.cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // EXPAND without a loaded playlist fails at once with neither an id nor a filename.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is currently shared; if it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);
      } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.CANCEL".equals(action)); // noop
    }
  }


  /**
   * Runs on the main thread while onHandleIntent may be busy, so CANCEL reaches work already in
   * progress. The call to super still queues the intent, and onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;

      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
