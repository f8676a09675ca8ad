/*
 * Callback that fills the track-info fields of the given Audio208647 from a TrackInfo for one
 * item, then shows the dialog. The title and description always come from the item.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208647_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio208647 outer;
    final AudioItem item;


    Audio208647_TrackInfoLoadedCallback(Audio208647 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo gives the same blank artist, album and year as ShowWithoutInfoTask.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        // Here the reset runs after the fields are displayed and showingTrackInfo is set, just
        // before the dialog opens.
        outer.resetTrackInfoDisplay();
        outer.showDialog(2);
    }
}
