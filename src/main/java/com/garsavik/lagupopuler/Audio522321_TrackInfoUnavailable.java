/*
 * Runnable used by the Audio522321 screen when a track's info cannot be obtained; it holds only
 * the screen it acts on.
 */
package com.garsavik.lagupopuler;

import android.widget.Toast;

final class Audio522321_TrackInfoUnavailable implements Runnable {
  
  Audio522321_TrackInfoUnavailable(Audio522321 owner) {
    this.owner = owner;
  }
  
    @Override
    public final void run() {
      // Removes dialog 3, then reports the failure with a long toast.
      owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  
  final Audio522321 owner;
}
