/*
 * Closes dialog 3 on the owning activity, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.widget.Toast;

final class Audio208644_UnableToGetInfoToast
  implements Runnable
{
  final Audio208644 owner;

  Audio208644_UnableToGetInfoToast(Audio208644 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
