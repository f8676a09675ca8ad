/*
 * Fills an Audio208644 owner's track-info fields once info for the captured item arrives, then
 * opens dialog 2 after closing dialog 3. Title and description always come from the item; artist,
 * album and year come from the info, or are empty strings when it is null, and the stream text is
 * always emptied.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208644_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio208644 owner;
  final AudioItem item;

  Audio208644_TrackInfoLoadedCallback(Audio208644 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    if (paramTrackInfo != null) {
      owner.trackInfoArtist = paramTrackInfo.artist;
      owner.trackInfoAlbum = paramTrackInfo.album;
      owner.trackInfoYear = paramTrackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.updateTrackInfoDisplay();
    owner.showingTrackInfo = true;
    owner.resetTrackInfoDisplay();

    owner.showDialog(2);
  }
}
