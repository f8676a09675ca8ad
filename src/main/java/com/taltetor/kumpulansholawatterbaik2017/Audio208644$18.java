package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208644$18
  implements Runnable
{
  final Audio208644 this$0;
  final AudioItem val$a;

  Audio208644$18(Audio208644 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  /**
   * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
   * fields are blank.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.resetTrackInfoDisplay();

    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;

    this$0.updateTrackInfoDisplay();
    this$0.showingTrackInfo = true;

    this$0.showDialog(2);
  }
}
