/*
 * Runnable that gives an Audio208644 owner dialog 2 with only the item's title and description: it
 * closes dialog 3, clears the pending fetch, resets the display and empties artist, album, year
 * and stream text before flagging the info as showing.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208644_ShowWithoutInfoTask
  implements Runnable
{
  final Audio208644 owner;
  final AudioItem item;

  Audio208644_ShowWithoutInfoTask(Audio208644 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.resetTrackInfoDisplay();

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.updateTrackInfoDisplay();
    owner.showingTrackInfo = true;

    owner.showDialog(2);
  }
}
