package com.garsavik.lagupopuler;

final class Audio522321$16 implements ShoutcastInfoTask.ResultListener {
    final Audio522321 owner;
    final AudioItem item;
  
  Audio522321$16(Audio522321 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
    @Override
    public final void resultReceivedEvent(ItemResult result) {
      owner.showTrackInfo(item, result);
    }
  
    @Override
    public final void errorReceivedEvent(java.lang.String web,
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
