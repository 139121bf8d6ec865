/*
 * Every playlist screen runs this same start-up sequence. onCreate asks the subclass for its
 * content view, installs the layout's toolbar as the action bar when enabled, and shows the Up
 * arrow only when the subclass reports a reachable parent. A later Up press goes through
 * NavigationHelper.findParent, which walks the subclass's parent class names and picks the first
 * one the package manager can resolve. Toolbar colours are handed to onToolbarSwatchReady after
 * the subclass's own onCreate has finished.
 */
package com.garsavik.lagupopuler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: content view hook, toolbar, Up navigation to a parent screen,
 * and the hooks the screens override.
 */
public class AndromoActivity extends AppCompatActivity {

    /**
     * Up goes to the first class of getParentClassNamesArray() that is an activity of this app
     * other than the current one.
     */
    public static class NavigationHelper {

        /**
         * The style argument is ignored. The result is true exactly when findParent finds a class,
         * so it matches what an Up press in onOptionsItemSelected would do.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /** The parent's class name, or null when none is reachable. */
        static String findParent(Activity activity) {
            // Only this base class exposes a parent list, so any other activity never has a
            // parent.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                // Skipping the activity's own class keeps Up from restarting the current screen;
                // null entries are skipped the same way.
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }
                Intent intent = new Intent().setClassName(activity, name);
                // Names the package manager cannot resolve are passed over and the next one is
                // tried. For example, {"A", "B"} with only B resolvable gives B.
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return name;
                }
            }
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens look up their views right after super.onCreate.
        setContentView();
        // The toolbar is optional in the layout. When R.id.toolbar is absent, no support action
        // bar is installed from it.
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // The arrow follows isParentReachable(), which is false here, not findParent. A subclass
        // must override it for the arrow to appear.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar colours are known once the screen's onCreate has built its views: the theme's
     * colorPrimary as background, -1 for the text colour (the screens take it from toolbar_theme).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeColors.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screens inflate their own menu first; nothing is added here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When no parent is reachable, the home press falls through to the superclass unchanged.
        if (item.getItemId() == android.R.id.home) {
            String parent = NavigationHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP brings back an existing parent instance from the task instead of
                // stacking a new one, and finish() then drops this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when ads may be loaded late; no-op. */
    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        // There are no parents by default, so Up does nothing until a subclass lists some.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than returning null.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Sets the screen's content view; called by onCreate before the toolbar is set up. */
    protected void setContentView() {
    }

    /** bgColor: toolbar background (ARGB); textColor: -1 means take it from the toolbar theme. */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }
}
