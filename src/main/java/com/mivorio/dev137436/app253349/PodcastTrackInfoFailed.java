/*
 * Failure path of the podcast track-info lookup. It touches a dialog and shows a toast, so it must
 * run on the main thread.
 */
package com.mivorio.dev137436.app253349;

import android.widget.Toast;

final class PodcastTrackInfoFailed implements Runnable {
	final Podcast4586 podcast;

	PodcastTrackInfoFailed(Podcast4586 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast4586.DIALOG_PROGRESS_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
