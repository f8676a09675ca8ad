package com.taltetor.kumpulansholawatterbaik2017;

final class TrackDownloadCallback implements HtmlTrackInfoTask.DownloadCallback
{
	final Audio208638 owner;
	final AudioItem item;
	
	TrackDownloadCallback(Audio208638 audio, AudioItem audioItem)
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
	public final void onError(String url, int errorCode)
	{
		// Only these two codes keep the URL on the owner. Every other error code is ignored.
		switch(errorCode) {
			case HtmlTrackInfoTask.ERROR_NOT_STATUS:
			case HtmlTrackInfoTask.ERROR_NOT_FETCHED:
			{
				owner.lastBadHtml = url;
				break;
			}
			default:
				break;
		}
	}
}
