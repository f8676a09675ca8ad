/*
 * Runnable that removes dialog 3 from the owning activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.widget.Toast;

final class Audio209088_UnableToGetInfoToast implements Runnable {
	final Audio209088 owner;

	Audio209088_UnableToGetInfoToast(Audio209088 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
