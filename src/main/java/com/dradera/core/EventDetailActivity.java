/*
 * Shows a swipeable set of event detail pages for every event at the chosen event's venue, opening
 * on the chosen one. onCreate asks the content provider for the event's venue id, then for the
 * event ids at that venue. It hands them to EventPageAdapter, which builds one EventDetailFragment
 * per id and records each live page in a map. The calendar and share menu actions find the current
 * page through that map and call into its fragment.
 */
package com.dradera.core;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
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

public class EventDetailActivity extends Activity
  {
  private ViewPager pager;
  private EventPageAdapter adapter;
  
  /**
   * Queries the provider for this event's venue_id column and returns 0 when the cursor is null or
   * has no row.
   */
  private long getVenueID(long event_id)
    {
    long result = 0;
    String provider_name = getString(R.string.provider_authority);
    Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id)); 
    String[] fields = {"venue_id"};
    ContentResolver resolver = getContentResolver();
    Cursor cursor = resolver.query(uri, fields, null, null, null);
    if (cursor != null)
      {
      if (cursor.moveToNext())
        result = cursor.getLong(1);
      cursor.close();
      }    
    return result;
    }
  
  @Override
  public void onCreate (Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pager);
    
    // Retrieve event id
    Bundle bundle = getIntent().getExtras();
    ArrayList<Long> items = new ArrayList<Long>();
    
    // Get the list of events at the same venue
    long event_id = bundle.getLong("event_id");
    assert event_id != 0;
    // The venue id filters the next query down to events at the same venue.
    long venue_id = getVenueID(event_id);
    assert venue_id != 0;
    
    String provider_name = getString(R.string.provider_authority);
    // Lists events under this event's URI, restricted to the venue. The first column of each row
    // is read as an event id, in cursor order.
    Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/events");
    String selection = "venue_id=?";
    String[] args = {Long.toString(venue_id)};
    String[] fields = {};
    
    ContentResolver resolver = getContentResolver();
    Cursor cursor = resolver.query(uri, fields, selection, args, null);
    if (cursor != null)
      {
      while (cursor.moveToNext())
        {
        long id = cursor.getLong(0);
        items.add(id);
        }
      cursor.close();
      }
    
    // Set up the adapter
    adapter = new EventPageAdapter(getFragmentManager(), bundle, items);
  
    // Bind it to the view pager
    pager = (ViewPager)findViewById(R.id.viewPager);
    // The adapter was given the launching extras, so every page inherits them with its own
    // event_id.
    pager.setAdapter(adapter);
    
    // Bind the page indicator view to the view pager. 
    PageIndicator pageIndicator = (PageIndicator)findViewById(R.id.pageIndicator);
    pageIndicator.setViewPager(pager);
    
    // Switch to the item that was selected
    int index = adapter.getIndex(event_id);
    pager.setCurrentItem(index);
    
    // Display home icon in action bar
    getActionBar().setDisplayHomeAsUpEnabled(true);
    }
  
  /**
   * Adds the calendar action (id 1) and the share action (id 2), both always shown in the action
   * bar. These ids are the cases matched in onOptionsItemSelected.
   */
  @Override
  public boolean onCreateOptionsMenu (Menu menu) 
    {
    MenuItem item;
    item = menu.add(0, 1, 0, R.string.action_label_add_to_calendar);
    item.setIcon(R.drawable.ic_action_calendar);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    item = menu.add(0, 2, 0, R.string.action_label_share);
    item.setIcon(R.drawable.ic_action_share);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
    }

  /**
   * Ids 1 and 2 forward to the fragment of the page currently shown. Home is consumed with no
   * action, and unknown ids go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    boolean result = true;
    int id = item.getItemId();
    switch (id)
      {
      case android.R.id.home:
        break;
      case 1:
        {
        // The map holds every page the pager shows, whether getItem made it or it was restored.
        EventDetailFragment fragment = (EventDetailFragment)adapter.getFragment(pager.getCurrentItem());
        fragment.addToCalendar();
        }
        break;
      case 2:
        {
        EventDetailFragment fragment = (EventDetailFragment)adapter.getFragment(pager.getCurrentItem());
        fragment.share();
        }
        break;
      case 3:
        {
        EventDetailFragment fragment = (EventDetailFragment)adapter.getFragment(pager.getCurrentItem());
        fragment.showOnMap();
        }
        break;
      default:
        result = super.onOptionsItemSelected(item);
        }
    return result;
    }
  
  /**
   * The map links event ids to live fragments so menu actions reach the visible page. Entries are
   * added in instantiateItem, which also hands out restored pages, and dropped in destroyItem.
   * Duplicate ids would share one entry.
   */
  public static class EventPageAdapter extends FragmentStatePagerAdapter 
    {
    /**
     * Extras from the launching intent, copied into each page's arguments.
     */
    private Bundle bundle;
    /**
     * Event ids in pager order, so position n shows events.get(n).
     */
    List<Long> events;
    private Map<Long, Fragment> map = new HashMap<Long, Fragment>();
    
    public EventPageAdapter(FragmentManager fm, Bundle bundle, List<Long> events)
      {
      super(fm);
      this.bundle = bundle;
      this.events = events;
      }
    
    @Override
    public int getCount() { return events.size(); }
        
    @Override
    public Fragment getItem(int position)
      {
      EventDetailFragment fragment = new EventDetailFragment();
      Bundle bundle = new Bundle(this.bundle);
      Long event = events.get(position);
      bundle.putLong("event_id", event);
      fragment.setArguments(bundle);
      
      return fragment;
      }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position)
      {
      Fragment fragment = (Fragment)super.instantiateItem(container, position);
      // Add to the map
      map.put(events.get(position), fragment);
      return fragment;
      }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
      {
      Long event = events.get(position);
      map.remove(event);
      super.destroyItem(container, position, object);
      }
    
      /**
       * indexOf boxes the long to a Long for equals and returns the first position of the id, or
       * -1 when it is absent.
       */
      public int getIndex(long id)
        {
        return events.indexOf(id);
        }

      /**
       * map.get returns null when the page at pos has no entry, and a pos outside the list throws.
       */
      public Fragment getFragment(int pos)
        {
        Long event = events.get(pos);
        return map.get(event);
        }

    }
  }
