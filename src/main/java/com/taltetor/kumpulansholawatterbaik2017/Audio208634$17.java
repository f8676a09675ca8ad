package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208634$17 implements TrackInfoCallback {
    final Audio208634 this$0;
    final AudioItem val$item;

    Audio208634$17(Audio208634 audio208634, AudioItem audioItem) {
        this.this$0 = audio208634;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // When track info is null, artist, album and year are blanked, so values from a previous
        // track are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whatever track info is returned.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoDisplay();
        // Set before showDialog so the flag is already true when the dialog is built.
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoDisplay();
        this.this$0.showDialog(2);
    }
}
