package com.taltetor.kumpulansholawatterbaik2017;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info off the UI thread; the screens keep one to cancel.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The tags the retriever's source holds; a missing tag is "". */
    static TrackInfo tags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return new TrackInfo(tag(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)),
                tag(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                tag(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                tag(year != null ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)));
    }

    private static String tag(String value) {
        return value != null ? value : "";
    }
}
