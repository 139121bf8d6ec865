/*
 * Receives the tags read for one item and copies them into the Audio522321 screen's track-info
 * fields. The item's own title and description are copied too, and then the info dialog opens.
 */
package com.garsavik.lagupopuler;

final class Audio522321_TrackInfoListener implements InfoCallback {
  
  Audio522321_TrackInfoListener(Audio522321 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
    @Override
    public final void trackInfoReady(TrackInfo trackinfo) {
    // Dialog 3 is removed before dialog 2 opens. A null result leaves artist, album and year
    // empty, and clearTrackInfo() runs before any field is set.
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // Title and description always come from the playlist item, never from the tags; only artist,
    // album and year are taken from TrackInfo.
    if (trackinfo != null) {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
      owner.trackInfoShoutcast = "";
  
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfo();
    owner.showDialog(2);
    }
  
  final Audio522321 owner;
  final AudioItem item;
}
