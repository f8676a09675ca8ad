package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208644$17
  implements TrackInfoCallback
{
  final Audio208644 this$0;
  final AudioItem val$a;

  Audio208644$17(Audio208644 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. With null track info, artist, album and year are
   * blank.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = val$a.title;
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always blank here; title and description come from the item.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;

    this$0.updateTrackInfoDisplay();
    this$0.showingTrackInfo = true;
    this$0.resetTrackInfoDisplay();

    this$0.showDialog(2);
  }
}
