/*
 * Failure path of a radio track-info lookup. It removes a dialog and shows a toast with the
 * activity as context, so it must run on the main thread.
 */
package com.mivorio.dev137436.app253349;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that track info could not be fetched.
 */
final class RadioTrackInfoFailed implements Runnable {

	final Radio84973 radio;
	
	RadioTrackInfoFailed(
			final Radio84973 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(Radio84973.GETTING_TRACK_INFO_DIALOG);
		Toast
			.makeText(this.radio,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG)
			.show();
	}
	
}
