/*
 * InfoCallback for one Audio522322 item. When a TrackInfo arrives (or null when none could be
 * read), it removes the progress dialog, rewrites every track-info field of the owner and opens
 * DIALOG_TRACK_INFO.
 */
package com.garsavik.lagupopuler;

/**
 * Shows track info for one item and fills the owner's fields before dialog 2 is shown.
 */
final class Audio522322_TrackInfoListener implements InfoCallback {
	final Audio522322 owner;
	final AudioItem item;

	Audio522322_TrackInfoListener(final Audio522322 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}	// Constructor


	@Override
	public final void trackInfoReady(final TrackInfo trackInfo) {
		// Make sure the progress dialog is removed.
		owner.removeDialog(Audio522322.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();

		// The title comes from the playlist item even when tags were read, so a tagged title never
		// replaces it.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			// Without track info, these fields become empty strings rather than null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared for these items.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();

		owner.showingTrackInfo = true;
		// Here prepareTrackInfo comes after the views are refreshed, just before the dialog opens.
		owner.prepareTrackInfo();

		owner.showDialog(Audio522322.DIALOG_TRACK_INFO);
	}	// trackInfoReady()
}
