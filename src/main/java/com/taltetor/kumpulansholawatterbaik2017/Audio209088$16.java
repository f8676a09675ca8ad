package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Passes a downloaded result to the owner. Only error priorities -1 and -3 store the text in
 * lastHtml; others are ignored.
 */
final class Audio209088$16 implements HtmlTrackInfoTask.DownloadCallback {
	final Audio209088 owner;
	final AudioItem item;

	Audio209088$16(Audio209088 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String newError, int newPriority) {
		switch (newPriority) {
		case -1:
		case -3:
			owner.lastHtml = newError;
			break;
		}
	}
}
