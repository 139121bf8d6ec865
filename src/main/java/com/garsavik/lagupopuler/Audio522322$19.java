package com.garsavik.lagupopuler;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Audio522322$19 implements Runnable {
	final Audio522322 this$0;

	Audio522322$19(final Audio522322 audio522322) {
		super();
		this$0 = audio522322;
	}	// Constructor

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	// run()
}
