/*
 * Receives the outcome of an HtmlTrackInfoTask fetch for the one item captured at construction. A
 * result is passed with that item to the owner's showTrackInfo, and an ERROR_NOT_STATUS or
 * ERROR_NOT_FETCHED error stores the failing URL in the owner's lastBadHtml.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208634_TrackDownloadCallback implements HtmlTrackInfoTask.DownloadCallback {
    final Audio208634 owner;
    final AudioItem item;

    Audio208634_TrackDownloadCallback(Audio208634 audio208634, AudioItem audioItem) {
        this.owner = audio208634;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only these two error types record the URL; all other types are ignored.
        switch (errorType) {
            case HtmlTrackInfoTask.ERROR_NOT_STATUS:
            case HtmlTrackInfoTask.ERROR_NOT_FETCHED:
                this.owner.lastBadHtml = url;
            default:
        }
    }
}
