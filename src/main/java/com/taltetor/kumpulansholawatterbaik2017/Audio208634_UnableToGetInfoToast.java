package com.taltetor.kumpulansholawatterbaik2017;

import android.widget.Toast;

final class Audio208634_UnableToGetInfoToast implements Runnable {
    final Audio208634 owner;

    Audio208634_UnableToGetInfoToast(Audio208634 audio208634) {
        this.owner = audio208634;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed first, so it does not stay open behind the message.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
