package com.taltetor.kumpulansholawatterbaik2017;

/**
 * The download cache's entries by uri.
 */
public interface AudioCacheStore {

    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    CacheItem getItem(String uri);

    /** The folder downloaded files go to. */
    String getCacheDirPath();

    void setListener(CacheStatusListener listener);

    void setProgress(String uri, int progress);

    void setItemStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    /** Whether the uri has an entry. */
    boolean contains(String uri);

    /** Whether the uri's file is downloaded. */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    /** A path in the cache folder for the uri's file. */
    String generatePath(String uri);
}
