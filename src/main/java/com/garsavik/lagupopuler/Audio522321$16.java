package com.garsavik.lagupopuler;

final class Audio522321$16 implements MetadataFetchTask.ResultListener {
    final Audio522321 owner;
    final AudioItem item;
  
  Audio522321$16(Audio522321 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
    @Override
    public final void onResult(ItemResult result) {
      Audio522321.showTrackInfo(owner, item, result);
    }
  
    @Override
    public final void onError(java.lang.String web,
                            int ecode) {
      // Only codes -1 and -3 keep the returned page in owner.lastBadHtml; any other code is
      // ignored.
      switch (ecode) {
        case -3:
        case -1:
          owner.lastBadHtml = web;
          break;
        default:
          return;
      }
    }
}
