/*
 * Finds the string resource of the app's label, falling back to R.string.app_name, and turns a
 * resource id into its text.
 */
package com.garsavik.lagupopuler;

import android.content.Context;

/**
 * The app's name, for the share text when there is no track to name.
 */
public class AppNameHelper {

    /** The string resource of the app's label. */
    public static int getNameId(Context context) {
        int id = context.getApplicationInfo().labelRes;
        return id != 0 ? id : R.string.app_name;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
