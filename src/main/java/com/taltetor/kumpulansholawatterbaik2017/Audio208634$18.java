package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208634$18 implements Runnable {
    final Audio208634 this$0;
    final AudioItem val$item;

    Audio208634$18(Audio208634 audio208634, AudioItem audioItem) {
        this.this$0 = audio208634;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null track info, except the display is reset before the fields are filled.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.resetTrackInfoDisplay();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        // All fields except title and description are blanked here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoDisplay();
        // Set before showDialog so the flag is already true when the dialog is built.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
