/*
 * Runnable that fills the owning activity's track-info fields from the audio item alone. Title and
 * description come from the item, and the other fields are blanked. It then marks the info as
 * shown and swaps dialog 3 for dialog 2.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio209088_ShowWithoutInfoTask implements Runnable {
	final Audio209088 owner;
	final AudioItem item;

	Audio209088_ShowWithoutInfoTask(Audio209088 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The reset runs before the fields are assigned, and the update runs after.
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
