package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Gets a track's tags on the UI thread; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
