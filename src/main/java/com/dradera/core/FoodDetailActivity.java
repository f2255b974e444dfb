/*
 * Shows a swipeable pager of food item details for one vendor. onCreate asks the content provider
 * for the tapped item's vendor, then for the ids of the event's items filtered by that vendor and
 * the item_type extra, and hands those ids to ItemPageAdapter, which builds a FoodDetailFragment
 * per page from a copy of the intent extras carrying that page's item_id. The pager opens on the
 * tapped item, and the share and pin menu actions reach the visible page's fragment through the
 * adapter's map of live fragments.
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

public class FoodDetailActivity extends Activity {
	
	private ViewPager pager;
	private ItemPageAdapter adapter;
	
	/**
	 * Returns 0 when the provider gives no cursor or no row for the item.
	 */
	private long getVendorID(long item_id) {
		String provider_name = getString(R.string.provider_authority);
		Uri uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));
		String[] fields = {"vendor_id"};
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
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.pager);
				
		// The launching intent must carry extras with item_id; event_id and item_type choose which
		// items fill the pager.
		Bundle bundle = getIntent().getExtras();
		
		ArrayList<Long> items = new ArrayList<Long>();
		
		long event_id = bundle.getLong("event_id");
		long item_id = bundle.getLong("item_id");
		String itemType = bundle.getString("item_type");
		
		assert(item_id != 0);
		
		long vendor_id = getVendorID(item_id);

		assert(vendor_id != 0);
		
		String provider_name = getString(R.string.provider_authority);
		Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/items");
		String projection[] = new String[0];

		String selection = "vendor_id=?,item_type=?";
		String[] args = {Long.toString(vendor_id), itemType};		
		
		Cursor cursor = getContentResolver().query(uri, projection, selection, args, null);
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
		
		// indexOf gives -1 when the tapped item is not in the queried list.
		int index = adapter.getIndex(item_id);
		pager.setCurrentItem(index);
		
        getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	MenuItem item = menu.add(Menu.NONE, 2, Menu.NONE, R.string.action_label_share);
    	item.setIcon(R.drawable.ic_action_share);
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

     	// The pin action appears only when the map_type resource is anything but none; share is
     	// always added.
     	String map_type = getString(R.string.map_type);
     	boolean has_map = (map_type.compareTo("none") != 0);
     	
     	if (has_map) {
    		item = menu.add(Menu.NONE, 3, Menu.NONE, R.string.action_label_pin);
    		item.setIcon(R.drawable.ic_action_pin);
    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
     	}
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	
    	// Ids 2 and 3 match the items added above; id 1 is accepted and ignored, and home behaves
    	// like back.
    	switch (item.getItemId()) {
		case 1:
    		break;
    	case 2: {
    			// getFragment reads the adapter's map, so this relies on the current page having
    			// been instantiated.
    			FoodDetailFragment fragment = (FoodDetailFragment)adapter.getFragment(pager.getCurrentItem());
    	        fragment.share();
    		}
    		break;
    		
    	case 3: {
    			FoodDetailFragment fragment = (FoodDetailFragment)adapter.getFragment(pager.getCurrentItem());
    	        fragment.showOnMap();
    		}
    		break;
    	case android.R.id.home:
            onBackPressed();
            break;
    	default:
    		result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }
    
    /**
     * Pages are positions in the item id list passed in; that list is kept as given, not copied,
     * so it must not change while the pager uses it.
     */
    public static class ItemPageAdapter extends FragmentStatePagerAdapter {
    	
    	/**
    	 * Tracks live page fragments by item id, so menu actions can reach the current page.
    	 * instantiateItem adds entries and destroyItem removes them.
    	 */
    	private Map<Long,Fragment> map = new HashMap<Long,Fragment>();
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
			FoodDetailFragment fragment = new FoodDetailFragment();
			// Copying leaves the shared extras unchanged, so each page's arguments differ only in
			// item_id.
			Bundle bundle = new Bundle(this.bundle);
			Long item = items.get(position);
			bundle.putLong("item_id", item); 
			fragment.setArguments(bundle);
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
			// The entry is removed before the superclass tears the page down, so getFragment
			// returns null for pages no longer alive.
			Long item = items.get(position);
			map.remove(item);
			super.destroyItem(container, position, object);
		}
		
		public int getIndex(long id) {
			return items.indexOf(id);
		}

		public Fragment getFragment(int pos) {
			Long item = items.get(pos);
			return map.get(item);
		}
    }
}
