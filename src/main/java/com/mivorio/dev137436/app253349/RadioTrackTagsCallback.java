/*
 * Turns a playlist lookup result for one audio item into Radio84973's track-info dialog, writing
 * into the activity's shared track-info fields. The order is fixed: the progress dialog is
 * removed, the state is reset, every field is written, the text is rebuilt, showingTrackInfo is
 * set, and the dialog is prepared and then shown. The title and description always come from the
 * item.
 */
package com.mivorio.dev137436.app253349;

/**
 * Playlist result for one audio item. It closes dialog 3 and opens dialog 2 with the track fields.
 */
final class RadioTrackTagsCallback implements PlaylistCallback {
	
	final Radio84973 radio;
	
	final AudioItem audioItem;

	RadioTrackTagsCallback(
			final Radio84973 radio,
			final AudioItem audioItem) {
		super();
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onPlaylistInfo(final PlaylistInfo playlistInfo) {
		radio.removeDialog(Radio84973.GETTING_TRACK_INFO_DIALOG);
		this.radio.resetTrackInfoState();

		radio.trackInfoTitle = this.audioItem.title;
		// A null result clears artist, album and year so values from an earlier track are not
		// shown.
		if (playlistInfo != null) {
			radio.trackInfoArtist = playlistInfo.artist;
			radio.trackInfoAlbum = playlistInfo.album;
			radio.trackInfoYear = playlistInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared here, whatever the playlist info holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.audioItem.description;
		// The track fields are all set before this call and before showDialog(2).
		this.radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		radio.showDialog(Radio84973.TRACK_INFO_DIALOG);
	}
	
}
