package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Tags read from a track file; a tag the file lacks is "".
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
