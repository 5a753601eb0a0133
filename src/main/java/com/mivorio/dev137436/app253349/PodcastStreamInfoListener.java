/*
 * Player listener for one audio item. It writes the text of certain status codes into
 * Podcast4586's lastBadStreamUri field, and it passes stream info to showTrackInfo together with
 * its own item, so the activity always knows which item the info belongs to.
 */
package com.mivorio.dev137436.app253349;

final class PodcastStreamInfoListener implements PlayerController.PlayerListener {
	final Podcast4586 podcast;
	final AudioItem audioItem;

	PodcastStreamInfoListener(Podcast4586 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStatus(String text, int code) {
		// Only codes -3 and -1 keep the stream's uri in lastBadStreamUri. All other codes are
		// ignored.
		switch (code) {
		case -3: 
		case -1: 
			podcast.lastBadStreamUri = text;
			break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		podcast.showTrackInfo(audioItem, streamInfo);
	}
}
