package com.garsavik.lagupopuler;

/**
 * Shows track info for one item and fills the owner's fields before dialog 2 is shown.
 */
final class Audio522322$17 implements InfoCallback {
	final Audio522322 this$0;
	final AudioItem aud522322;

	Audio522322$17(final Audio522322 audio522322, final AudioItem audioItem) {
		super();
		this$0 = audio522322;
		aud522322 = audioItem;
	}	// Constructor


	@Override
	public final void trackInfoReady(final TrackInfo trackInfo) {
		// Make sure the progress dialog is removed.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();

		this$0.trackInfoTitle = aud522322.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			// Without track info, these fields become empty strings rather than null.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared for these items.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = aud522322.description;
		this$0.refreshTrackInfoViews();

		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfo();

		this$0.showDialog(2);
	}	// trackInfoReady()
}
