/*
 * Radio84973 counterpart of the podcast basic track-info runnable. It closes the progress dialog,
 * resets the activity's shared track-info fields and refills them from the item alone. It then
 * rebuilds the text, marks the dialog as showing and opens it.
 */
package com.mivorio.dev137436.app253349;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and shoutcast
 * fields are blanked.
 */
final class RadioBasicTrackInfo implements Runnable {
	
	final Radio84973 radio;
	
	final AudioItem audioItem;

	RadioBasicTrackInfo(
			final Radio84973 radio,
			final AudioItem audioItem) {
		super();
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(Radio84973.GETTING_TRACK_INFO_DIALOG);
		this.radio.resetTrackInfoState();
		// Runs before the fields are assigned, unlike the playlist callback, where it runs after.
		this.radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = this.audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.audioItem.description;
		// The text is rebuilt only after all six fields hold this item's values.
		this.radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		this.radio.showDialog(Radio84973.TRACK_INFO_DIALOG);
	}
	
}
