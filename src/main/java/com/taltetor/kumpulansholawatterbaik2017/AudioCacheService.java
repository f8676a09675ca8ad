package com.taltetor.kumpulansholawatterbaik2017;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Delegate methods check for null because onDestroy sets this to null. A LOADED reply also
     * replaces it.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    private AudioCacheStore.CacheStatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;    // Whether the saver is saving
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;        // Whether the loader is loading
    private String loadingFileName;
    private String loadedFileName = "";
    /**
     * This holds the file to load after the current save finishes. An empty string means none.
     */
    private String pendingFileName = "";

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Listen for file being downloading
            if ("com.taltetor.kumpulansholawatterbaik2017.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String uri = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI");
                // If the item is not in the cache, ignore it
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    String path = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    Intent announce = new Intent();
                    announce.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.DOWNLOADING");
                    announce.addCategory(Intent.CATEGORY_DEFAULT);
                    announce.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", uri);
                    announce.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TO_PATH", path);
                    AudioCacheService.this.sendBroadcast(announce);
                }
            }

            // Listen for file having downloaded
            if ("com.taltetor.kumpulansholawatterbaik2017.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI");
                // If the item is not in the cache, ignore it
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    String path = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TO_PATH");
                    // The downloaded flag is set before the status, so anything seeing DOWNLOADED
                    // also finds the flag already set.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", false);
                    Intent announce = new Intent();
                    announce.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.DOWNLOADED");
                    announce.addCategory(Intent.CATEGORY_DEFAULT);
                    announce.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", uri);
                    announce.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TO_PATH", path);
                    announce.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(announce);
                }
            }

            // Listen for download being cancelled
            else if ("com.taltetor.kumpulansholawatterbaik2017.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI");
                // If the item is not in the cache, ignore it
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            }

            // Listen for download error
            else if ("com.taltetor.kumpulansholawatterbaik2017.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI");
                // If the item is not in the cache, ignore it
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    // Broadcast the error if there is one
                    String errorMessage = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent announce = new Intent();
                        announce.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.ERROR");
                        announce.addCategory(Intent.CATEGORY_DEFAULT);
                        announce.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.ERROR_MESSAGE", errorMessage);
                        announce.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(announce);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Replies are matched by file name against the save in progress. Any of the three outcomes
     * ends the save and then starts the load that switchCache left pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.taltetor.kumpulansholawatterbaik2017.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String file = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME");
                // Replies for another file, such as one from an earlier save, are ignored and
                // leave the current save state untouched.
                if (file == null || !file.equals(AudioCacheService.this.savingFileName)) {
                    // Not what we want, ignore it
                } else {
                    Intent announce = new Intent();
                    announce.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.SAVED");
                    announce.addCategory(Intent.CATEGORY_DEFAULT);
                    announce.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME", file);
                    AudioCacheService.this.sendBroadcast(announce);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    // If there's a filename waiting to be loaded in the cache
                    // begin loading it
                    if (AudioCacheService.this.pendingFileName != null &&
                            AudioCacheService.this.pendingFileName.length() > 0) {
                        loadCache(AudioCacheService.this.pendingFileName);
                        // This is cleared even when loadCache declined to start because that same
                        // file is already loading.
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

            // Listen for save being cancelled
            if ("com.taltetor.kumpulansholawatterbaik2017.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String file = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME");
                if (file == null || !file.equals(AudioCacheService.this.savingFileName)) {
                    // Not what we want, ignore it
                } else {
                    broadcastCancelled(file);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    // If there's a filename waiting to be loaded in the cache
                    // begin loading it
                    if (AudioCacheService.this.pendingFileName != null &&
                            AudioCacheService.this.pendingFileName.length() > 0) {
                        loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

            // Listen for file error
            else if ("com.taltetor.kumpulansholawatterbaik2017.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String file = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME");
                if (file == null || !file.equals(AudioCacheService.this.savingFileName)) {
                    // Not what we want, ignore it
                } else {
                    broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    // If there's a filename waiting to be loaded in the cache
                    // begin loading it
                    if (AudioCacheService.this.pendingFileName != null &&
                            AudioCacheService.this.pendingFileName.length() > 0) {
                        loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }


    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.taltetor.kumpulansholawatterbaik2017.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String file = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME");
                if (file == null || !file.equals(AudioCacheService.this.loadingFileName)) {
                    // Not what we want, ignore it
                } else {
                    AudioCacheService.this.loadedFileName = file;
                    // The parcelled map replaces the whole cache object, so every later delegate
                    // call works on the loaded data and any unsaved state in the old map is
                    // dropped.
                    AudioCacheService.this.cache = (AudioCacheMap)
                            intent.getParcelableExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUDIO_CACHE");
                    // Clearing this stops a later save completion from loading this same file a
                    // second time.
                    if (file.equals(AudioCacheService.this.pendingFileName))
                        AudioCacheService.this.pendingFileName = "";

                    // Set the broadcaster for the downloader
                    AudioCacheService.this.cache.setListener(new CacheStatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            AudioCacheService.this.broadcastStatus(fromUri, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    Intent announce = new Intent();
                    announce.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.LOADED");
                    announce.addCategory(Intent.CATEGORY_DEFAULT);
                    announce.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME", file);
                    AudioCacheService.this.sendBroadcast(announce);

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }

            // Listen for file loading being cancelled
            else if ("com.taltetor.kumpulansholawatterbaik2017.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String file = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME");
                if (file == null || !file.equals(AudioCacheService.this.loadingFileName)) {
                    // Not what we want, ignore it
                } else {
                    broadcastCancelled(file);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }

            // Listen for file error
            else if ("com.taltetor.kumpulansholawatterbaik2017.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String file = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME");
                if (file == null || !file.equals(AudioCacheService.this.loadingFileName)) {
                    // Not what we want, ignore it
                } else {
                    broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * The whole cache is handed to AudioCacheSaver inside the intent, so it must be an
     * AudioCacheMap. A second request for the file already being saved is dropped. The save state
     * is set before the service starts, so replies can be matched.
     */
    private void saveCache(String file) {
        if (file != null && file.length() > 0 && this.cache != null
                && this.cache != null && !file.equals(this.savingFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME", file);
            this.saving = true;
            this.savingFileName = file;
            this.startService(i);
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        return (this.cache != null) ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return (this.cache != null) ? this.cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheStatusListener listener) {
        // This only sets the outer listener. The map keeps its own listener, which broadcasts
        // first and then calls this one.
        this.statusListener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatus(String uri, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setItemStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setPath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the file is already cached and present on disk (ALREADY_IN_CACHE is
     * broadcast) or when a download was started. Returns false for a missing URI, no cache, or no
     * connection; the item status is left unchanged in those cases.
     */
    public final boolean startDownload(final String uri, boolean overwrite, boolean autoplay) {
        if (this.cache == null || uri == null || uri.length() == 0) {
            // No point to continue
            return false;
        }

        // If it is already in the cache, announce that fact and don't fetch
        // the file, unless the caller wants to overwrite it
        if (!overwrite && this.cache.isCached(uri)) {
            String path = this.cache.getPath(uri);
            // Ensure the file exists or don't rely on the cache
            if (new File(path).exists()) {
                // Set the status
                this.cache.setStatus(uri, CacheItem.CacheState.READY);

                // Broadcast the fact that the file is already in the cache
                Intent intent = new Intent();
                intent.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", uri);
                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TO_PATH", path);
                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", autoplay);
                this.sendBroadcast(intent);

                return true;
            }
        }

        // Before starting to download, check we have a connection to use
        if (NetworkUtils.isConnected()) {
            // Set the status of this item to queued before we start
            this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);

            // Ensure the directory exists or the code will not work
            new File(this.cache.getCacheDirPath()).mkdirs();

            // Generate the destination path
            String path = this.cache.generatePath(uri);
            // The generated path is stored first, and TO_PATH is then read back from the cache.
            this.cache.setPath(uri, path);

            // Make the intent to send to the service
            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", uri);
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TO_PATH", this.cache.getPath(uri));
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", autoplay);
            // Overwrite is always false for the downloader. The caller's overwrite flag only
            // decides whether the cache check above is skipped.
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            // Passed to FileDownloader as the MIME types it should not accept; here that is only
            // text/html.
            i.putStringArrayListExtra("com.taltetor.kumpulansholawatterbaik2017.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
            this.startService(i);

            return true;
        }

        return false;
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string, so receivers must convert it back by name. The
     * URI goes in the FILE extra.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.STATUS", status.name());
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        return (this.cache != null) ? this.cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return (this.cache != null) ? this.cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return (this.cache != null)
                ? this.cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return (this.cache != null) ? this.cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return (this.cache != null) ? this.cache.getFileName(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return (this.cache != null) ? this.cache.generatePath(uri) : "";
    }

    /**
     * A repeat request for the file already loading is dropped. Reloading the file that is already
     * loaded is not prevented.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && this.cache != null
                && this.cache != null && !file.equals(this.loadingFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME", file);
            this.loading = true;
            this.loadingFileName = file;
            this.startService(i);
            if (file.equals(this.pendingFileName))
                this.pendingFileName = "";
        }
    }

    /**
     * With nothing loaded, the file is loaded at once. For a different file, it is kept as pending
     * and the loaded cache is saved first. The saver receiver starts the pending load once that
     * save ends, whether it ended saved, cancelled or in error. An empty name does nothing.
     */
    public final void switchCache(String file) {
        // If anything passed
        if (file.length() > 0) {
            // If there is nothing loaded
            if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
                // Start loading that file
                this.loadCache(file);
            }
            // If the file just passed is not the loaded file
            else {
                // If they're not the same, prepare to save the loaded file
                if (!file.equals(this.loadedFileName)) {
                    this.pendingFileName = file;

                    // Save the original file
                    this.saveCache(this.loadedFileName);
                }
                // If they're the same, reset the waiting file so that it doesn't overwrite
                // what is currently loaded
                else {
                    this.pendingFileName = "";
                }
            }
        }
    }

    public final void cancelDownload(String uri) {
        if (this.cache == null || uri == null || uri.length() == 0) {
            // No point to continue
            return;
        }

        CacheItem.CacheState status = this.cache.getStatus(uri);

        // Only a download in progress is asked to cancel. QUEUED and every other state are left
        // alone.
        if (status == CacheItem.CacheState.QUEUED) {
            // Queued items are not cancelled
        }
        // Cancellation requests are only allowed for items while
        // they're downloading
        else if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent i = new Intent("com.taltetor.kumpulansholawatterbaik2017.FileDownloader.action.CANCEL",
                    null, this.getApplicationContext(), FileDownloader.class);
            i.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", uri);
            this.startService(i);
        }
    }

    /**
     * Returns false for no cache, an empty name, or an entry not cached. Otherwise it returns true
     * before any deletion happens; the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (this.cache == null || fileName == null || fileName.length() == 0)
            return false;

        // The file is local, so no connection is needed; check that the item is in the cache
        if (!this.cache.isCached(fileName)) {
            // If this URI is not in cache, won't be able to delete
            return false;
        }

        // Get the path to the file to delete
        final String path = this.cache.getPath(fileName);
        // An empty stored path counts as success, with no flag or status changed.
        if (path == null || path.length() == 0)
            return true;

        // Only use the delete file task if the file is actually there
        if (!(new File(path)).exists()) {
            // If there is no file, it is not downloaded
            // Regardless set the flags correctly
            this.cache.setDownloaded(fileName, false);
            // The item stays in the cache as READY with the downloaded flag off, whether the file
            // was already gone or has just been deleted.
            this.cache.setStatus(fileName, CacheItem.CacheState.READY);
        } else {
            // Setup the callback for when the file has been deleted
            FileDeleteTask.DeleteCallback deleteCallback =
                    new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean result) {
                            // When the request to delete a file has
                            // been processed
                            if (result) {
                                // Set the downloaded flag
                                AudioCacheService.this.cache.setDownloaded(fileName, false);
                                AudioCacheService.this.cache.setStatus(fileName, CacheItem.CacheState.READY);

                                // Announce the success via broadcast
                                Intent intent = new Intent();
                                intent.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI", fileName);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.TO_PATH", path);
                                AudioCacheService.this.sendBroadcast(intent);
                            } else {
                                // Announce an error, get the filename to display according to this
                                // service's context
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.ERROR_MESSAGE",
                                        errorMessage);
                                intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILE", fileName);
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                        }
                    };

            // Delete the file
            // Go to an AsyncTask to allow the function to return on the UI thread and continue
            // processing
            FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
            deleteTask.execute(path);
        }

        return true;
    }

    /**
     * From API 33 the receiver export flag exists, and it is required for apps targeting API 34
     * and up. NOT_EXPORTED lets only this app's broadcasts reach these receivers. Older versions
     * take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * The value is sent under FILENAME, since both the saver and the loader receivers pass file
     * names here.
     */
    final void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.taltetor.kumpulansholawatterbaik2017.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The EMPTY instance is replaced as well, so status changes always have a map of this
        // service's own to update.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Set the broadcaster for the downloader
        this.cache.setListener(new CacheStatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                AudioCacheService.this.broadcastStatus(fromUri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Set up the downloader message receiver
        // Initialise the filter
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.taltetor.kumpulansholawatterbaik2017.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.taltetor.kumpulansholawatterbaik2017.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.taltetor.kumpulansholawatterbaik2017.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Now create and register the receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                this.registerAppReceiver(downloaderReceiver, downloaderFilter);
        }

        // Set up the persister message receiver
        // Initialise the filter
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.taltetor.kumpulansholawatterbaik2017.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.taltetor.kumpulansholawatterbaik2017.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Now create and register the receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.registerAppReceiver(saverReceiver, saverFilter);
                this.saving = false;
                this.savingFileName = "";
            }
        }

        // Set up the loader message receiver
        // Initialise the filter
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.taltetor.kumpulansholawatterbaik2017.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.taltetor.kumpulansholawatterbaik2017.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.taltetor.kumpulansholawatterbaik2017.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Now create and register the receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.registerAppReceiver(loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent.getAction();

        // action Start (start the service)
        if (action.equals("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.START")) {
        }

        // action SaveCache (cache byte array passed)
        else if (action.equals("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME");
            if (file == null || file.length() == 0)
                file = "com.taltetor.kumpulansholawatterbaik2017_cache.dat";
            this.saveCache(file);
        }

        // action LoadCache (byte array filled from specified file)
        else if (action.equals("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FILENAME");
            if (file == null || file.length() == 0)
                file = "com.taltetor.kumpulansholawatterbaik2017_cache.dat";
            this.loadCache(file);
        }

        // action SetItem (update an item in the cache)
        else if (action.equals("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.SET_ITEM")) {
        }

        // action DownloadFile (download a file and add to the cache)
        else if (action.equals("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DOWNLOAD")) {
            // Get the file from the intent
            String fromUri = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI");
            // Get whether or not to overwrite the existing file
            boolean overwrite = intent.getBooleanExtra("com.taltetor.kumpulansholawatterbaik2017.extra.OVERWRITE", false);
            // Get whether or not to autoplay the track after downloading
            boolean autoplay = intent.getBooleanExtra("com.taltetor.kumpulansholawatterbaik2017.extra.AUTOPLAY", false);

            // The result is not used; callers learn the outcome from the broadcasts.
            this.startDownload(fromUri, overwrite, autoplay);
        }

        //action DeleteFile (delete the file in the cache)
        else if (action.equals("com.taltetor.kumpulansholawatterbaik2017.AudioCache.action.DELETE")) {
            // The FROM_URI extra is the cache key passed as the file name.
            String fileName = intent.getStringExtra("com.taltetor.kumpulansholawatterbaik2017.extra.FROM_URI");
            this.deleteCachedFile(fileName);
        }

        // The service is not restarted with a null intent after its process is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Always allow rebinding
        return true;
    }

    @Override
    public void onDestroy() {
        // Destroy the downloader receiver (kill)
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }

        // Destroy the persister receiver (kill)
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        // Destroy the loader receiver (kill)
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Save cache
        saveCache(loadedFileName);

        // Destroy the cache (kill)
        if (this.cache != null)
            this.cache.setListener((CacheStatusListener) null);
        this.cache = null;
    }


}
