package com.mivorio.dev137436.app253349;

final class PodcastTrackTagsCallback implements PlaylistCallback {
    final Podcast4586 this$0;
    final AudioItem val$ai;

    PodcastTrackTagsCallback(Podcast4586 podcast, AudioItem audioitem) {
        this$0 = podcast;
        val$ai = audioitem;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$ai.title;
        // Without playlist info, artist, album and year become empty strings rather than null.
        if(playlistinfo != null) {
            this$0.trackInfoArtist = playlistinfo.artist;
            this$0.trackInfoAlbum = playlistinfo.album;
            this$0.trackInfoYear = playlistinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        // Text is rebuilt only after every field is set, and the dialog is prepared before it is
        // shown.
        this$0.updateTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
