/*
 * Holds a festival model built from one JSON document: venues, vendors, styles keyed by id, and a
 * list of top-level events that hold nested events and items. parse clears every collection, calls
 * parseJSON, then indexes vendors by id in vendor_map, so id lookups are fastest after parse.
 * Event, item and venue-event lookups walk the top-level events and delegate to each Event,
 * returning the first match. Lists are returned as the live fields, not copies, so callers share
 * state with this model.
 */
package com.dradera.core;

import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object model for a festival.
 * 
 * This represents all the information parsed from a data file: locations,
 * vendors, styles and a top-level event with its items.
 *
 */

public class DradeRa {

	/**
	 * Top-level events; each parseJSON run that reaches the event section adds exactly one.
	 */
	ArrayList<Event> events = new ArrayList<Event>();
	ArrayList<Location> venues = new ArrayList<Location>();
	ArrayList<Vendor> vendors = new ArrayList<Vendor>();
	
	/**
	 * Filled only by parse, after parseJSON returns; getVendorById falls back to a linear scan
	 * when it misses.
	 */
	HashMap<Long,Vendor> vendor_map = new HashMap<Long,Vendor>();
	
	SparseArray<Style> styles = new SparseArray<Style>();
	
	private double version = 0;

	public final List<Vendor> getVendors() {
		// When no vendors were parsed at the top level and there is a single event, that event's
		// vendor list stands in.
		if (vendors.isEmpty() && events.size() == 1) {
			/* use vendors from single event */
			return events.get(0).getVendors();
		}
		return vendors; /* of all events */
	}
	
	public final List<Location> getVenues() {
		return venues;
	}
	
	public final double getVersion() {
		return version;
	}
	
	public final SparseArray<Style> getStyles() {
		return styles;
	}
	
	public final Style getStyleById(int id) {
		return styles.get(id);
	}
	
	public final Event getEventById(long id) {
		// Id 0 names the sole top-level event when there is exactly one; otherwise 0 goes through
		// the normal search like any other id.
		if ((id == 0)) {
			List<Event> events = getEvents();
			if (events.size() == 1) {
				return events.get(0);
			}
		}
		// Each top-level Event searches itself; the first non-null result wins, and null means no
		// match anywhere.
		ListIterator<Event> iter = getEvents().listIterator();
		while (iter.hasNext()) {
			Event event = iter.next();
			event = event.getEventById(id);
			if (event != null) {
				return event;
			}
		}
		return null;
	}
	
	public final Event getEventByKey(String key) {
		ListIterator<Event> iter = getEvents().listIterator();
		while (iter.hasNext()) {
			Event event = iter.next();
			event = event.getEventByKey(key);
			if (event != null) {
				return event;
			}
		}
		return null;
	}
	
	public final Vendor getVendorById(long id) {
		// The map is empty before parse, so the scan below also serves lookups on a model filled
		// by parseJSON alone.
		Vendor v = vendor_map.get(id);
		
		if (v == null) {
			ListIterator<Vendor> iter = getVendors().listIterator();
			while (iter.hasNext()) {
				Vendor vendor = iter.next();	
				if (vendor.getId() == id) {
					return vendor; /* v already null, so return here */
				}
			}
		}
		return v;
	}
	
	public final Vendor getVendorByKey(String key) {
		ListIterator<Vendor> iter = getVendors().listIterator();
		while (iter.hasNext()) {
			Vendor vendor = iter.next();	
			// Exact, case-sensitive match; String.compareTo throws if key is null.
			if (vendor.getKey().compareTo(key) == 0) {
				return vendor; 
			}
		}
		return null;
	}
	
	public final Location getVenueById(long id) {
		ListIterator<Location> iter = getVenues().listIterator();
		while (iter.hasNext()) {
			Location v = iter.next();
			if (v.getId() == id) {
				return v; 
			}
		}
		return null;
	}
	
	public final Item getItemById(long id) {
		ListIterator<Event> iter = getEvents().listIterator();
		while (iter.hasNext()) {		
			Event thisEvent = iter.next();
			Item item = thisEvent.getItemById(id);
			if (item != null) {
				return item;
			}
		}
		return null;
	}
	
	public final Item getItemByKey(String key) {
		ListIterator<Event> iter = getEvents().listIterator();
		while (iter.hasNext()) {		
			Event thisEvent = iter.next();
			Item item = thisEvent.getItemByKey(key);
			if (item != null) {
				return item;
			}
		}
		return null;
	}
	

	public final List<Event> getEvents() {
		return getEvents(0); /* return top-level events */
	}

