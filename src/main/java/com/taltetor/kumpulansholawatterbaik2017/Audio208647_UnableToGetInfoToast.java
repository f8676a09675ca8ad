/*
 * Runnable that removes dialog 3 on the given Audio208647 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.widget.Toast;

final class Audio208647_UnableToGetInfoToast implements Runnable {
    final Audio208647 outer;


    Audio208647_UnableToGetInfoToast(Audio208647 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
