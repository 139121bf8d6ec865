/*
 * Ties a stream-info lookup to one track of the Audio522321 screen. A result goes to showTrackInfo
 * together with the item, and some errors leave the URL in the screen's lastFailedUrl.
 */
package com.garsavik.lagupopuler;

final class Audio522321_ShoutcastInfoListener implements ShoutcastInfoTask.ResultListener {
    final Audio522321 owner;
    final AudioItem item;
  
  Audio522321_ShoutcastInfoListener(Audio522321 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
    @Override
    public final void resultReceivedEvent(ItemResult result) {
      // The item is kept here so the owner knows which track the result belongs to.
      owner.showTrackInfo(item, result);
    }
  
    @Override
    public final void errorReceivedEvent(String url,
                            int errorCode) {
      // Only codes -1 and -3 keep the URL in owner.lastFailedUrl; any other code is
      // ignored.
      switch (errorCode) {
        case ShoutcastInfoTask.ERROR_CONNECT:
        case ShoutcastInfoTask.ERROR_NO_STATS:
          owner.lastFailedUrl = url;
          break;
        default:
          return;
      }
    }
}
