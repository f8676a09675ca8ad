package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Passes the download result on to the outer activity and keeps the HTML only for some result
 * codes.
 */
final class Audio208647$16 implements HtmlTrackInfoTask.DownloadCallback {
    final Audio208647 outer;
    final AudioItem item;


    Audio208647$16(Audio208647 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }


    @Override
    public final void onResult(DownloadResult downloadresult) {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 replace lastHtml. -2 and every other code leave it as it is.
        switch (i) {
        case -1: 
        case -3: 
            outer.lastHtml=s;
            break;
        case -2: 
        default:
            break;
        }
    }
}
