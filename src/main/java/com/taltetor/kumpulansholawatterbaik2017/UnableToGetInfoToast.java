/*
 * Removes dialog 3 and shows a long toast, with the owner as its context, saying the track info
 * could not be obtained.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable
{
	final Audio208638 owner;
	
	UnableToGetInfoToast(Audio208638 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
