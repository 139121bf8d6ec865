/*
 * Helpers that read colours and resource ids from a context's theme, and build an overlay theme
 * whose text colour and faded tint are then read from it. Each TypedArray is recycled right after
 * its one value is read.
 */
package com.garsavik.lagupopuler;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and theme resources read from the activity's theme.
 */
public class ThemeColors {

    /** The colour a theme attribute holds; 0 when it holds none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The theme or style resource a theme attribute references; 0 when there is none. */
    public static int getThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references through to the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The activity's theme with the overlay themeRes applied on top. */
    public static Resources.Theme getThemeOverlay(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the activity's theme into a new one, so applying the overlay never changes
        // the activity's own theme.
        theme.setTo(context.getTheme());
        // force true lets the overlay's values replace attributes the activity theme already sets.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The overlay's primary text colour. */
    public static int getTextColor(Resources.Theme overlay) {
        TypedArray a = overlay.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // White when the overlay defines no primary text colour.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** color faded by the overlay's disabledAlpha: the inactive tint. */
    public static int getBlendColor(Resources.Theme overlay, int color) {
        TypedArray a = overlay.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Half opacity when the overlay defines no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled: an opaque colour (alpha 255) with disabledAlpha 0.5 gives
        // round(127.5) = 128, while red, green and blue stay unchanged.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
