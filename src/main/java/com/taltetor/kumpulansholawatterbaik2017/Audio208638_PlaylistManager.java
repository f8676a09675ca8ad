package com.taltetor.kumpulansholawatterbaik2017;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. The
 * status is written to shared preferences so other components can read it through the static
 * helpers.
 */
public class Audio208638_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives the service instance; it is replaced only after a successful load or
   * expand.
   */
  private static Playlist loadedPlaylist;
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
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
   * Returns null when the load is cancelled, fails, is stale or throws; the status then tells the
   * reason.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;

    playlistLoader = new Playlist.PlaylistFile();

    if (playlistLoader != null) {
      try {
        long l2 = System.currentTimeMillis();

        playlistLoader.read(this, paramString);
        // A cancelled load leaves the status to the caller; a failed one is ERROR_LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // Example: with the 86400000 ms default, a file saved 25 h ago gives l = 90000000, which
          // is over the limit, so it is STALE.
          long l = l2 - playlistLoader.timestamp;
          // A positive max age rejects files older than it, or saved in the future
          if ((paramLong > 0L) && ((l < 0L) || (l > paramLong))) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            localPlaylist = playlistLoader.getPlaylist(this);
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
    return localPlaylist;
  }


  /**
   * Gives UNKNOWN until setStatus has written once. The stored string must be an enum constant
   * name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // The preferences name must match the one in setStatus.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager", 0);
    return localSharedPreferences != null && localSharedPreferences.contains("STATUS")
        ? PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : localPlaylistStatus;
  }


  static void setLoadedPlaylist(Playlist plst)
  {
    loadedPlaylist = plst;
  }


  /**
   * A null or empty filename skips the save and reports ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
      setStatus(PlaylistStatus.SAVING);

      playlistLoader = new Playlist.PlaylistFile(paramPlaylist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);

        Intent localIntent1 = new Intent();
        localIntent1.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent1.addCategory("android.intent.category.DEFAULT");

        localIntent1.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent1);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(paramString, null);
  }


  /**
   * commit() writes synchronously, so readStatus sees the new value once this returns. The field
   * copy feeds the STATUS extras.
   */
  private void setStatus(PlaylistStatus plst)
  {
    status = plst;

    SharedPreferences localSharedPreferences = getSharedPreferences("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager", 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("STATUS", plst.name());
        localEditor.commit();
      }
    }
  }



  /**
   * The STATUS extra is the current status, so callers set the status first. Filename and id are
   * added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");

    localIntent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    sendBroadcast(localIntent);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    boolean bool = false;
    if (readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING) bool = true;
    return bool;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    boolean bool;
    if ((localPlaylistStatus != PlaylistStatus.LOADING) && (localPlaylistStatus != PlaylistStatus.EXPANDING))
      bool = false;
    else {
        bool = true;
    }

    return bool;
  }


  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    boolean bool;
    if ((localPlaylistStatus != PlaylistStatus.SAVING) && (localPlaylistStatus != PlaylistStatus.EXPANDING))
      bool = false;
    else {
        bool = true;
    }

    return bool;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only a load, or a save that the status does not show
    // as SAVING, is marked cancelled.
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
  protected void onHandleIntent(Intent paramIntent)
  {
    boolean saveAfterExpanding = false;
    if (paramIntent != null) {
      String str1 = paramIntent.getAction();
      // Without a MAX_AGE extra the limit is 86400000 ms (24 h); zero or less accepts any age.
      if ("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.LOAD".equals(str1)) {
        setStatus(PlaylistStatus.LOADING);

        String str2 = paramIntent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");
        long l1 = paramIntent.getLongExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((str2 != null) && (!"".equals(str2))) {
          Playlist localPlaylist = loadPlaylist(str2, l1);
          // Any of the three cancel signals turns the result into CANCELLED_LOADING, even if a
          // playlist was read.
          if ((!this.cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
          {
            if (localPlaylist != null) {
              if (localPlaylist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast so receivers calling getLoadedPlaylist get the new
                // playlist.
                loadedPlaylist = localPlaylist;
                localIntent.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", str2);

                sendBroadcast(localIntent);
              }
            }
            else {
              Intent localIntent1 = new Intent();
              localIntent1.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent1.addCategory("android.intent.category.DEFAULT");

              // Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why nothing
              // loaded.
              localIntent1.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.STATUS", status.name());
              localIntent1.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME", str2);
              sendBroadcast(localIntent1);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str2, null);
          }
        }
        else {
          // A missing or empty filename never reaches loadPlaylist.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
        }
      }
      else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.EXPAND".equals(str1)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the last loaded playlist. Without one it reports ERROR_EXPANDING with
        // no id.
        Playlist localObject1 = loadedPlaylist;
        if (localObject1 != null) {
          // Kept so error broadcasts name the playlist that expansion started from.
          String localObject2 = localObject1.id;
          int i = paramIntent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int l = paramIntent.getIntExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String str3 = paramIntent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");
          // A null filename passes this check; savePlaylist then rejects it.
          if (!"".equals(str3)
              && paramIntent.getBooleanExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
            saveAfterExpanding = true;
          }

          Playlist localPlaylist;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localObject1.id);
            localPlaylist = null;
          }
          else if (localObject1 != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(localObject1.id, localObject1.title);
              if (playlistExpander != null) {
                String[] arrayOfString1 = resources.getStringArray(i);
                String[] arrayOfString2 = resources.getStringArray(j);
                String[] arrayOfString3 = resources.getStringArray(k);
                String[] arrayOfString4 = resources.getStringArray(l);
                Playlist.PlaylistExpander localPlaylistExpander = playlistExpander;
                // Defaults are copied from the loaded playlist before expand runs.
                localPlaylistExpander.description = localObject1.description;
                localPlaylistExpander.title = localObject1.title;
                localPlaylistExpander.artwork = localObject1.artwork;

                localPlaylist = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else {
                localPlaylist = null;
              }
            }
            else {
              localPlaylist = null;
            }
          }
          else {
            localPlaylist = null;
          }

          // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
          // if it returned a playlist.
          if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localObject2);
          }
          else if (localPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (localPlaylist != null) {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent2.addCategory("android.intent.category.DEFAULT");

              // Replaced before the broadcast so the id and getLoadedPlaylist agree.
              loadedPlaylist = localPlaylist;
              localIntent2.putExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);

              sendBroadcast(localIntent2);
            }
            // The save follows the EXPANDED broadcast, so the status then moves on to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(localPlaylist, str3);
          }
          else if (!this.cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localObject2);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.SAVE".equals(str1)) {
        setStatus(PlaylistStatus.SAVING);

        String s3 = paramIntent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.PlaylistManager.extra.FILENAME");
        // With no loaded playlist this ends in ERROR_SAVING.
        savePlaylist(loadedPlaylist, s3);
      } else if ("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.CANCEL".equals(str1)); // noop
    }
  }


  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches a job that
    // onHandleIntent is still running.
    if ((paramIntent != null) && ("com.taltetor.kumpulansholawatterbaik2017.Audio208638.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      cancelled = true;

      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // The CANCEL intent is still passed to super below and queued; onHandleIntent ignores it.
      stopSelf();
    }
    int i = super.onStartCommand(paramIntent, paramInt1, paramInt2);

    return i;
  }
}
