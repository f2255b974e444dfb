/*
 * Robolectric tests of the content provider against the sample festival. Before each test,
 * Festival.loaded asks for an update and waits until events exist and background work has
 * finished. Queries go through Festival.rows, which returns column 1 of each row. Item and vendor
 * selections are comma-separated terms such as "item_type=?,abv>?", with args taken in order. The
 * sort argument takes names like "booth" or "releaseTime" and also free words, as the expected
 * lists show.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Loading and updating the festival data, and the provider's queries. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Single-column projection for the queries below.
     */
    private static final String[] NAME = { "name" };

    @Before
    public void load() throws Exception {
        // Runs before every test, so each test starts with the data fetched and settled.
        Festival.loaded();
    }

    private static List<String> items(String selection, String[] args, String sort) {
        // Items of event 100, the sample's top-level event.
        return Festival.rows("events/100/items", NAME, selection, args, sort);
    }

    private static List<String> vendors(String selection, String[] args, String sort) {
        return Festival.rows("events/100/vendors", NAME, selection, args, sort);
    }

    @Test
    public void sampleFestivalLoadsWithTheUpdatingToast() {
        // The latest toast is the one shown while the data was fetched.
        assertEquals("Updating festival data…", ShadowToast.getTextOfLatestToast());
        // One top-level event; its four child events come back in provider order.
        assertEquals(Arrays.asList("Sample Beer Week"), Festival.rows("events", NAME, null, null, null));
        assertEquals(Arrays.asList("Festival Tent", "Opening Toast", "Brewers Brunch", "Cask Night"),
                Festival.rows("events/100/events", NAME, null, null, null));
    }

    @Test
    public void refreshFetchesTheDataOnlyWhenItsVersionChanged() throws Exception {
        try {
            // The served data keeps version 1 but renames the first vendor. The delete on "update"
            // then finds the same version and fetches nothing.
            Festival.publish(1, data -> data.optJSONArray("vendors").optJSONObject(0).put("name", "Alpha Lagers"));
            int toasts = ShadowToast.shownToastCount();
            Festival.context().getContentResolver().delete(Festival.uri("update"), null, null);
            Festival.settled();
            // An unchanged toast count and the old name both show that no fetch happened.
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals("Alpha Ales", vendors(null, null, null).get(0));

            // Version 2 with the same change makes the provider fetch, and until polls for up to
            // 15 s for the new name.
            Festival.publish(2, data -> data.optJSONArray("vendors").optJSONObject(0).put("name", "Alpha Lagers"));
            Festival.context().getContentResolver().delete(Festival.uri("update"), null, null);
            Festival.until(() -> vendors(null, null, null).get(0).equals("Alpha Lagers"));
        } finally {
            // Serves version 1 unchanged again, whatever the assertions did.
            Festival.publish(1, null);
        }
    }

    @Test
    public void newProviderReadsTheLocalCopyWhileTheServerIsDown() throws Exception {
        // Nulling the field makes Festival.server() start a fresh server for later tests.
        Festival.server.stop();
        Festival.server = null;
        // A second provider under the same authority has to answer from its local copy: 5 vendors
        // before and after its background work ends.
        Robolectric.buildContentProvider(DataProvider.class).create(Festival.context().getString(R.string.provider_authority));
        assertEquals(5, vendors(null, null, null).size());
        Festival.settled();
        assertEquals(5, vendors(null, null, null).size());
    }

    @Test
    public void itemFiltersNarrowTheBeers() {
        String[] beer = { "Beer" };
        // Only beers above 5.5 ABV.
        assertEquals(Arrays.asList("Alpha IPA", "Apex Red"), items("item_type=?,abv>?", new String[] { "Beer", "5.5" }, null));
        assertEquals(Arrays.asList("Bravo Pils", "Bravo Wit"), items("item_type=?,ibus<?", new String[] { "Beer", "30" }, null));
        // Alpha Stout has no SRM of its own and takes its style's 40.
        assertEquals(Arrays.asList("Alpha Stout", "Apex Red"), items("item_type=?,srm>?", new String[] { "Beer", "10" }, null));
        // A style matches by its name.
        assertEquals(Arrays.asList("Bravo Pils"), items("item_type=?,style=?", new String[] { "Beer", "German Pilsner" }, null));
        assertEquals(Arrays.asList("Alpha IPA", "Apex Red"), items("item_type=?,region=?", new String[] { "Beer", "American" }, null));
        assertEquals(Arrays.asList("Alpha IPA", "Apex Red"), items("item_type=?,real_ale=?", new String[] { "Beer", "1" }, null));
        // Items with release_time 1, in provider order.
        assertEquals(Arrays.asList("Bravo Pils", "Alpha IPA"), items("release_time=?", new String[] { "1" }, null));
        // "STOUT" in capitals still finds Alpha Stout, so this filter ignores case.
        assertEquals(Arrays.asList("Alpha Stout"), items("filter=?,item_type=?", new String[] { "STOUT", "Beer" }, null));
        // Five beers in the sample altogether.
        assertEquals(5, items("item_type=?", beer, null).size());
    }

    @Test
    public void ratingFilterKeepsItemsRatedAtLeastSo() {
        // user_rating=3 keeps ratings of at least 3: item 1004 at 4 stays and item 1003 at 2
        // drops. Items with no rating drop too.
        Festival.put("items/1004", "rating", 4);
        Festival.put("items/1003", "rating", 2);
        assertEquals(Arrays.asList("Bravo Wit"), items("user_rating=?", new String[] { "3" }, null));
    }

    @Test
    public void itemSortsByBoothNumberAndByTapTime() {
        String[] beer = { "Beer" };
        // Booths compare by number: 3 before 7 before 12.
        assertEquals(Arrays.asList("Bravo Pils", "Bravo Wit", "Apex Red", "Alpha IPA", "Alpha Stout"),
                items("item_type=?", beer, "booth"));
        // Ordered by tap time.
        assertEquals(Arrays.asList("Bravo Pils", "Alpha IPA", "Alpha Stout", "Apex Red", "Bravo Wit"),
                items("item_type=?", beer, "releaseTime"));
        // The two items that real_ale=1 keeps come first, then the rest.
        assertEquals(Arrays.asList("Alpha IPA", "Apex Red", "Alpha Stout", "Bravo Pils", "Bravo Wit"),
                items("item_type=?", beer, "tag=cask"));
    }

    @Test
    public void vendorsByTypeAndSortedByBoothStateAndCountry() {
        // Vendors are kept by the type of item they offer.
        assertEquals(Arrays.asList("Dockside Grill"), vendors("item_type=?", new String[] { "Food" }, null));
        assertEquals(Arrays.asList("Copper Still Distillery"), vendors("item_type=?", new String[] { "Spirit" }, null));
        assertEquals(Arrays.asList("Bravo Brewing", "Apex Brewery", "Alpha Ales", "Copper Still Distillery", "Dockside Grill"),
                vendors(null, null, "booth"));
        // Sorting by state puts Apex Brewery last of five; sorting by country puts it first.
        assertEquals("Apex Brewery", vendors(null, null, "state").get(4));
        assertEquals("Apex Brewery", vendors(null, null, "country").get(0));
        // "belg" is no column: as a sort value it narrows the list to the one matching vendor.
        assertEquals(Arrays.asList("Apex Brewery"), vendors(null, null, "belg"));
    }

    @Test
    public void todoListsHoldTaggedVendorsItemsAndEvents() {
        Festival.put("vendors/11", "tagged", true);
        Festival.put("items/1001", "tagged", true);
        Festival.put("events/102", "tagged", true);
        // Tagged and then untagged, so item 1003 must be missing from the to-do rows.
        Festival.put("items/1003", "tagged", true);
        Festival.put("items/1003", "tagged", false);
        assertEquals(Arrays.asList("Alpha Ales"), Festival.rows("todo", NAME, "type=?", new String[] { "0" }, null));
        assertEquals(Arrays.asList("Alpha IPA"), Festival.rows("todo", NAME, "type=?", new String[] { "1" }, null));
        assertEquals(Arrays.asList("Opening Toast"), Festival.rows("todo", NAME, "type=?", new String[] { "2" }, null));
        // A tag set through vendors/11 also shows on the vendors query with tagged=1.
        assertEquals(Arrays.asList("Alpha Ales"), vendors("tagged=?", new String[] { "1" }, null));
    }

    @Test
    public void stylesContestsAndVenueEvents() {
        // styles/beer lists every style, the spirit ones included, in provider order.
        assertEquals(Arrays.asList("American IPA", "Irish Stout", "German Pilsner", "Witbier", "American Amber", "Rye Whiskey", "Gin"),
                Festival.rows("styles/beer", NAME, null, null, null));
        // Contests are narrowed by type and read by their title column.
        assertEquals(Arrays.asList("Best Brewery"), Festival.rows("events/100/contests", new String[] { "title" }, "type=?", new String[] { "Vendor" }, null));
        // Child events held at venue 2.
        assertEquals(Arrays.asList("Brewers Brunch", "Cask Night"), Festival.rows("events", NAME, "venue_id=?", new String[] { "2" }, null));
        assertEquals(Arrays.asList("Beer Depot", "Cellar Bar", "Harbor Hall"), Festival.rows("events/100/venues", NAME, null, null, null));
        // A free-text sort value still returns Harbor Hall.
        assertTrue(Festival.rows("events/100/venues", NAME, null, null, "dock st").contains("Harbor Hall"));
    }
}
