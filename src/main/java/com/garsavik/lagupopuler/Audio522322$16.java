package com.garsavik.lagupopuler;

/**
 * Listener tied to one AudioItem. Results are passed to the owner together with that item.
 */
final class Audio522322$16 implements ShoutcastInfoTask.ResultListener {
	final Audio522322 this$0;
	final AudioItem aud522322;

	Audio522322$16(final Audio522322 audio522322, final AudioItem audioItem) {
		super();
		this$0 = audio522322;
		aud522322 = audioItem;
	}	// Constructor

	@Override
	public final void resultReceivedEvent(final ItemResult result) {
		this$0.showTrackInfo(aud522322, result);
	}	// resultReceivedEvent()



	@Override
	public final void errorReceivedEvent(final String url, final int errorCode) {
		// Only codes -3 and -1 record the URL. All other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				// Remember the failed URL.
				this$0.lastFailedUrl = url;
				break;
		}	// switch
	}	// errorReceivedEvent()
}
