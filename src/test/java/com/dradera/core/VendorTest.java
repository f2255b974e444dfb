package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

/** Beer vendors, food vendors and the vendor detail. */
@RunWith(RobolectricTestRunner.class)
public class VendorTest {
    private MainActivity activity;

    @Before
    public void load() throws Exception {
        Festival.loaded();
    }

    private ListView section(int position) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((ListFragment) Festival.section(activity, position)).getListView();
        // The adapter may still be null right after setup, so it is checked before its count.
        Festival.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Every row is read as header|name|city|booth, with '-' where a row shows no header,
            // as in Apex Brewery's row.
            rows.add(Festival.text(row, R.id.separator) + "|" + Festival.text(row, R.id.name) + "|" + Festival.text(row, R.id.city) + "|" + Festival.text(row, R.id.booth));
        }
        return rows;
    }

    @Test
    public void beerVendorsWithLetterHeadersSearchAndTag() {
        ListView vendors = section(1);
        // Vendors are grouped by first letter: Apex shares A with Alpha Ales, so only Alpha's row
        // carries the A header.
        assertEquals(Arrays.asList("A|Alpha Ales|Portland, OR|Booth 12", "-|Apex Brewery|Brussels, Belgium|Booth 7",
                "B|Bravo Brewing|Portland, OR|Booth 3"), rows(vendors));
        vendors.getAdapter().getView(1, null, vendors).findViewById(R.id.tagged).performClick();
        assertEquals(Arrays.asList("Apex Brewery"), Festival.rows("todo", new String[] { "name" }, "type=?", new String[] { "0" }, null));

        ((SearchView) Festival.menu(activity).findItem(1).getActionView()).setQuery("brav", false);
        Festival.until(() -> vendors.getAdapter().getCount() == 1);
        vendors.performItemClick(null, 0, vendors.getAdapter().getItemId(0));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VendorDetailActivity.class.getName(), detail.getComponent().getClassName());
        // 'brav' leaves only Bravo Brewing, whose vendor id is 12.
        assertEquals(12L, detail.getLongExtra("vendor_id", 0));
    }

    @Test
    public void foodSectionListsOnlyFoodVendors() {
        // Section 3 holds food vendors, so the beer vendors of section 1 must not appear.
        assertEquals(Arrays.asList("D|Dockside Grill|Portland, OR|Booth 30"), rows(section(3)));
    }

    private static VendorDetailActivity detail(long vendor) {
        // Each detail is opened within event 100, the same parent event id that ScheduleTest uses.
        Intent intent = new Intent().putExtra("vendor_id", vendor).putExtra("event_id", 100L);
        return Robolectric.buildActivity(VendorDetailActivity.class, intent).setup().get();
    }

    private static List<String> names(ViewGroup section) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < section.getChildCount(); i++) {
            names.add(Festival.text(section.getChildAt(i), R.id.name));
        }
        return names;
    }

    @Test
    public void vendorDetailShowsItsInfoAndBeersAndActs() {
        // Vendor 11 is Alpha Ales, the first beer vendor in section 1.
        VendorDetailActivity vendor = detail(11);
        View root = vendor.findViewById(android.R.id.content);
        assertEquals("Alpha Ales|About Alpha Ales.|Booth 12|Near the gate|Portland, OR|Brewery",
                String.join("|", Festival.text(root, R.id.name), Festival.text(root, R.id.description), Festival.text(root, R.id.booth),
                        Festival.text(root, R.id.booth_description), Festival.text(root, R.id.place), Festival.text(root, R.id.classification)));
        assertEquals("alphaales.example.org|beer@alphaales.example.org|5035550123",
                String.join("|", Festival.text(root, R.id.web), Festival.text(root, R.id.email), Festival.text(root, R.id.phone)));
        assertEquals(Arrays.asList("Alpha IPA", "Alpha Stout"), names((ViewGroup) vendor.findViewById(R.id.beer_items)));
        assertEquals(View.GONE, vendor.findViewById(R.id.spirits_items_label).getVisibility());
        assertEquals(View.GONE, vendor.findViewById(R.id.food_items_label).getVisibility());
        // Alpha Ales has beers only, so the spirit and food labels are hidden while the vote
        // button stays visible.
        assertEquals(View.VISIBLE, vendor.findViewById(R.id.vote).getVisibility());

        ((ViewGroup) vendor.findViewById(R.id.beer_items)).getChildAt(1).performClick();
        Intent item = shadowOf(vendor).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), item.getComponent().getClassName());
        // Alpha Stout, the second beer row, is item 1002.
        assertEquals(1002L, item.getLongExtra("item_id", 0));
        assertEquals("Beer", item.getStringExtra("item_type"));

        vendor.findViewById(R.id.tagged).performClick();
        assertEquals(Arrays.asList("Alpha Ales"), Festival.rows("todo", new String[] { "name" }, "type=?", new String[] { "0" }, null));

        android.view.Menu menu = Festival.menu(vendor);
        Festival.choose(vendor, menu, 1);
        // The share text combines the vendor name, the booth number and a handle.
        assertEquals("Visiting Alpha Ales at booth 12 @alphaales", Festival.chosen(vendor).getStringExtra(Intent.EXTRA_TEXT));
        Festival.choose(vendor, menu, 2);
        Intent map = shadowOf(vendor).getNextStartedActivity();
        assertEquals(ImageMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(11L, map.getLongExtra("vendor_id", 0));
    }

    @Test
    public void foodItemsShowTheirRatingAndOpenTheFoodDetail() {
        // The rating is stored under items/1201 before the activity is built, so the Pretzel row,
        // item 1201, shows 3 when it is created.
        Festival.put("items/1201", "rating", 3);
        VendorDetailActivity vendor = detail(15);
        ViewGroup food = (ViewGroup) vendor.findViewById(R.id.food_items);
        assertEquals(Arrays.asList("Fish Tacos", "Pretzel"), names(food));
        assertEquals(3, ((RatingView) food.getChildAt(1).findViewById(R.id.rating)).getRating());
        food.getChildAt(1).performClick();
        Intent item = shadowOf(vendor).getNextStartedActivity();
        assertEquals(FoodDetailActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(1201L, item.getLongExtra("item_id", 0));
        // Food items open FoodDetailActivity rather than ItemDetailActivity, with item_type Food.
        assertEquals("Food", item.getStringExtra("item_type"));
    }

    @Test
    public void distilleryListsItsSpirits() {
        VendorDetailActivity vendor = detail(14);
        assertEquals(Arrays.asList("Copper Gin", "Copper Rye"), names((ViewGroup) vendor.findViewById(R.id.spirit_items)));
        // Vendor 14 is a distillery, so the spirits label shows here, unlike for Alpha Ales.
        assertTrue(vendor.findViewById(R.id.spirits_items_label).getVisibility() == View.VISIBLE);
    }
}
