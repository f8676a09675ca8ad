/*
 * Download callback for one item: a result is passed to showTrackInfo, and for two error codes the
 * failing url is stored in lastHtml.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208647_TrackDownloadCallback implements HtmlTrackInfoTask.DownloadCallback {
    final Audio208647 outer;
    final AudioItem item;


    Audio208647_TrackDownloadCallback(Audio208647 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }


    @Override
    public final void onResult(DownloadResult downloadresult) {
        // The item is bound at construction, so the result is shown for that item even if another
        // one is selected later.
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes replace lastHtml. -2 and every other code leave it as it is.
        switch (code) {
        case HtmlTrackInfoTask.ERROR_NOT_FETCHED: 
        case HtmlTrackInfoTask.ERROR_NOT_STATUS: 
            outer.lastHtml = url;
            break;
        case -2: 
        default:
            break;
        }
    }
}
