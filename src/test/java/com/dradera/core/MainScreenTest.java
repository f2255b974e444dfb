/*
 * Opens MainActivity over the loaded festival and checks the drawer and the main menu. Each of the
 * eight drawer positions puts a given fragment in the container, with the event id, an item type
 * and an action bar title. The contests entry follows whether the event has contests. The tests
 * also cover the start-up ping, the contests list, About, and the web site, contact and export
 * menu items. The contests test republishes the data without contests and restores version 1 in a
 * finally block, so later tests see the normal data.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer and its sections, the start-up ping, contests, About and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        Festival.loaded();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The navigation drawer fragment's view is itself the ListView of sections.
     */
    private ListView drawer() {
        return (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private Fragment select(int position) {
        return Festival.section(activity, position);
    }

    @Test
    public void drawerPutsEachSectionInTheContainerWithItsTitle() {
        List<String> titles = new ArrayList<String>();
        List<Class<?>> sections = new ArrayList<Class<?>>();
        // Every position is selected in turn on the same activity.
        for (int i = 0; i < drawer().getCount(); i++) {
            Fragment fragment = select(i);
            sections.add(fragment.getClass());
            assertEquals(Festival.EVENT, fragment.getArguments().getLong("event_id"));
            // Position 3 uses VendorListFragment, as position 1 does, but with itemType "Food";
            // all other positions get "Beer".
            assertEquals(i == 3 ? "Food" : "Beer", fragment.getArguments().getString("itemType"));
            // The menu is built before the title is read from the action bar.
            Festival.menu(activity);
            titles.add(activity.getActionBar().getTitle().toString());
        }
        assertEquals(Arrays.asList("Home", "Vendors", "Items", "Food", "To-do", "Map", "Contests", "About"), titles);
        assertEquals(Arrays.asList(HomeFragment.class, VendorListFragment.class, ItemListFragment.class,
                VendorListFragment.class, ItemTodoListFragment.class, ImageMapFragment.class,
                ContestsFragment.class, AboutFragment.class), sections);
    }

    @Test
    public void contestsAreDisabledWhileTheEventHasNoActiveContest() throws Exception {
        Festival.menu(activity);
        assertTrue(drawer().getAdapter().isEnabled(6));
        try {
            // Version 2 of the published data drops the event's contests. A refresh pulls it in,
            // and the wait ends when event 100 has no contests rows.
            Festival.publish(2, data -> data.optJSONObject("event").remove("contests"));
            Festival.choose(activity, Festival.menu(activity), R.id.refresh);
            Festival.until(() -> Festival.rows("events/100/contests", new String[] { "title" }, null, null, null).isEmpty());
            Festival.menu(activity);
            // Both the adapter and the rendered row report position 6 disabled, and selecting it
            // leaves HomeFragment in the container.
            assertFalse(drawer().getAdapter().isEnabled(6));
            assertFalse(drawer().getAdapter().getView(6, null, drawer()).isEnabled());
            assertTrue(select(6) instanceof HomeFragment);
        } finally {
            // Restores version 1 even when an assertion above fails.
            Festival.publish(1, null);
        }
    }

    @Test
    public void startUpPingReachesTheServer() throws Exception {
        Festival.until(() -> {
            try {
                JSONArray pings = Festival.server().received().getJSONArray("pings");
                // Searches the JSON text of the pings for a quote followed by "100 ", which
                // matches a ping string that starts with event 100.
                return pings.toString().contains("\"100 ");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void contestsListsOnlyTheOpenOnes() {
        // Column 1 of each contest row is the title and column 2 what the contest covers. Exactly
        // these two rows are expected.
        ListFragment contests = (ListFragment) select(6);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < contests.getListAdapter().getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) contests.getListAdapter().getItem(i);
            titles.add(row.getString(1) + "/" + row.getString(2));
        }
        assertEquals(Arrays.asList("Best Beer/EventVendorItem", "Best Brewery/Vendor"), titles);
    }

    @Test
    public void aboutShowsTheEventPageAndTheLogoOpensTheAppSite() {
        Fragment about = select(7);
        WebView page = (WebView) about.getView().findViewById(R.id.webView);
        // The About web view loads the event page. The logo opens the app site from
        // R.string.draderaWebSite as an ACTION_VIEW intent.
        assertEquals("http://127.0.0.1:18531/festivals/sample/index.html", shadowOf(page).getLastLoadedUrl());
        about.getView().findViewById(R.id.dradera).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.draderaWebSite)), site.getData());
    }

    @Test
    public void menuOpensTheWebSiteAndTheContactMail() {
        Menu menu = Festival.menu(activity);
        Festival.choose(activity, menu, R.id.webSite);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18531/festivals/sample/index.html", site.getDataString());
        Festival.choose(activity, menu, R.id.contact);
        Intent mail = Festival.chosen(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail's data keeps the address in its scheme-specific part, and its subject is the
        // event name.
        assertEquals("guide@example.org", mail.getData().getSchemeSpecificPart());
        assertEquals("Sample Beer Week", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void exportListsRatedItemsAfterTheProviderRestarts() {
        Festival.put("items/1003", "rating", 4);
        Festival.put("items/1005", "note", "malty");
        // The provider is rebuilt after a rating and a note are written, so the export must read
        // them from storage.
        Robolectric.buildContentProvider(DataProvider.class).create(activity.getString(R.string.provider_authority));
        Menu menu = Festival.menu(activity);
        Festival.choose(activity, menu, R.id.export);
        Intent share = Festival.chosen(activity);
        // Each exported item is a "vendor, name" line, then a Notes or Rating line, then a blank
        // line.
        assertEquals("Apex Brewery, Apex Red\nNotes: malty\n\nBravo Brewing, Bravo Pils\nRating: 4\n\n",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Sample Beer Week Notes & Ratings", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
