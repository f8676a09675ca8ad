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
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the HTML on the owner. Every other error code is ignored.
		switch(errorCode) {
			case -3:
			case -1:
			{
				owner.lastBadHtml = html;
				break;
			}
			default:
				break;
		}
	}
}
