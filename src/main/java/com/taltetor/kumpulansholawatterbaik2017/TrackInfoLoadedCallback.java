/*
 * Fills in track details and shows dialog 2 after removing dialog 3. Artist, album and year come
 * from the info, or are empty strings when info is null; the title and description always come
 * from the item.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio208638 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio208638 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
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
