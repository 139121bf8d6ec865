/*
 * Runnable the Audio522322 screen uses to show the info dialog from an item's playlist data alone,
 * without any read tags.
 */
package com.garsavik.lagupopuler;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so
 * values from an earlier item do not remain.
 */
final class Audio522322_ShowTitleAndDescription implements Runnable {
	final Audio522322 owner;
	final AudioItem item;

	Audio522322_ShowTitleAndDescription(final Audio522322 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}	// Constructor


	@Override
	public final void run() {
		// Make sure the progress dialog is removed.
		owner.removeDialog(Audio522322.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		// prepareTrackInfo runs here before the fields are set. Audio522322_TrackInfoListener
		// instead calls it after refreshing the views.
		owner.prepareTrackInfo();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();

		owner.showingTrackInfo = true;

		owner.showDialog(Audio522322.DIALOG_TRACK_INFO);
	}	// run()
}
