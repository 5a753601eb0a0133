package com.mivorio.dev137436.app253349;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and shoutcast
 * fields are blanked.
 */
final class Radio84973$17 implements Runnable {
	
	/* synthetic */ final Radio84973 radio;
	
	/* synthetic */ final AudioItem audioItem;

	Radio84973$17(
			final Radio84973 radio,
			final AudioItem audioItem) {
		super();
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio84973.access$5000(this.radio);
		// Runs before the fields are assigned, unlike the playlist callback, where it runs after.
		Radio84973.access$5200(this.radio);
		radio.trackInfoTitle = this.audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.audioItem.description;
		Radio84973.access$4800(this.radio);
		radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
	
}
