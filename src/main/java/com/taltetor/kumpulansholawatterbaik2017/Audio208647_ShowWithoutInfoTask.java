/*
 * Runnable that shows the track-info dialog on the given Audio208647 using only the item's title
 * and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208647_ShowWithoutInfoTask implements Runnable {
    final Audio208647 outer;
    final AudioItem item;


    Audio208647_ShowWithoutInfoTask(Audio208647 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }


    @Override
    public final void run() {
        // Unlike the callback path, the display is reset here before the fields are filled in.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.resetTrackInfoDisplay();
        // Only the title and description come from the item; the other fields are blanked.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
