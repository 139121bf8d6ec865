/*
 * Runnable that opens the Audio522321 track-info dialog for an item without read tags. Only the
 * title and description are filled, and every other field is blanked.
 */
package com.garsavik.lagupopuler;

final class Audio522321_ShowTitleAndDescription implements Runnable {
  
  Audio522321_ShowTitleAndDescription(Audio522321 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
    @Override
    public final void run() {
    // Same as a null result in Audio522321_TrackInfoListener, except prepareTrackInfo() runs
    // before the fields are filled, not after.
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.prepareTrackInfo();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
  
    owner.trackInfoDescription = item.description;
    // The views are refreshed before showingTrackInfo is set and dialog 2 opens, so the dialog
    // shows this item's values.
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    }
  
  final Audio522321 owner;
  final AudioItem item;
}
