/*
 * Builds a small test screen through Robolectric and checks two things: whether Up navigation
 * appears and works for a given list of parent classes, and whether row taps and long-presses in
 * the adapter reach the activity's listener methods. The static parents list is set before each
 * build, and the main looper is idled so queued work has run before the checks.
 */
package com.garsavik.lagupopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The base activity's Up rule and the adapter's row tap / long-press routing, through a tiny screen. */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** Test-only screen: audio_main with the adapter over two tracks, track 1 paused. */
    public static class TestScreen extends AndromoActivity
            implements AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener {
        /**
         * Static because Robolectric constructs the activity itself; start sets it before each
         * build.
         */
        static String[] parents = new String[0];
        int clicked = -1;
        MenuItem chosen;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            // The activity serves as both the click listener and the context-menu listener for the
            // adapter.
            recycler.setAdapter(new AudioListAdapter(this, this, this, new TwoTracks(), R.layout.audio_list_row_audio522322));
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            // Reachability is decided by the shared navigation helper, which the first test
            // exercises with its parent lists.
            return new NavigationHelper().isParentReachable(this, "material");
        }

        @Override
        public void onItemClick(int position) {
            clicked = position;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, int position) {
            // The group is 1 and the item id is the row position, which lets the test confirm the
            // menu came from row 1.
            menu.add(1, position, 0, "Track info");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Records the chosen item and returns true to mark it handled.
            chosen = item;
            return true;
        }
    }

    static class TwoTracks extends Playlist {
        TwoTracks() {
            // playerState is set in the constructor so the current row is drawn in its paused
            // state.
            playerState = AudioService.PlayerState.Paused;
        }

        @Override
        public int size() {
            return 2;
        }

        @Override
        public AudioItem getItem(int index) {
            // Positions outside 0..1 give null, matching size().
            if (index < 0 || index >= 2) {
                return null;
            }
            AudioItem item = new AudioItem();
            item.title = "Track " + index;
            return item;
        }

        @Override
        public int getCurrentIndex() {
            // Row 1 is current, so it is the row expected to show as activated.
            return 1;
        }
    }

    private TestScreen start(String... parents) {
        TestScreen.parents = parents;
        // setup drives the activity through creation and resume, so onCreate has attached the
        // adapter.
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        // Runs queued main-thread work so the list rows exist before the test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void upGoesToAReachableParentOnly() {
        // The first list names the screen itself and a class that does not exist, and the test
        // expects no Up button for it.
        TestScreen screen = start(TestScreen.class.getName(), "com.garsavik.lagupopuler.Missing");
        assertTrue(screen.getSupportActionBar() != null);
        assertFalse((screen.getSupportActionBar().getDisplayOptions() & 4) != 0); // DISPLAY_HOME_AS_UP
        // With no usable parent, the home button is not handled and no activity starts.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen = start("com.garsavik.lagupopuler.Audio522319");
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & 4) != 0);
        // Home is handled: the parent is started and the screen finishes.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.garsavik.lagupopuler.Audio522319", up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rowTapAndLongPressReachTheActivity() {
        TestScreen screen = start();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 1 is bound from TwoTracks, so its title is "Track 1".
        View row1 = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Track 1", ((TextView) row1.findViewById(R.id.row_title)).getText().toString());
        assertTrue(row1.isActivated());
        // The state view shows only on the current row, here with the player paused.
        assertEquals(View.VISIBLE, row1.findViewById(R.id.row_state).getVisibility());
        assertFalse(recycler.findViewHolderForAdapterPosition(0).itemView.isActivated());

        row1.performClick();
        assertEquals(1, screen.clicked);

        // The long-press builds the context menu, which Robolectric shows as a list dialog.
        assertTrue(row1.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        ListView list = menu.getListView();
        // The list must be populated before an item can be clicked.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // The selection callback is delivered through the main looper, so it runs only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.chosen);
        assertEquals(1, screen.chosen.getItemId());
        assertEquals(1, screen.chosen.getGroupId());
    }
}
