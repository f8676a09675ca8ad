/*
 * Shows dialog 2 for an item using only its title and description, blanking the artist, album,
 * year and shoutcast fields, after removing dialog 3.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class ShowWithoutInfoTask implements Runnable
{
	final Audio208638 owner;
	final AudioItem item;

	ShowWithoutInfoTask(Audio208638 audio, AudioItem audioItem)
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
