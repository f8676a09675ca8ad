package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208634$16 implements HtmlTrackInfoTask.DownloadCallback {
    final Audio208634 this$0;
    final AudioItem val$item;

    Audio208634$16(Audio208634 audio208634, AudioItem audioItem) {
        this.this$0 = audio208634;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // Hands the result to the outer activity along with the item it was requested for.
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 record the URL; all other types are ignored.
        switch (errorType) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = url;
            default:
        }
    }
}
