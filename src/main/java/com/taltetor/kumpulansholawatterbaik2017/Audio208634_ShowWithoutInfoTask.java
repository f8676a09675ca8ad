/*
 * Runnable that shows dialog 2 for an item without looking up any info: it closes dialog 3, calls
 * clearTrackInfo and resetTrackInfoDisplay, writes the item's title and description into the
 * owner's fields with artist, album, year and stream text as empty strings, then marks the info as
 * showing.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208634_ShowWithoutInfoTask implements Runnable {
    final Audio208634 owner;
    final AudioItem item;

    Audio208634_ShowWithoutInfoTask(Audio208634 audio208634, AudioItem audioItem) {
        this.owner = audio208634;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null track info, except the display is reset before the fields are filled.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.resetTrackInfoDisplay();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
