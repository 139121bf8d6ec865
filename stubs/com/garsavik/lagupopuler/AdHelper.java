package com.garsavik.lagupopuler;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ads library: a plain stand-in that does nothing. No ad is shown, nothing is
 * fetched; the screens' contentAdLayout stays empty.
 */
public class AdHelper {

    /** Would load a banner into layout (which may be null). */
    public static void loadInto(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads after the screen comes back. */
    public static void resume() {
    }
}
