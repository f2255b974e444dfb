/*
 * Checks a first launch with no festival data loaded. The main screen still opens on the root
 * event, and a start-up ping for that event reaches the test server. Once the event's contests
 * arrive, the drawer's contests entry is enabled. Pings are counted before launch, so only pings
 * sent after it count.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A fresh install: the launcher screen opens before the festival data has arrived. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * Counts the pings the test server received whose text starts with the root event id and a
     * space. The space stops an id that only begins with the same digits from counting.
     */
    private static int pings() throws Exception {
        JSONArray pings = Festival.server().received().getJSONArray("pings");
        int n = 0;
        for (int i = 0; i < pings.length(); i++) {
            n += pings.getString(i).startsWith(Festival.EVENT + " ") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void rootEventServesUntilTheDataArrives() throws Exception {
        // Taken before the activity starts so pings already recorded cannot satisfy the later
        // wait.
        int before = pings();
        assertTrue(Festival.rows("events", new String[] { "name" }, null, null, null).isEmpty());
        // The filter dialog's beer styles are empty too, until the data arrives.
        assertTrue(Festival.rows("styles/beer", new String[] { "name" }, null, null, null).isEmpty());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Festival.EVENT, activity.getFragmentManager().findFragmentById(R.id.container).getArguments().getLong("event_id"));
        Festival.until(() -> {
            try {
                return pings() > before;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The drawer state is read only after contests rows exist for the event, since the
        // contests entry depends on them.
        Festival.until(() -> !Festival.rows("events/100/contests", new String[] { "title" }, null, null, null).isEmpty());
        Festival.menu(activity);
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Position 6 is Contests in the drawer order that MainScreenTest checks.
        assertTrue(drawer.getAdapter().isEnabled(6));
    }
}
