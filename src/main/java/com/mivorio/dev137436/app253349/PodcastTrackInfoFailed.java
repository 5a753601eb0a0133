package com.mivorio.dev137436.app253349;

import android.widget.Toast;

final class PodcastTrackInfoFailed implements Runnable {
	final Podcast4586 this$0;

	PodcastTrackInfoFailed(Podcast4586 podcast) {
		this$0 = podcast;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
