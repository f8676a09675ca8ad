/*
 * Passes an HtmlTrackInfoTask outcome for the captured item on to its Audio208644 owner: a result
 * goes with that item to showTrackInfo, and an error may record the failing URL in the owner's
 * lastHtml.
 */
package com.taltetor.kumpulansholawatterbaik2017;

final class Audio208644_TrackDownloadCallback
  implements HtmlTrackInfoTask.DownloadCallback
{
  final Audio208644 owner;
  final AudioItem item;

  Audio208644_TrackDownloadCallback(Audio208644 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Only these two codes keep the URL in lastHtml; other codes are ignored.
    switch (code) {
      case HtmlTrackInfoTask.ERROR_NOT_STATUS:
      case HtmlTrackInfoTask.ERROR_NOT_FETCHED:
        owner.lastHtml = url;
        break;
      default:
        break;
    }
  }
}
