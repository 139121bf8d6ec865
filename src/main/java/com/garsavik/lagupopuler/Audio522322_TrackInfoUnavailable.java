/*
 * Failure path of the Audio522322 track-info lookup; it holds only the screen it acts on, and its
 * message is R.string.unable_to_get_track_info.
 */
package com.garsavik.lagupopuler;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Audio522322_TrackInfoUnavailable implements Runnable {
	final Audio522322 owner;

	Audio522322_TrackInfoUnavailable(final Audio522322 owner) {
		super();
		this.owner = owner;
	}	// Constructor

	@Override
	public final void run() {
		owner.removeDialog(Audio522322.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	// run()
}
