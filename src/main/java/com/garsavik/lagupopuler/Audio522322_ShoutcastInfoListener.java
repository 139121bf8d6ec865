/*
 * Bridges a ShoutcastInfoTask to the Audio522322 screen for a single item. Results go to
 * showTrackInfo, and a connect or no-stats error stores the URL in the screen's lastFailedUrl.
 */
package com.garsavik.lagupopuler;

/**
 * Listener tied to one AudioItem. Results are passed to the owner together with that item.
 */
final class Audio522322_ShoutcastInfoListener implements ShoutcastInfoTask.ResultListener {
	final Audio522322 owner;
	final AudioItem item;

	Audio522322_ShoutcastInfoListener(final Audio522322 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}	// Constructor

	@Override
	public final void resultReceivedEvent(final ItemResult result) {
		// The stored item travels with the result so the screen can match it to the track that was
		// asked about.
		owner.showTrackInfo(item, result);
	}	// resultReceivedEvent()



	@Override
	public final void errorReceivedEvent(final String url, final int errorCode) {
		// Only codes -3 and -1 record the URL. All other codes are ignored.
		switch (errorCode) {
			case ShoutcastInfoTask.ERROR_CONNECT:
			case ShoutcastInfoTask.ERROR_NO_STATS:
				// Remember the failed URL.
				owner.lastFailedUrl = url;
				break;
		}	// switch
	}	// errorReceivedEvent()
}
