package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Passes a downloaded result to the owner. Only two error codes store the URL in
 * lastHtml; others are ignored.
 */
final class Audio209088_TrackDownloadCallback implements HtmlTrackInfoTask.DownloadCallback {
	final Audio209088 owner;
	final AudioItem item;

	Audio209088_TrackDownloadCallback(Audio209088 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
		case HtmlTrackInfoTask.ERROR_NOT_FETCHED:
		case HtmlTrackInfoTask.ERROR_NOT_STATUS:
			owner.lastHtml = url;
			break;
		}
	}
}
