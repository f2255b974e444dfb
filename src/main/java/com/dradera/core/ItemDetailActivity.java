/*
 * Shows a swipeable set of item detail pages for one vendor at one event. onCreate reads the event
 * and item ids from the launch extras and looks up the opened item's vendor. It then queries that
 * vendor's items for the event and hands the id list to ItemPageAdapter, which builds a beer or
 * spirit detail fragment for each page. The adapter keeps a map from item id to live fragment, so
 * the share and pin menu actions can reach the fragment of the page in view.
 */
package com.dradera.core;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemDetailActivity extends Activity {
  /**
   * Each page is one entry of items by position; its fragment class comes from the shared
   * "item_type" extra.
   */
  public static class ItemPageAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only fragments the pager currently has instantiated: entries are added in
     * instantiateItem and dropped in destroyItem, so a lookup for a page that is not live returns
     * null.
     */
    private Map<Long, Fragment> map = new HashMap<Long, Fragment>();
    private Bundle bundle;
    List<Long> items;

    public ItemPageAdapter(FragmentManager fm, Bundle bundle, List<Long> items) {
      super(fm);
      this.bundle = bundle;
      this.items = items;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Fragment getItem(int position) {
      String item_type = bundle.getString("item_type");
      // Any item_type other than "Beer" or "Spirit" leaves this null, and the page gets no
      // fragment.
      ItemDetailFragment fragment = null;

      if (item_type.equals("Beer")) {
        fragment = new BeerDetailFragment();
      } else if (item_type.equals("Spirit")) {
        fragment = new SpiritDetailFragment();
      }
      if (fragment != null) {
        // Copying the shared extras gives each page its own "item_id" without overwriting the
        // bundle that the other pages also copy from.
        Bundle bundle = new Bundle(this.bundle);
        Long item = items.get(position);
        long item_id = item;
        bundle.putLong("item_id", item_id);
        fragment.setArguments(bundle);
      }

      return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Pages restored by the pager do not pass through getItem, so every page is mapped here.
      Fragment fragment = (Fragment)super.instantiateItem(container, position);
      map.put(items.get(position), fragment);
      return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      Long item = items.get(position);
      map.remove(item);
      super.destroyItem(container, position, object);
    }

    /**
     * Returns the position of the item with this id, or -1 when the list lacks it; the long is
     * boxed, so indexOf compares Long values.
     */
    public int getIndex(long id) {
      return items.indexOf(id);
    }

    /**
     * Returns null when the page at pos is not currently instantiated.
     */
    public Fragment getFragment(int pos) {
      Long item = items.get(pos);
      return map.get(item);
    }
  }

  private ViewPager pager;
  private ItemPageAdapter adapter;

  /**
   * Reads one item's vendor id from the provider's items/<id> URI; the result stays 0 when the
   * query yields no cursor or no row.
   */
  private long getVendorID(long item_id) {
    String provider_name = getString(R.string.provider_authority);
    Uri uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));
    String[] fields = { "vendor_id" };
    Cursor cursor = getContentResolver().query(uri, fields, null, null, null);

    long vendor_id = 0;
    if (cursor != null) {
      if (cursor.moveToNext()) {
        vendor_id = cursor.getLong(1);
      }
      cursor.close();
    }
    return vendor_id;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pager);

    Bundle bundle = getIntent().getExtras();

    // Page order follows the row order of the event-items query below.
    ArrayList<Long> items = new ArrayList<Long>();

    long event_id = bundle.getLong("event_id");
    assert(event_id != 0);
    long item_id = bundle.getLong("item_id");
    assert(item_id != 0);

    long vendor_id = getVendorID(item_id);
    assert(vendor_id != 0);

    String provider_name = getString(R.string.provider_authority);
    // Lists the event's items filtered to the opened item's vendor, so paging stays within that
    // vendor's items at this event.
    Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/items");

    String selection = "vendor_id=?";
    String[] selectionArgs = { Long.toString(vendor_id) };
    String[] fields = { };
    Cursor cursor = getContentResolver().query(uri, fields, selection, selectionArgs, null);

    if (cursor != null) {
      while (cursor.moveToNext()) {
        long id = cursor.getLong(0);
        items.add(id);
      }
      cursor.close();
    }

    adapter = new ItemPageAdapter(getFragmentManager(), bundle, items);
    pager = (ViewPager)findViewById(R.id.viewPager);
    pager.setAdapter(adapter);
    PageIndicator pageIndicator = (PageIndicator)findViewById(R.id.pageIndicator);
    pageIndicator.setViewPager(pager);
    // Starts the pager on the item that was opened rather than on the first page.
    int index = adapter.getIndex(item_id);
    pager.setCurrentItem(index);

    getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Menu id 2 is share and 3 is pin; onOptionsItemSelected dispatches on these same numbers.
    menu.add(0, 2, 0, R.string.action_label_share)
    .setIcon(R.drawable.ic_action_share)
    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // The pin action is added only when the map_type resource holds anything other than "none".
    boolean showMap = getString(R.string.map_type).compareTo("none") != 0;
    if (showMap) {
      menu.add(0, 3, 0, R.string.action_label_pin)
      .setIcon(R.drawable.ic_action_pin)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      case 2: {
        // share
        ItemDetailFragment fragment = (ItemDetailFragment)adapter.getFragment(pager.getCurrentItem());
        fragment.share();
        return true;
      }
      case Menu.FIRST:
        return true;
      case 3: {
        // Show item on map
        ItemDetailFragment fragment = (ItemDetailFragment)adapter.getFragment(pager.getCurrentItem());
        fragment.showOnMap();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

}
