package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Forwards the download result for the item captured at creation.
 */
final class Audio208644$16
  implements HtmlTrackInfoTask.DownloadCallback
{
  final Audio208644 this$0;
  final AudioItem val$a;

  Audio208644$16(Audio208644 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    this$0.showTrackInfo(val$a, paramDownloadResult);
  }

  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the HTML in lastHtml; other codes are ignored.
    switch (code) {
      case -3:
      case -1 :
        this$0.lastHtml = html;
        break;
      default:
        break;
    }
  }
}
