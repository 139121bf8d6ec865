package com.garsavik.lagupopuler;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so
 * values from an earlier item do not remain.
 */
final class Audio522322$18 implements Runnable {
	final Audio522322 this$0;
	final AudioItem aud522322;

	Audio522322$18(final Audio522322 audio522322, final AudioItem audioItem) {
		super();
		this$0 = audio522322;
		aud522322 = audioItem;
	}	// Constructor


	@Override
	public final void run() {
		// Make sure the progress dialog is removed.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfo();

		this$0.trackInfoTitle = aud522322.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = aud522322.description;
		this$0.refreshTrackInfoViews();

		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}	// run()
}
