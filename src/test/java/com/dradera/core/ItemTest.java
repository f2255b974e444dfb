/*
 * Drives the item screens of the loaded sample festival under Robolectric: the items section with
 * search and filters, and the to-do section with its sort and share text. It also covers beer,
 * spirit and food detail pages, notes, contest votes, tap-time alarms and the glass drawing.
 * Results are read back through Festival helpers, as provider rows or as what the test server
 * received. The default time zone is set to UTC before each test and restored after, so tap times
 * and alarm triggers come out the same everywhere.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Items and filters, the to-do list, beer, spirit and food detail, notes, votes and the tap-time alarm. */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {
    /**
     * Read when the test instance is built, before load changes the zone, so restoreZone can put
     * the starting zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity activity;

    @Before
    public void load() throws Exception {
        // Tap times such as 6:30 PM and the alarm's trigger time depend on the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Festival.loaded();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds a fresh MainActivity and keeps it in the activity field for later menu and intent
     * checks. It selects the drawer section and returns once its adapter holds at least one row.
     * Position 2 is Items and 4 is To-do.
     */
    private ListFragment section(int position) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListFragment fragment = (ListFragment) Festival.section(activity, position);
        Festival.until(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        return fragment;
    }

    /**
     * Renders each adapter row with no recycled view and reads its name, giving the order the user
     * sees.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(Festival.text(list.getAdapter().getView(i, null, list), R.id.name));
        }
        return names;
    }

    @Test
    public void itemListSearchesTagsOpensAndFilters() {
        ListView items = section(2).getListView();
        assertEquals(Arrays.asList("Alpha IPA", "Alpha Stout", "Apex Red", "Bravo Pils", "Bravo Wit"), names(items));
        View row = items.getAdapter().getView(0, null, items);
        // Joining the fields checks vendor, style, booth and tap time in one assertion.
        assertEquals("Alpha Ales|American IPA|Booth 12|6:30 PM",
                String.join("|", Festival.text(row, R.id.vendor), Festival.text(row, R.id.style), Festival.text(row, R.id.booth), Festival.text(row, R.id.tapTime)));
        // Tagging from the list row writes a to-do row, read back here with type 1.
        row.findViewById(R.id.tagged).performClick();
        assertEquals(Arrays.asList("Alpha IPA"), Festival.rows("todo", new String[] { "name" }, "type=?", new String[] { "1" }, null));

        // Row 2 is Apex Red, which must open the detail screen with item id 1005 and type Beer.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, items.getAdapter().getItemId(2));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(1005L, detail.getLongExtra("item_id", 0));
        assertEquals("Beer", detail.getStringExtra("item_type"));

        Menu menu = Festival.menu(activity);
        ((SearchView) menu.findItem(1).getActionView()).setQuery("wit", false);
        Festival.until(() -> items.getAdapter().getCount() == 1);
        ((SearchView) menu.findItem(1).getActionView()).setQuery("", false);
        Festival.until(() -> items.getAdapter().getCount() == 5);

        // Menu item 2 opens the filter dialog, which is then found by its fragment tag.
        Festival.choose(activity, menu, 2);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("filter_dialog");
        View filters = dialog.getView();
        assertEquals("American Amber", ((Spinner) filters.findViewById(R.id.style_spinner)).getAdapter().getItem(0));
        ((CheckBox) filters.findViewById(R.id.enable_filters)).setChecked(true);
        View abv = filters.findViewById(R.id.abv);
        ((CheckBox) abv.findViewById(R.id.enable)).setChecked(true);
        // The "more" button makes the ABV filter a greater-than test, and progress 55 shows as
        // 5.5, so the label reads ">5.5".
        abv.findViewById(R.id.more).performClick();
        ((SeekBar) abv.findViewById(R.id.slider)).setProgress(55);
        assertEquals(">5.5", Festival.text(abv, R.id.number));
        // The list changes only after the dialog closes, so the test waits for the count to drop
        // from 5 to 2.
        dialog.dismiss();
        Festival.until(() -> items.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Alpha IPA", "Apex Red"), names(items));
    }

    @Test
    public void todoListSortsByTapTimeAndBoothAndShares() {
        for (String item : new String[] { "1001", "1003", "1005" }) {
            // Tags three items through the provider before the to-do screen is built.
            Festival.put("items/" + item, "tagged", true);
        }
        ListFragment todo = section(4);
        ListView items = todo.getListView();
        // The default order is by name.
        assertEquals(Arrays.asList("Alpha IPA", "Apex Red", "Bravo Pils"), names(items));
        Spinner sort = (Spinner) todo.getView().findViewById(R.id.sort);
        assertEquals(View.VISIBLE, sort.getVisibility());
        // Selection 1 sorts by tap time. Bravo Pils at 3:00 PM comes before Alpha IPA at 6:30 PM,
        // and Apex Red, with no tap time, comes last.
        sort.setSelection(1);
        // The re-sort lands after setSelection returns, so the test waits for the first name to
        // change.
        Festival.until(() -> names(items).get(0).equals("Bravo Pils"));
        assertEquals(Arrays.asList("Bravo Pils", "Alpha IPA", "Apex Red"), names(items));
        // Selection 2 sorts by booth number: 3, 7 and 12 give Bravo Pils, Apex Red and Alpha IPA.
        sort.setSelection(2);
        Festival.until(() -> names(items).get(1).equals("Apex Red"));
        assertEquals(Arrays.asList("Bravo Pils", "Apex Red", "Alpha IPA"), names(items));

        // Menu item 3 shares the list in its current booth order, one line per item as "name
        // (vendor: booth) tap time". An item with no tap time keeps the trailing space.
        Festival.choose(activity, Festival.menu(activity), 3);
        Intent share = Festival.chosen(activity);
        assertEquals("TO-DO List", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Bravo Pils (Bravo Brewing: 3) 3:00 PM\nApex Red (Apex Brewery: 7) \nAlpha IPA (Alpha Ales: 12) 6:30 PM\n",
                Festival.plain(share.getStringExtra(Intent.EXTRA_TEXT)));
    }

    /**
     * Opens ItemDetailActivity for one item of event 100 with the given type string. It is also
     * used for the spirit item.
     */
    private static ItemDetailActivity beer(long item, String type) {
        Intent intent = new Intent().putExtra("item_id", item).putExtra("item_type", type).putExtra("event_id", 100L);
        return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
    }

    /**
     * Waits until the pager adapter has made the fragment at that position, then returns the
     * fragment's view.
     */
    private static View page(ViewPager pager, int position) {
        Festival.until(() -> ((ItemDetailActivity.ItemPageAdapter) pager.getAdapter()).getFragment(position) != null);
        return ((ItemDetailActivity.ItemPageAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    @Test
    public void beerDetailShowsRatesTagsAndShares() throws Exception {
        ItemDetailActivity detail = beer(1001, "Beer");
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
        // The detail pager has two pages here. Beer fields are read from page 0, and the spirit
        // test reads page 1.
        assertEquals(2, pager.getAdapter().getCount());
        View page = page(pager, 0);
        assertEquals("Alpha IPA|American IPA|Booth 12|6.5%|60.0|1.062|8|Alpha Ales|6:30 PM",
                String.join("|", Festival.text(page, R.id.name), Festival.text(page, R.id.style), Festival.text(page, R.id.booth), Festival.text(page, R.id.abv),
                        Festival.text(page, R.id.ibu), Festival.text(page, R.id.og), Festival.text(page, R.id.srm), Festival.text(page, R.id.vendorName), Festival.text(page, R.id.tapTime)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.vote).getVisibility());

        RatingView rating = (RatingView) page.findViewById(R.id.rating);
        // A down and up at 70% of the rating view's width give a rating of 4.
        Festival.touch(rating, MotionEvent.ACTION_DOWN, rating.getWidth() * 0.7f, rating.getHeight() / 2f);
        Festival.touch(rating, MotionEvent.ACTION_UP, rating.getWidth() * 0.7f, rating.getHeight() / 2f);
        assertEquals(4, rating.getRating());
        // The rating is written to the item row at once.
        assertEquals(Arrays.asList("4"), Festival.rows("items/1001", new String[] { "rating" }, null, null, null));
        // The rating reaches the server later, so the test waits for an entry for item 1001 under
        // "ratings" before checking it holds 4.
        Festival.until(() -> {
            try {
                return Festival.server().received().getJSONObject("ratings").optJSONObject("1001") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(Festival.server().received().getJSONObject("ratings").getJSONObject("1001").toString().contains(":4"));
        // A touch that the list takes over (cancelled) keeps the rating.
        Festival.touch(rating, MotionEvent.ACTION_DOWN, rating.getWidth() * 0.3f, rating.getHeight() / 2f);
        // An ACTION_CANCEL after a down at 30% of the width must leave both the view and the
        // stored rating at 4.
        Festival.touch(rating, MotionEvent.ACTION_CANCEL, rating.getWidth() * 0.3f, rating.getHeight() / 2f);
        assertEquals(4, rating.getRating());
        assertEquals(Arrays.asList("4"), Festival.rows("items/1001", new String[] { "rating" }, null, null, null));

        page.findViewById(R.id.tagged).performClick();
        assertEquals(Arrays.asList("Alpha IPA"), Festival.rows("todo", new String[] { "name" }, "type=?", new String[] { "1" }, null));

        // The notes button opens NotesActivity for the same item, and the vendor name opens vendor
        // 11.
        page.findViewById(R.id.notes).performClick();
        Intent notes = shadowOf(detail).getNextStartedActivity();
        assertEquals(NotesActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals(1001L, notes.getLongExtra("item_id", 0));
        page.findViewById(R.id.vendorName).performClick();
        assertEquals(11L, shadowOf(detail).getNextStartedActivity().getLongExtra("vendor_id", 0));

        Menu menu = Festival.menu(detail);
        // Menu item 2 shares a check-in text built from item, vendor and booth. Item 3 opens
        // ImageMapActivity for vendor 11.
        Festival.choose(detail, menu, 2);
        assertEquals("Trying Alpha IPA from Alpha Ales at booth 12 @samplefest #samplefest @alphaales",
                Festival.chosen(detail).getStringExtra(Intent.EXTRA_TEXT));
        Festival.choose(detail, menu, 3);
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(11L, map.getLongExtra("vendor_id", 0));
    }

    @Test
    public void voteForAnItemReachesTheServer() throws Exception {
        // Votes for item 1003 (Bravo Pils) from its beer page.
        View page = page((ViewPager) beer(1003, "Beer").findViewById(R.id.viewPager), 0);
        page.findViewById(R.id.vote).performClick();
        Festival.until(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView contests = dialog.getListView();
        // Only one contest is offered here, although MainScreenTest lists two open ones, the other
        // being for vendors.
        assertEquals(1, contests.getAdapter().getCount());
        // The server records votes by contest id (202), then item id, with the value 1 for this
        // vote.
        contests.performItemClick(null, 0, contests.getAdapter().getItemId(0));
        Festival.until(() -> {
            try {
                return Festival.server().received().getJSONObject("votes").optJSONObject("202") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, Festival.server().received().getJSONObject("votes").getJSONObject("202").getInt("1003"));
    }

    @Test
    public void spiritDetailShowsProofAndAge() {
        // The spirit's fields are on page 1 of the pager.
        View page = page((ViewPager) beer(1101, "Spirit").findViewById(R.id.viewPager), 1);
        assertEquals("Copper Rye|Rye Whiskey|Booth 20|90|4.0|Copper Still Distillery",
                String.join("|", Festival.text(page, R.id.name), Festival.text(page, R.id.style), Festival.text(page, R.id.booth), Festival.text(page, R.id.proof),
                        Festival.text(page, R.id.age), Festival.text(page, R.id.vendorName)));
    }

    @Test
    public void foodDetailShowsItsBoothAndRating() {
        // A rating of 3 is stored before the screen opens, so the page must show it on load.
        Festival.put("items/1201", "rating", 3);
        Intent intent = new Intent().putExtra("item_id", 1201L).putExtra("item_type", "Food").putExtra("event_id", 100L);
        FoodDetailActivity detail = Robolectric.buildActivity(FoodDetailActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
        // FoodDetailActivity opens on page 1, not page 0.
        assertEquals(1, pager.getCurrentItem());
        Festival.until(() -> ((FoodDetailActivity.ItemPageAdapter) pager.getAdapter()).getFragment(1) != null);
        View page = ((FoodDetailActivity.ItemPageAdapter) pager.getAdapter()).getFragment(1).getView();
        // Price and calories are empty for this item, which gives the two trailing empty fields.
        assertEquals("Pretzel|Booth 30||", String.join("|", Festival.text(page, R.id.name), Festival.text(page, R.id.booth),
                Festival.text(page, R.id.price), Festival.text(page, R.id.calories)));
        assertEquals(3, ((RatingView) page.findViewById(R.id.rating)).getRating());
        assertEquals("Dockside Grill", Festival.text(page, R.id.vendorName));
        Menu menu = Festival.menu(detail);
        Festival.choose(detail, menu, 2);
        assertEquals("Eating Pretzel from Dockside Grill at booth 30 @samplefest #samplefest",
                Festival.chosen(detail).getStringExtra(Intent.EXTRA_TEXT));
        // For food, menu item 3 opens the booth map for vendor 15.
        Festival.choose(detail, menu, 3);
        assertEquals(15L, shadowOf(detail).getNextStartedActivity().getLongExtra("vendor_id", 0));
    }

    @Test
    public void noteIsKeptAfterTheScreenStops() {
        Intent intent = new Intent().putExtra("item_id", 1002L);
        ActivityController<NotesActivity> first = Robolectric.buildActivity(NotesActivity.class, intent).setup();
        ((EditText) first.get().findViewById(R.id.notes)).setText("roasty, try again");
        // The first screen is paused, stopped and destroyed, and a second screen for the same item
        // must read the note back.
        first.pause().stop().destroy();
        NotesActivity second = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
        assertEquals("roasty, try again", ((EditText) second.findViewById(R.id.notes)).getText().toString());
    }

    @Test
    public void taggingATimedItemSetsAnAlarmWhoseNotificationOpensTheItem() {
        // Tagging item 1001, tapped at 6:30 PM, schedules an alarm.
        Festival.put("items/1001", "tagged", true);
        Context context = Festival.context();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 5 minutes before the 18:30 tap time, on the event's first day.
        assertEquals(1812651900000L, alarm.getTriggerAtMs());

        // Delivers the alarm's saved intent straight to AlarmReceiver, which posts notification 0.
        // Its content intent carries type Beer and must reopen Alpha IPA.
        new AlarmReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("On tap soon", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Alpha IPA (12) - 6:30 PM", Festival.plain(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Beer", open.getStringExtra("item_type"));
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, open).setup().get();
        assertEquals("Alpha IPA", Festival.text(page((ViewPager) detail.findViewById(R.id.viewPager), 0), R.id.name));

        // Each timed item keeps its own alarm, and untagging one leaves the other's.
        Festival.put("items/1003", "tagged", true);
        // Tagging 1003 adds a second alarm. Untagging 1001 then removes only that item's alarm,
        // leaving one.
        assertEquals(2, alarms.getScheduledAlarms().size());
        Festival.put("items/1001", "tagged", false);
        assertFalse(alarms.getScheduledAlarms().contains(alarm));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void glassFillsWithTheBeerColourOnceTheSrmIsKnown() {
        GlassView view = new GlassView(Festival.context(), null);
        // Laid out at the bitmap's 90 by 120 size so drawing has a size to fill.
        view.layout(0, 0, 90, 120);
        String glass = "pint";
        // setGlass is called with SRM -1 and then 10 on the same view. The drawing must then use
        // the pint mask tinted through a PorterDuffColorFilter.
        view.setGlass(glass, -1, null);
        view.setGlass(glass, 10, null);
        Canvas canvas = new Canvas(Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        assertTrue(shadowOf(canvas).getDescription().contains("british_pint_mask with PorterDuffColorFilter"));
    }
}