	public final List<Event> getEvents(long parent_id) {
		List<Event> events = null;
		// Parent 0 returns the live top-level list; an unknown parent id yields null rather than
		// an empty list, so callers must check.
		if (parent_id == 0) {
			events = this.events;
		} else {
			Event event = getEventById(parent_id);
			if (event != null) {
				events = event.getEvents();
			}
		}
		return events;
	}
	
	public final List<Event> getVenueEvents(long venue_id) {
		// Results from every top-level event are concatenated into a fresh list, which is empty
		// when nothing matches.
		ArrayList<Event> result = new ArrayList<Event>();
		ListIterator<Event> iter = getEvents().listIterator();
		while (iter.hasNext()) {			
			Event thisEvent = iter.next();
			List<Event> list = thisEvent.getVenueEvents(venue_id);
			result.addAll(list);
		}
		return result;
	}
	
	/**
	 * Returns the id of the top-level event whose search finds the item, not a nested event's id;
	 * 0 when none does.
	 */
	public final long getItemEvent(long item_id) {
		ListIterator<Event> iter = getEvents().listIterator();
		while (iter.hasNext()) {			
			Event thisEvent = iter.next();
			Item item = thisEvent.getItemById(item_id);
			if (item != null) {
				return thisEvent.getId();
			}
		}
		return 0;
	}

	public void parse(String data) throws IOException {
		// Clearing first makes parse replace the model instead of appending to it.
		events.clear();
		vendors.clear();
		venues.clear();
		vendor_map.clear();
		styles.clear();
		
		parseJSON(data);
		// Keys use getId cast to long; with duplicate ids the later vendor in sorted order takes
		// the map entry.
		ListIterator<Vendor> iter = getVendors().listIterator();
		while (iter.hasNext()) {
			Vendor vendor = iter.next();
			vendor_map.put((long) vendor.getId(), vendor);
		}
	}		

	public void parseJSON(String data) throws IOException {
		try {
			JSONObject json = new JSONObject(data);
			
			if (json.has("locations")) {
				
				JSONArray location_array = json.getJSONArray("locations");
				int n_locations = location_array.length();
				for (int l = 0; l < n_locations; ++l) {
					JSONObject location = location_array.getJSONObject(l);
					Location v = new Location();
					v.parseJSON(location);
					venues.add(v);
				}			

			}
			
			// Vendors receive this model while only venues are loaded; styles and the event are
			// not there yet.
			if (json.has("vendors")) {
				
				JSONArray vendor_array = json.getJSONArray("vendors");
				int n_vendors = vendor_array.length();
				for (int l = 0; l < n_vendors; ++l) {
					JSONObject vendor = vendor_array.getJSONObject(l);
					Vendor v = new Vendor();
					v.parseJSON(vendor, this);
					vendors.add(v);
				}
			}

			if (json.has("styles")) {
				JSONArray style_array = json.getJSONArray("styles");
				int n_styles = style_array.length();
				for (int l = 0; l < n_styles; ++l) {
					JSONObject style_object = style_array.getJSONObject(l);
					// A style without a type field throws here, which skips all remaining parsing
					// through the catch below.
					String type = style_object.getString("type");
					Style style;
					// Type BeerStyle builds a BeerStyle; every other type falls back to plain
					// Style.
					if (type.equals("BeerStyle")) {
						style = new BeerStyle();
					} else {
						style = new Style();
					}
					style.parseJSON(style_object);
					// SparseArray.append is quickest for ids arriving in rising order but still
					// places any id correctly.
					styles.append(style.id, style);
				}				
			}
			
			/* Sort vendors and venues */
			
			Collections.sort(vendors);
			Collections.sort(venues);
						
			// The event object is required: if it is missing, the exception lands in the catch and
			// no event is added, though venues, vendors and styles stay.
			JSONObject event_object = json.getJSONObject("event");
			
			Event e = new Event();
			e.parseJSON(event_object, this); /* top-level event */
			this.events.add(e);
			// The top-level event receives every vendor and then every vendor's items, merged into
			// one list and sorted, so item lookups through events reach vendor items.
			e.getVendors().addAll(vendors);
			ListIterator<Vendor> iter = vendors.listIterator();
			while (iter.hasNext()) {
				Vendor v = iter.next();
				e.getItems().addAll(v.getItems());
			}
			Collections.sort(e.getItems());
			
		} catch (Exception e) {
			// Any failure is printed and swallowed, leaving whatever was built so far; no
			// IOException reaches the caller from this body.
			e.printStackTrace();
		}
	}
}
