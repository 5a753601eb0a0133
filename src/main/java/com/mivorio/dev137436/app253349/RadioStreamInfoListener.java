/*
 * Receives player callbacks for one audio item on behalf of Radio84973. Status codes -3 and -1
 * store their text in the activity's lastBadStreamUri field. Parsed stream info is forwarded to
 * showTrackInfo with the item this listener was built for.
 */
package com.mivorio.dev137436.app253349;

/**
 * Player listener bound to one Radio84973 and the audio item it was created for.
 */
final class RadioStreamInfoListener implements PlayerController.PlayerListener {
	
	final Radio84973 radio;
	
	final AudioItem audioItem;

	RadioStreamInfoListener(
			final Radio84973 radio,
			final AudioItem audioItem) {
		super();
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStatus(final String text, final int code) {
		// Only codes -3 and -1 record the text. Other codes are ignored, and the missing break is
		// harmless because -1 is the last case.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadStreamUri = text;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		// Passes the stream info on together with this listener's audio item.
		this.radio.showTrackInfo(
								this.audioItem,
								streamInfo);
	}
	
}
