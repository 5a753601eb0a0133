/*
 * Opens a preset link from a string resource through LinkOpener, and does nothing when the string
 * is empty.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.content.res.Resources;

public class Youtube132836 {
	public void runIntent(Context context) {
		Context appContext = context .getApplicationContext();
		Resources resources = appContext .getResources();
		String preSetUrl = resources.getString(R.string.Youtube132836_url);
		if (preSetUrl != null && !preSetUrl.equals("")) {
			LinkOpener.openLink(context, preSetUrl);
		}
	}
}
