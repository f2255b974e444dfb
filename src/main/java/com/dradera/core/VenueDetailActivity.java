/*
 * Shows the venue named by the venue_id extra: its name, address and contacts from the provider,
 * plus a list of its events. Nothing is loaded when the id is missing or 0. The name and address
 * found are stored for showOnMap, and tapping an event opens EventDetailActivity with the event
 * and venue ids.
 */
package com.dradera.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class VenueDetailActivity extends Activity {
	private String venue_address = null;
	private String venue_name = null;
	
	/**
	 * Returns 0 when the intent has no extras or no venue_id, which onCreate treats as no venue.
	 */
	private long getVenueId() {
		long venue_id = 0;
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
    	   venue_id = extras.getLong("venue_id");
		}
		return venue_id;			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.venue_detail);
		long venue_id = getVenueId();
		if (venue_id != 0) {
			String[] projection = {"name", "address", "contacts"};
        	String provider_name = getString(R.string.provider_authority);
        	Uri uri = Uri.parse("content://" + provider_name + "/venues/" + Long.toString(venue_id));
			// A single-row lookup on venues/<id>; the cursor is closed right after the fields are
			// copied out.
			Cursor cur = getContentResolver().query(uri, projection, null, null, null);
			
            // if the cursor is not null and has elements in it advance to the first (only) element
			if (cur != null) {
	        	if (cur.moveToNext()) {
	        		TextView editText = (TextView) findViewById(R.id.venueName);
	        		String name = cur.getString(1);
	        		editText.setText(name);
	        		editText = (TextView) findViewById(R.id.venueAddress);
	        		String address = cur.getString(2);
	        		editText.setText(address);
	        		editText = (TextView) findViewById(R.id.venueContacts);
	        		String contacts = cur.getString(3);
	        		editText.setText(contacts);
	        		// Auto-linking is turned off, and Linkify then adds links once to the current
	        		// text for web addresses, email addresses and phone numbers.
	        		editText.setAutoLinkMask(0);
	    		    Linkify.addLinks( editText, Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS);
	    		    // Set only when a row was found; otherwise showOnMap does nothing.
	    		    venue_address = address;
	    		    venue_name = name;
	        	}
	        	cur.close();
			}
			
			String selectionClause = "venue_id=?";
			String selectionArgs[] = {Long.toString(venue_id)};
			projection = new String[] {"name", "time"};	        
        	uri = Uri.parse("content://" + provider_name + "/events");
        	// Events are selected by venue id, passed as a bound argument.
        	cur = getContentResolver().query(uri, projection, selectionClause, selectionArgs, null);
			
        	if (cur != null) {
        		// The cursor stays open as the list's data, so the activity manages it through its
        		// own lifecycle.
        		startManagingCursor(cur);
        		ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.venue_event_list_item, 
        				cur, new String[] {"name", "time"}, new int[] {android.R.id.text1, android.R.id.text2});
	       
	    		ListView events = (ListView) findViewById(R.id.venueEvents);
	    		events.setAdapter(adapter);
	    		events.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    			@Override
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	    				// The clicked row id is used as the event id, and caller names the screen
	    				// that opened the event.
	    				long venue_id = getVenueId();
	    				Intent intent = new Intent(getBaseContext(), EventDetailActivity.class);
	    				intent.putExtra("event_id", id);
	    				intent.putExtra("venue_id", venue_id);
	    				intent.putExtra("caller", "venue-detail");
	    				startActivity(intent);
	    			}
	    		});
        	}
		
		}
	}
	
	public void showOnMap(View view) {
		if (venue_address != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// geo:0,0 with q= asks a map app to search the address. The text in parentheses is
			// used as the label. The chooser lets the user pick the app.
			// Both are encoded, so a "#", "&" or "?" in them stays part of the query.
			Uri googlemapurl = Uri.parse("geo:0,0?q=" + Uri.encode(venue_address) + "(" + Uri.encode(venue_name) + ")");
			intent.setData(googlemapurl);
			startActivity(Intent.createChooser(intent, "Show Venue on Map"));
		}
	}
}
