/*
 * Entries are keyed by URI string: setters go through entry(), which creates a CacheItem on first
 * use, while getters read through getItem(), which never inserts and falls back to
 * CacheItem.empty(). Only status changes reach the listener. The parcel form is an entry count
 * followed by each key, state name, downloaded flag, path and progress, and CREATOR reads them
 * back in that order.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache held in memory: entries are made as they are first set. It crosses intents
 * as a Parcelable, without its listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheStatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create used by every setter and by CREATOR, so writing to an unknown URI adds it.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        // Reading never inserts, so contains stays false for URIs that were only looked up.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // Looked up from the application context on each call rather than stored.
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Stores progress without notifying the listener.
        entry(uri).progress = progress;
    }

    @Override
    public void setItemStatus(String uri, int progress, CacheItem.CacheState status) {
        // Progress is stored first, so a listener called from setStatus already sees the new
        // progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        entry(uri).state = status;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        // A null path is kept as an empty string.
        entry(uri).path = path != null ? path : "";
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        // True once any setter has run for the URI, even if it was never marked downloaded.
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    /** Example: http://host/a/song.mp3 gives <cache>/audio/1f2e3d4c_song.mp3. */
    @Override
    public String generatePath(String uri) {
        // A URI with no path segment gives a null name and so a file name of just the hash and an
        // underscore; otherwise each character outside letters, digits, dot, underscore and dash
        // becomes an underscore, so "my song.mp3" becomes "my_song.mp3".
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getCacheDirPath(), Integer.toHexString(uri.hashCode()) + "_"
                + (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "")).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            // The state goes as its enum name, so a saved name that no longer matches a constant
            // makes valueOf throw on reading.
            out.writeString(entry.getValue().state.name());
            out.writeInt(entry.getValue().downloaded ? 1 : 0);
            out.writeString(entry.getValue().path);
            out.writeInt(entry.getValue().progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the stored count; zero gives an empty map, and no listener is set
            // on the rebuilt map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() == 1;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
