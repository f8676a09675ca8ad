package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Shows the track info dialog with only the item's title and description, and blanks the other
 * fields.
 */
final class Audio208647$18 implements Runnable {
    final Audio208647 outer;
    final AudioItem item;


    Audio208647$18(Audio208647 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }


    @Override
    public final void run() {
        // Unlike the callback path, access$5300 runs here before the fields are filled in.
        outer.removeDialog(3);
        Audio208647.access$5100(outer);
        Audio208647.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio208647.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
