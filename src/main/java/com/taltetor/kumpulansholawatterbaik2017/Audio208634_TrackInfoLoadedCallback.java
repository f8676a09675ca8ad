/*
 * Called with the track info read for the one captured item; it fills the owner's track-info
 * fields and opens dialog 2 after closing dialog 3. The title and description always come from the
 * item, the stream text is always emptied, and artist, album and year come from the info, or
 * become empty strings when it is null.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208634_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio208634 owner;
    final AudioItem item;

    Audio208634_TrackInfoLoadedCallback(Audio208634 audio208634, AudioItem audioItem) {
        this.owner = audio208634;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.resetTrackInfoDisplay();
        this.owner.showDialog(2);
    }
}
