package com.mivorio.dev137436.app253349;

final class PodcastStreamInfoListener implements PlayerController.PlayerListener {
	final Podcast4586 this$0;
	final AudioItem val$ai;

	PodcastStreamInfoListener(Podcast4586 podcast, AudioItem audioitem) {
		this$0 = podcast;
		val$ai = audioitem;
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
		switch (i) {
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		this$0.showTrackInfo(val$ai, streaminfo);
	}
}
