/*
 * Fills Podcast4586's shared track-info fields from one audio item alone, then swaps the progress
 * dialog for the track-info dialog. The item supplies only the title and description. Artist,
 * album, year and shoutcast become empty strings, never null, so nothing from an earlier track
 * survives into the rebuilt text.
 */
package com.mivorio.dev137436.app253349;

final class PodcastBasicTrackInfo implements Runnable {
    final Podcast4586 podcast;
    final AudioItem audioItem;

    PodcastBasicTrackInfo(Podcast4586 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first. Every field except title and description is cleared before
        // updateTrackInfoText and showDialog(2).
        podcast.removeDialog(Podcast4586.DIALOG_PROGRESS_TRACK_INFO);
        podcast.resetTrackInfoState();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = audioItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        podcast.updateTrackInfoText();
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast4586.DIALOG_TRACK_INFO);
    }
}
