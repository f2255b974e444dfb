package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home (schedule and venues), the event detail pager and the venue detail. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private MainActivity activity;

    @Before
    public void load() throws Exception {
        Festival.loaded();
    }

    private ListFragment page(Class<?> type) {
        // The home fragment holds the schedule and venue pages as child fragments, so only pages
        // that have been added can be found; finding no match fails the test.
        Fragment home = activity.getFragmentManager().findFragmentById(R.id.container);
        for (Fragment page : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return (ListFragment) page;
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** Each row as header|name|venue|time, or text1|text2. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Event rows have a name view; venue rows and the venue detail's event rows fall back
            // to the two standard text views.
            rows.add(row.findViewById(R.id.name) != null
                    ? Festival.text(row, R.id.separator) + "|" + Festival.text(row, R.id.name) + "|" + Festival.text(row, R.id.venue) + "|" + Festival.text(row, R.id.time)
                    : Festival.text(row, android.R.id.text1) + "|" + Festival.text(row, android.R.id.text2));
        }
        return rows;
    }

    /** The one search item, which only the page on screen adds beside the main menu. */
    private static SearchView search(Menu menu) {
        // Five items means the main menu plus one search item; a second page adding its own search
        // item as well would break this count.
        assertEquals(5, menu.size());
        return (SearchView) menu.findItem(1).getActionView();
    }

    @Test
    public void homeShowsTheScheduleByDayThenTheVenues() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView schedule = page(EventListFragment.class).getListView();
        Festival.until(() -> schedule.getAdapter().getCount() == 4);
        // Day headers appear only on the first row of each day, so Cask Night, the second Friday
        // row, shows '-'. Ranges use an en dash while open-ended times use a plain hyphen, and
        // both are compared exactly.
        assertEquals(Arrays.asList(
                "All week|Festival Tent|Harbor Hall|All week",
                "Thursday, June 10, 2027|Opening Toast|Harbor Hall|6 – 8 PM",
                "Friday, June 11, 2027|Brewers Brunch|Cellar Bar|10 AM - close",
                "-|Cask Night|Cellar Bar|7 – 11 PM"), rows(schedule));

        SearchView search = search(Festival.menu(activity));
        assertEquals("Search events", search.getQueryHint());
        search.setQuery("cask", false);
        Festival.until(() -> schedule.getAdapter().getCount() == 1);
        // With Brunch filtered out, Cask Night is now first of its day and so carries the Friday
        // header itself.
        assertEquals("Friday, June 11, 2027|Cask Night|Cellar Bar|7 – 11 PM", rows(schedule).get(0));

        View row = schedule.getAdapter().getView(0, null, schedule);
        row.findViewById(R.id.tagged).performClick();
        assertEquals(Arrays.asList("Cask Night"), Festival.rows("todo", new String[] { "name" }, "type=?", new String[] { "2" }, null));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        Festival.until(() -> true);
        ListView venues = page(VenueListFragment.class).getListView();
        Festival.until(() -> venues.getAdapter().getCount() == 3);
        // Address and address2 are joined with a space ('22 Main St Lower level'), and the other
        // parts with commas.
        assertEquals("Cellar Bar|22 Main St Lower level, Portland, OR 97204, USA", rows(venues).get(1));
        search = search(Festival.menu(activity));
        assertEquals("Search venues", search.getQueryHint());
        search.setQuery("cellar", false);
        Festival.until(() -> venues.getAdapter().getCount() == 1);
        venues.performItemClick(venues.getChildAt(0), 0, venues.getAdapter().getItemId(0));
        // Cellar Bar is venue 2, the id the venue detail is started with.
        assertEquals(2L, shadowOf(activity).getNextStartedActivity().getLongExtra("venue_id", 0));
    }

    @Test
    public void eventDetailPagesThroughTheVenuesEvents() {
        Intent intent = new Intent().putExtra("event_id", 103L).putExtra("parent_event_id", 100L);
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
        // Event 103 is Cask Night, the second of Cellar Bar's two events, so the pager opens on
        // page 1 of 2.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        View page = ((EventDetailActivity.EventPageAdapter) pager.getAdapter()).getFragment(1).getView();
        assertEquals("Cask Night", Festival.text(page, R.id.eventName));
        assertEquals("Friday, June 11, 2027 : 7 – 11 PM", Festival.text(page, R.id.eventTime));
        assertEquals("Cellar Bar", Festival.text(page, R.id.eventVenue));
        assertEquals("All about Cask Night.", Festival.text(page, R.id.eventDescription));

        page.findViewById(R.id.tagged).performClick();
        assertTrue(page.findViewById(R.id.tagged).isSelected());
        assertEquals(Arrays.asList("Cask Night"), Festival.rows("todo", new String[] { "name" }, "type=?", new String[] { "2" }, null));

        Menu menu = Festival.menu(detail);
        Festival.choose(detail, menu, 2);
        Intent share = Festival.chosen(detail);
        // Only the start of the subject is fixed, so the text after the date may vary.
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Cask Night - Cellar Bar @ Jun 11, 2027"));
        assertEquals("All about Cask Night.", share.getStringExtra(Intent.EXTRA_TEXT));

        Festival.choose(detail, menu, 1);
        Intent calendar = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Cask Night", calendar.getStringExtra(Events.TITLE));
        assertEquals("Cellar Bar, 22 Main St Lower level, Portland, OR 97204, USA", calendar.getStringExtra(Events.EVENT_LOCATION));
        // Begin is the 10 June midnight value plus 43 hours, 11 June 19:00 UTC, and end adds 4
        // more hours, 23:00 UTC: the same four hours shown as 7 – 11 PM.
        assertEquals(1812740400000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1812754800000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        page.findViewById(R.id.eventVenue).performClick();
        Intent venue = shadowOf(detail).getNextStartedActivity();
        assertEquals(VenueDetailActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals(2L, venue.getLongExtra("venue_id", 0));
    }

    @Test
    public void venueDetailShowsItsContactsEventsAndMap() {
        VenueDetailActivity venue = Robolectric.buildActivity(VenueDetailActivity.class, new Intent().putExtra("venue_id", 1L)).setup().get();
        View root = venue.findViewById(android.R.id.content);
        assertEquals("Harbor Hall", Festival.text(root, R.id.venueName));
        assertEquals("1 Dock St, Portland, OR 97201, USA", Festival.text(root, R.id.venueAddress));
        // Web, phone and email each sit on their own line, in that order.
        assertEquals("harborhall.example.org\n5035550100\nhall@example.org", Festival.text(root, R.id.venueContacts));
        ListView events = (ListView) venue.findViewById(R.id.venueEvents);
        assertEquals(Arrays.asList("Festival Tent|Thursday, June 10, 2027 : All week", "Sample Beer Week|Thursday, June 10, 2027 : 12 PM - close",
                "Opening Toast|Thursday, June 10, 2027 : 6 – 8 PM"), rows(events));

        // Row 2 is Opening Toast, event 102; a null view is enough here because the click is given
        // by position and id.
        events.performItemClick(null, 2, events.getAdapter().getItemId(2));
        Intent event = shadowOf(venue).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(102L, event.getLongExtra("event_id", 0));

        venue.showOnMap(null);
        Intent map = Festival.chosen(venue);
        // The address and then the venue name in parentheses are URL-encoded into the q parameter
        // of a geo:0,0 URI, with spaces as %20 and commas as %2C.
        assertEquals("geo:0,0?q=1%20Dock%20St%2C%20Portland%2C%20OR%2097201%2C%20USA(Harbor%20Hall)", map.getData().toString());
    }
}
