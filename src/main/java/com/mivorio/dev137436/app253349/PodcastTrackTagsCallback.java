/*
 * Turns the result of a tag lookup for one audio item into Podcast4586's track-info dialog. It
 * closes the progress dialog and resets the shared state. It then writes the title and description
 * from the item, and artist, album and year from the result when there is one. Last it rebuilds
 * the text and prepares and shows the dialog. The shoutcast field is cleared on this path whatever
 * the result holds, so only another route can fill it.
 */
package com.mivorio.dev137436.app253349;

final class PodcastTrackTagsCallback implements PlaylistCallback {
    final Podcast4586 podcast;
    final AudioItem audioItem;

    PodcastTrackTagsCallback(Podcast4586 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(Podcast4586.DIALOG_PROGRESS_TRACK_INFO);
        podcast.resetTrackInfoState();
        podcast.trackInfoTitle = audioItem.title;
        // Without playlist info, artist, album and year become empty strings rather than null.
        if(playlistInfo != null) {
            podcast.trackInfoArtist = playlistInfo.artist;
            podcast.trackInfoAlbum = playlistInfo.album;
            podcast.trackInfoYear = playlistInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        // Text is rebuilt only after every field is set, and the dialog is prepared before it is
        // shown.
        podcast.updateTrackInfoText();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(Podcast4586.DIALOG_TRACK_INFO);
    }
}
