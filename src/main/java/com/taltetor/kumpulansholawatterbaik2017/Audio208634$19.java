package com.taltetor.kumpulansholawatterbaik2017;

import android.widget.Toast;

final class Audio208634$19 implements Runnable {
    final Audio208634 this$0;

    Audio208634$19(Audio208634 audio208634) {
        this.this$0 = audio208634;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first, so it does not stay open
        // behind the message.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
