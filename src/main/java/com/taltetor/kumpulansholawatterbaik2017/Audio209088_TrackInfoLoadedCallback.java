/*
 * Callback that shows track info once a lookup returns. Title and description come from the audio
 * item, and artist, album and year come from the result, blanked when the result is null.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio209088_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio209088 owner;
	final AudioItem item;

	Audio209088_TrackInfoLoadedCallback(Audio209088 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		// Unlike ShowWithoutInfoTask, here the reset runs after the update, just before the dialog
		// opens.
		owner.resetTrackInfoDisplay();
		owner.showDialog(2);
	}
}
