/*
 * A standalone main that serves stubs/festival from a local server on port 18531, runs one
 * Robolectric test class through JUnitCore, prints any failure traces and exits. The test polls
 * the provider until events appear and then builds MainActivity. It then polls the Home fragment's
 * pages until the schedule list has rows, and prints the drawer entries and the schedule rows.
 */
package com.dradera.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradera.stubs.FestivalServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host: starts the festival server stand-in on loopback, opens the app from
 * its launcher activity under Robolectric once the festival data has arrived and prints what the
 * screen shows: the drawer's entries and the rows of the Home screen. It asserts nothing.
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        // Same folder and port that the test helper Festival uses.
        FestivalServer server = new FestivalServer(Paths.get("stubs/festival"), 18531);
        server.start();
        try {
            // runClasses reports failures instead of throwing them, so they are only printed here.
            JUnitCore.runClasses(Host.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
        } finally {
            // The server stops even if running the class throws.
            server.stop();
        }
        // Ends the process even if threads started by the server or the app are still alive.
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void open() throws Exception {
            // The app's provider fetches the festival data as the app starts; the user opens the
            // launcher screen once it has arrived.
            Uri events = Uri.parse("content://" + RuntimeEnvironment.getApplication().getString(R.string.provider_authority) + "/events");
            // At most 500 rounds of draining the main looper and sleeping 20 ms. After that the
            // test goes on whether or not rows have arrived.
            for (int i = 0; i < 500 && count(events) == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // setup() runs create, start and resume, so the drawer has already selected Home and
            // the container holds it.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Fragment home = activity.getFragmentManager().findFragmentById(R.id.container);
            ListView schedule = null;
            // The schedule fills in after posted work runs, so the Home fragment and its pages are
            // looked up again on every round, with the same 500-round limit.
            for (int i = 0; i < 500 && (schedule == null || schedule.getAdapter().getCount() == 0); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                home = activity.getFragmentManager().findFragmentById(R.id.container);
                for (Fragment page : home.getChildFragmentManager().getFragments()) {
                    // Pages not yet created have no view and are skipped.
                    if (page instanceof EventListFragment && page.getView() != null) {
                        schedule = ((EventListFragment) page).getListView();
                    }
                }
            }
            System.out.println("Drawer:");
            // The drawer fragment's root view is its ListView.
            ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                // isEnabled reflects the drawer's per-section flags, so disabled sections are
                // marked.
                System.out.println("  " + drawer.getAdapter().getItem(i) + (drawer.getAdapter().isEnabled(i) ? "" : " (disabled)"));
            }
            System.out.println("Home (the schedule):");
            ListAdapter rows = schedule.getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                // A null convertView makes the adapter build a fresh row.
                View row = rows.getView(i, null, schedule);
                TextView header = (TextView) row.findViewById(R.id.separator);
                // The separator is printed only on rows where it is visible, once above the rows
                // that follow it.
                if (header.getVisibility() == View.VISIBLE) {
                    System.out.println("  " + header.getText());
                }
                System.out.println("    " + text(row, R.id.name) + " | " + text(row, R.id.venue) + " | " + text(row, R.id.time));
            }
        }

        private static int count(Uri uri) {
            // The one projected column is enough; only the row count is used.
            Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { "name" }, null, null, null);
            int n = cursor.getCount();
            cursor.close();
            return n;
        }

        private static CharSequence text(View row, int id) {
            return ((TextView) row.findViewById(id)).getText();
        }
    }
}
