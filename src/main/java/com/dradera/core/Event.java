/*
 * Holds one event parsed from a JSON object, with its vendors, contests and a tree of nested
 * sub-events. parseJSON fills the fields and recurses into each sub-event. The lookup methods walk
 * that tree depth-first from this node: getEventById and getEventByKey return the first match, and
 * getVenueEvents gathers every match. getStart and getEnd fall back to the earliest child start
 * and latest child end when this event has none. compareTo orders events for sorting and puts
 * week-long ones first.
 */
package com.dradera.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Comparable<Event>
  {
  /**
   * Pattern for timestamps with a numeric offset. parseJSON rewrites a trailing Z to +0000 before
   * parsing, because the Z pattern letter reads offsets such as +0000 and not a literal Z.
   */
  private static final DateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
  private long id = 0;
  private String name;
  private EventMap map;
  private Location venue;
  private String description;
  private ArrayList<Vendor> vendors = new ArrayList<Vendor>();
  private ArrayList<Item> items = new ArrayList<Item>();
  private ArrayList<Contest> contests = new ArrayList<Contest>();
  /**
   * Maps item keys to items and is kept in step with the items list by getItemByKey.
   */
  private HashMap<String, Item> item_map = new HashMap<String, Item>();
  /**
   * Set by parseJSON to the decimal form of id, so an event with id 42 has key "42". It is null
   * until parseJSON runs.
   */
  private String key = null;
  private long data_version = 0, map_version = 0;
  private Date start, end;
  private boolean all_day, all_week;
  /**
   * Stays null when the JSON has no events array or an empty one, so callers of getEvents must
   * check for null.
   */
  private ArrayList<Event> events;	// sub-events
  private Event parent;
  private String map_url = null, map_data = null;
  private String landing_url = null, twitter = null, hash_tag = null, home_page = null;
  
  public void setId(long n) { id = n; }
  public final long getId() { return id; }
  public final String getName() { return name; }
  public final EventMap getMap() { return map; }
  public final String getDescription() { return description; }
  public final String getLandingURL() { return landing_url; }
  public final String getTwitter() { return twitter; }
  public final String getHashTag() { return hash_tag; }
  public final String getHomePage() { return home_page; }
  
  public final String getMapURL() { return map_url; }
  public final String getMapData() { return map_data; }

  public final long getDataVersion() { return data_version; }
  public final long getMapVersion() { return map_version; }
  public final Location getVenue() { return venue; }
  
  public final List<Vendor> getVendors() { return vendors; }
  public final List<Item> getItems() { return items; }
  public final List<Event> getEvents() { return events; }
  
  public final List<Contest> getContests() { return contests; }
  
  public final boolean isAllDay() { return all_day; }
  public final boolean isAllWeek() { return all_week; }
  public String getKey() { return key; }
  
    /**
     * True when any contest is active and its type equals type exactly. Inactive contests of that
     * type are ignored.
     */
    public boolean hasContestType(String type)
      {
      ListIterator<Contest> iter = contests.listIterator();
      while (iter.hasNext())
        {
        Contest contest = iter.next();
        if (contest.isActive() && contest.getType().compareTo(type) == 0) return true;
        }
      return false;
      }
  
  /**
   * Week-long events sort first, ordered by name among themselves, and the rest go by getStart
   * with ties broken by name. For example, an all_week event compared with a timed one gives -1,
   * and two timed events starting at the same instant compare as their names do.
   */
  public final int compareTo(Event other)
    {
    int result;
    if (all_week && !other.all_week) result = -1;
    else if (!all_week && other.all_week) result = 1;
    else if (all_week && other.all_week) result = getName().compareTo(other.getName());
    else
      {
      // getStart may come from the sub-events when this event has no start of its own.
      Date s1 = getStart(), s2 = other.getStart();
      if (s1.equals(s2)) result = getName().compareTo(other.getName());
      else result = s1.compareTo(s2);
      }
    return result;
    }
  
  
  /**
   * Depth-first search: returns this when its id matches, otherwise the first match found in the
   * sub-events in list order, or null when there is none.
   */
  public final Event getEventById(long event_id)
    {
    Event result = this;
    if (event_id != id)
      {
      result = null;
      if (events != null)
        {
        ListIterator<Event> iter = events.listIterator();
        while (iter.hasNext())
          {
          // result is reused for each child, and a miss leaves it null, so the loop goes on and
          // the method returns null after the last child.
          result = iter.next();
          result = result.getEventById(event_id);
          if (result != null) break;
          }
        }
      }
    return result;
    }
  
  /**
   * Same depth-first walk as getEventById, matching on key by exact string comparison.
   */
  public final Event getEventByKey(String key)
    {
    Event result = this;
    if (this.key.compareTo(key) != 0)
      {
      result = null;
      if (events != null)
        {
        ListIterator<Event> iter = events.listIterator();
        while (iter.hasNext())
          {
          result = iter.next();
          result = result.getEventByKey(key);
          if (result != null) break;
          }      
        }
      }
    return result;
    }
  
  /**
   * Linear scan of this event's own vendors only, with sub-events not searched. Returns the first
   * vendor with that id, or null.
   */
  public final Vendor getVendorById(long vendor_id)
    {
    Vendor result = null;
    ListIterator<Vendor> iter = vendors.listIterator();
    while (iter.hasNext()) 
      {
      Vendor vendor = iter.next();
      if (vendor.getId() == vendor_id)
        {
        result = vendor;
        break;
        }
      }
    return result;
    }
  
  /**
   * Linear scan of this event's own items, returning the first with that id or null.
   */
  public final Item getItemById(long item_id)
    {
    Item result = null;
    ListIterator<Item> iter = items.listIterator();
    while (iter.hasNext()) 
      {
      Item item = iter.next();
      if (item.getId() == item_id)
        {
        result = item;
        break;
        }
      }
    return result;
    }
  
  /**
   * The key map is rebuilt whenever its size differs from the list size. If two items share a key,
   * the map stays smaller than the list, so it is refilled on every call and the later item in the
   * list wins.
   */
  public final Item getItemByKey(String key)
    {
    // The items are added after parseJSON built the map, so it is filled on first use.
    if (item_map.size() != items.size())
      for (Item item : items) item_map.put(item.getKey(), item);
    return item_map.get(key);
    }
  
  /**
   * Collects matches in pre-order: this event first when its venue id matches, then each
   * sub-event's matches in list order. Returns an empty list when nothing matches.
   */
  public final List<Event> getVenueEvents(long venue_id)
    {
    ArrayList<Event> result = new ArrayList<Event>();
    if (venue != null && venue.getId() == venue_id) result.add(this);
    List<Event> events = getEvents();
    if (events != null)
      {
      ListIterator<Event> iter = events.listIterator();
      while (iter.hasNext())
        {
        Event event = iter.next();
        List<Event> list = event.getVenueEvents(venue_id);
        result.addAll(list);
        }
      }
    return result;
    }
  
  /**
   * Returns this event's own start when it is set. Otherwise it returns the earliest non-null
   * start among the sub-events, found recursively, so children starting at 10:00 and 09:00 give
   * 09:00. Returns null when neither exists.
   */
  public final Date getStart() 
    { 
    Date result;
    if (start != null) result = start;
    else
      {
      result = null;
      if (events != null)
        {
        ListIterator<Event> iter = events.listIterator();
        while (iter.hasNext()) 
          {
          Event event = iter.next();
          Date start = event.getStart();
          if (start != null)
            if (result == null || start.before(result)) result = start;
          }
        }
      }
    return result; 
    }
  
  /**
   * Mirror of getStart: the own end, else the latest non-null end among the sub-events, else null.
   */
  public final Date getEnd() 
    { 
    Date result;
    if (end != null) result = end;
    else
      {
      result = null;
      if (events != null)
        {
        ListIterator<Event> iter = events.listIterator();
        while (iter.hasNext()) 
          {
          Event event = iter.next();
          Date item_end = event.getEnd();
          if (item_end != null)
            if (result == null || item_end.after(result)) result = item_end;
          }
        }
      }
    return result; 
    }
    
  public final Event getParentEvent() { return parent; }
  
  /**
   * Fills this event from object and recurses into each sub-event. getInt for id and data_version
   * throws JSONException when the key is missing or not numeric. The optString fields become empty
   * strings and the optInt values become 0 when absent.
   */
  public void parseJSON(JSONObject object, DradeRa fb) throws JSONException
    {
    // Basic attributes
    id = object.getInt("id");
    key = Long.toString(id);
    name = object.getString("name").trim();
    if (!object.isNull("description"))
      description = object.getString("description");
    int location_id = object.optInt("location_id", 0);
    // A location_id that is 0 or absent leaves venue null.
    if (location_id != 0) venue = fb.getVenueById(location_id);
    all_day = object.optBoolean("all_day", false);
    all_week = object.optBoolean("all_week", false);
    landing_url = object.optString("landing_url");
    home_page = object.optString("web");
    twitter = object.optString("twitter");
    hash_tag = object.optString("hashtag");

    data_version = object.getInt("data_version");
    map_version = object.optInt("map_image_version");
    map_url = object.optString("map_image_url");
    map_data = object.optString("map_data");
    
    // If start fails to parse, the end value and the all-day check are skipped, and parsing goes
    // on with the vendors.
    try
      {
      if (!object.isNull("start"))
        {
        String date = object.getString("start");
        // For example, a value ending in .000Z becomes .000+0000, which the Z pattern letter
        // accepts.
        date = date.replaceAll("Z$", "+0000");
        start = date_format.parse(date);
        }
      if (!object.isNull("end"))
        {
        String date = object.getString("end");
        date = date.replaceAll("Z$", "+0000");
        end = date_format.parse(date);
        }
      // Marks the event all-day when start and end fall on the same day of year in the default
      // time zone and start is exactly at hour 0, minute 0. The flag is only set here and never
      // cleared, so a true all_day from the JSON stays true.
      if (start != null && end != null)
        {
        Calendar c1 = Calendar.getInstance(), c2 = Calendar.getInstance();
        c1.setTime(start);
        c2.setTime(end);
        int start_day = c1.get(Calendar.DAY_OF_YEAR), end_day = c2.get(Calendar.DAY_OF_YEAR);
        if (start_day == end_day && c1.get(Calendar.HOUR_OF_DAY) == 0 && c1.get(Calendar.MINUTE) == 0) all_day = true;
        }
      }
    catch (ParseException e)
      {
      }
      
    // Vendors
    if (object.has("vendors"))
      {
      // Each vendor is parsed by Vendor.parseJSON and appended in array order; the list is sorted
      // at the end.
      JSONArray vendor_array = object.getJSONArray("vendors");
      int n_vendors = vendor_array.length();
      for (int i = 0;i < n_vendors;i++)
        {
        JSONObject vendor = vendor_array.getJSONObject(i);
        Vendor v = new Vendor();
        v.parseJSON(vendor, fb);
        vendors.add(v);
        }
      }
    
    // Sub-events
    if (object.has("events"))
      {
      JSONArray event_array = object.getJSONArray("events");
      int n_events = event_array.length();
      // The list is created only for a non-empty array, so events stays null otherwise.
      if (n_events != 0) events = new ArrayList<Event>();
      for (int i = 0;i < n_events;i++)
        {
        JSONObject root = event_array.getJSONObject(i);
        // Each array element wraps the sub-event under an event key.
        JSONObject event = root.getJSONObject("event");
        Event e = new Event();
        e.parseJSON(event, fb);
        // When parent and child both have a start and an end, the child's all_week is overwritten:
        // true when its first and last day of year match the parent's, false otherwise. In any
        // other case the value parsed from the child's JSON stays.
        if (start != null && end != null && e.start != null && e.end != null)
          {
          Calendar c1 = Calendar.getInstance(), c2 = Calendar.getInstance();
          c1.setTime(start);
          c2.setTime(end);
          int parent_start_day = c1.get(Calendar.DAY_OF_YEAR), parent_end_day = c2.get(Calendar.DAY_OF_YEAR);
          c1.setTime(e.start);
          c2.setTime(e.end);
          int child_start_day = c1.get(Calendar.DAY_OF_YEAR), child_end_day = c2.get(Calendar.DAY_OF_YEAR);
          e.all_week = parent_start_day == child_start_day && parent_end_day == child_end_day;
          }
        events.add(e);
        }
      }
    
    // Contests
    if (object.has("contests"))
      {
      JSONArray array = object.getJSONArray("contests");
      // Contests keep their array order and are not sorted.
      for (int i = 0;i < array.length();i++)
        {
        JSONObject contest = array.getJSONObject(i);
        Contest c = new Contest();
        c.parseJSON(contest, fb);
        contests.add(c);
        }
      }
    
    // Build items map
    ListIterator<Item> iter = items.listIterator();
    // Maps each item key to its item, and a later item with the same key replaces the earlier one.
    while (iter.hasNext())
      {
      Item item = iter.next();
      item_map.put(item.getKey(), item);
      }
    
    // Sort everything
    Collections.sort(items);
    Collections.sort(vendors);
    }
  
  }
