/*
 * Launches every activity the package declares as MAIN/LAUNCHER, one after another in a single
 * test. It waits until each screen's recycler has rows, then writes a PNG of its decor view and
 * prints a text summary read from known view ids. The media-player info, the LocalServers and the
 * Phone helper are set up once and shared by all screens. Each screen is paused, stopped and
 * destroyed, and pending work is run, before the next one launches, so its playback and services
 * do not leak into the next capture.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import android.support.v4.content.LocalBroadcastManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * The app's start (README): `mvn -q test -Dtest=StartApp`. Runs the launcher entries under Robolectric as
 * the phone's launcher does (PackageManager MAIN/LAUNCHER, then the launch intent), while Phone plays the
 * system (services) and ShadowMediaPlayer the device (every data source plays as a 3-minute track); the
 * local servers (LocalServers) run meanwhile.
 * Saves a screenshot of each screen as start-<Screen>.png in the build directory (target/) and prints
 * what each shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @After
    public void tearDown() {
        // Clears LocalBroadcastManager's static instance so receivers registered by the screens do
        // not carry over into later tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // setPackage limits the query to this app's own launcher entries; the launch intents below
        // name each activity explicitly instead.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertFalse("no launcher entry", entries.isEmpty());

        // Every data source reports a 180000 ms duration (3 minutes) and no preparation delay, so
        // time_total shows a fixed length whatever the url.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        LocalServers servers = new LocalServers().withRadio("Lagu Populer Radio");
        Phone phone = new Phone();
        File dir = buildDir();

        for (ResolveInfo entry : entries) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Resetting means describe reports only a toast raised by this screen, not one left
            // from the previous entry.
            ShadowToast.reset();
            // The activity class is loaded from the name in the manifest entry; asSubclass throws
            // if it is not an Activity.
            Class<? extends Activity> screenClass = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, launch).setup();
            Activity screen = controller.get();
            // an expandable list arrives once its manager has fetched the feed
            phone.runUntil(() -> rows(screen) > 0, 10000);

            File png = new File(dir, "start-" + screenClass.getSimpleName() + ".png");
            screenshot(screen, png);
            System.out.println(describe(screen) + "  screenshot: " + png);

            // Tearing the screen down and then running the phone finishes any work it queued on
            // destroy before the next screen starts.
            controller.pause().stop().destroy();
            phone.run();
        }
        servers.close();
    }

    private static int rows(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Gives 0 both for a screen without a recycler and for a recycler with no adapter yet, so
        // the wait above keeps polling instead of throwing.
        return recycler == null || recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
    }

    /** The build directory (target/ unless -Dbuild.dir): where the build put the resource apk. */
    static File buildDir() throws Exception {
        Properties config = new Properties();
        // The properties resource must be on the test classpath; if it is missing, the stream is
        // null and load throws.
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        // The build directory is taken as the folder that holds the resource apk named by
        // android_resource_apk.
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }

    static void screenshot(Activity screen, File png) throws Exception {
        View root = screen.getWindow().getDecorView().getRootView();
        // Width and height come from the last layout; createBitmap rejects zero, so the screen
        // must have been laid out, which setup() does.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // With the NATIVE graphics mode set on the class, draw renders real pixels into the
        // bitmap.
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Title, the controls and the rows (">" marks the current track, then its play state). */
    static String describe(Activity screen) {
        StringBuilder text = new StringBuilder();
        text.append("== ").append(screen.getClass().getSimpleName()).append(": \"").append(screen.getTitle()).append("\"\n");
        text.append("  now playing: ").append(text(screen, R.id.track_title)).append("  ")
                .append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total)).append('\n');
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        text.append("  rows: ").append(rows(screen)).append('\n');
        // Only attached child views are listed, so with 20 items and 8 visible the summary says
        // rows: 20 but prints 8 lines.
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            View state = row.findViewById(R.id.row_state);
            text.append(row.isActivated() ? "  > " : "    ").append(text(row, R.id.row_title));
            CharSequence description = text(row, R.id.row_description);
            if (description.length() > 0) {
                text.append(" - ").append(description);
            }
            // The play state is printed only while its view is visible, and as its content
            // description rather than an icon.
            if (state != null && state.getVisibility() == View.VISIBLE) {
                text.append(" [").append(state.getContentDescription()).append(']');
            }
            text.append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return text.toString();
    }

    private static CharSequence text(Object parent, int id) {
        // Looks the id up in an Activity or in a row View; a missing or non-TextView result gives
        // "" so the summary never prints null.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText() : "";
    }
}
