package com.mivorio.dev137436.app253349;

final class PodcastBasicTrackInfo implements Runnable {
    final Podcast4586 this$0;
    final AudioItem val$ai;

    PodcastBasicTrackInfo(Podcast4586 podcast, AudioItem audioitem) {
        this$0 = podcast;
        val$ai = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first. Every field except title and description is cleared before
        // updateTrackInfoText and showDialog(2).
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$ai.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.updateTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
