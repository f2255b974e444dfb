/*
 * Serves festival events, venues, vendors, items, styles, contests and map data as in-memory
 * MatrixCursors built from a parsed DradeRa model, and keeps ratings, notes and to-do tags in
 * SharedPreferences keyed by each object's getKey. onCreate reads its settings from string
 * resources, registers the URI patterns and calls load, which parses the cached JSON files and
 * starts a DownloadTask. That task fetches a version file and, when its data_version differs from
 * the stored one, fetches and parses the data file and installs it through setInstance, which
 * notifies observers. query hands each URI code to a row builder that filters and sorts, and
 * insert applies tags, ratings, notes and votes.
 */
package com.dradera.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DataProvider extends ContentProvider {
    /**
     * The loaded model, replaced whole by setInstance under the provider's lock; most readers go
     * through getDradeRa, but getStyleById and addItemToCursor read the field directly and so rely
     * on a model being present.
     */
    DradeRa dradeRa;

    /**
     * Id of the info file's "event" object, set by setInfoData; an EVENTS query returns it as a
     * lone row when no model is loaded and the projection is empty.
     */
    private long root_id = 0;
    
    /**
     * Codes that sUriMatcher returns for the patterns registered in onCreate; they only have to be
     * distinct from each other and from UriMatcher.NO_MATCH.
     */
    private static final int EVENTS       =  1;
    private static final int EVENT_ID     =  2;
    private static final int EVENT_VENUES =  3;
    private static final int VENUE_ID     =  4;
    private static final int EVENT_VENDORS=  5;
    private static final int VENDOR_ID    =  6;
    private static final int EVENT_EVENTS =  7;
    private static final int ITEM_ID      =  8;
    private static final int EVENT_VENDOR =  9;
    private static final int EVENT_ITEMS  = 10;
    private static final int EVENT_MAP    = 11;
    private static final int EVENT_MAP_IMAGE = 12;
	private static final int BEER_STYLES  = 13;
	private static final int EVENT_CONTESTS = 14;
	private static final int EVENT_ITEM   = 15;
	private static final int EXPORT_ITEMS = 16;

	private static final int TODO_LIST  = 19;
    
    private static final int UPDATE       = 20;
    private static final int VOTE         = 21;
    
    /**
     * data_uri and version_uri are format strings that DownloadTask fills with the festival name
     * through String.format; fest_name also names the cached files through buildLocalFilename.
     */
    private String data_uri = null;
    private String version_uri = null;
    private Uri map_uri = null;
    private String fest_name = null;

    private TagDataHelper tagsDatabase;
    private String provider_name;
    
    private SharedPreferences ratings;
    private SharedPreferences item_todo;
    private SharedPreferences notes;
    private SharedPreferences vendor_todo;
    private SharedPreferences event_todo;

    /**
     * Static, but rebuilt by every onCreate from the authority resource, so the patterns always
     * use this provider's authority string.
     */
    private static UriMatcher sUriMatcher;
    
    public static final String NAME = "name";
    public static final String _EVENT_ID = "_ID";

	SparseArray<BeerStyle> styles = new SparseArray<BeerStyle>();
    
    /**
     * Stays -1 until setInfoData reads a version, so on a first run even a failed version fetch
     * (which leaves DownloadTask's d_version at 0) differs from it and forces the data download;
     * for example, with no cached info and a server version of 7, -1 differs from 7 and the data
     * file is fetched.
     */
    private int data_version = -1;
    private JSONObject infoData = null;
    private JSONObject mapData = null;

    /**
     * True only when the show_tap_times resource is exactly "True"; when false, release times read
     * as 0, the release_time filter drops every item and no tap alarms are set.
     */
    private boolean enable_tap_times = true;

    public static final int TYPE_EVENT = 1;
    public static final int TYPE_VENDOR = 2;
    public static final int TYPE_ITEM = 3;

	/**
	 * The synchronized getters pair with the synchronized setters, so a query on a binder thread
	 * sees the model and info that onPostExecute installs on the main thread.
	 */
	private synchronized DradeRa getDradeRa() {
		return dradeRa;
	}

	private synchronized JSONObject getInfoData() {
		return infoData;
	}

	private synchronized JSONObject getMapData() {
		return mapData;
	}
	
	/**
	 * Delegates straight to the model with no null check, so callers must already hold a loaded
	 * model; the result may be null for an unknown style id.
	 */
	public final Style getStyleById(int id) {
		return dradeRa.getStyleById(id);
	}
	
	/**
	 * Strips every non-digit and parses what is left: "B-12" gives 12, "Hall 3 Booth 4" gives 34
	 * and a string with no digits gives 0. A digit run beyond int range makes parseInt throw
	 * NumberFormatException.
	 */
	private int extractInt(String s) {
       String num = s.replaceAll("\\D", "");
       return num.isEmpty() ? 0 : Integer.parseInt(num);
	}

	/**
	 * Works as a command rather than a deletion: only the update URI does anything, starting a
	 * download, and the row count is 0 in every case.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs) {
	   if (DataProvider.sUriMatcher.match(uri) == UPDATE)
	      downloadData();
	   return 0;
	}
	
	public String getType(Uri uri) {
	   return null;
	}
	
	/**
	 * Treats the URI and values as a command and returns the URI unchanged. Ids come from the last
	 * path segment parsed as int, so a non-numeric id throws. Observers of the URI are notified at
	 * the end whether or not anything changed.
	 */
	public Uri insert(Uri uri, ContentValues values) {
	   DradeRa fb = getDradeRa();

	   if (DataProvider.sUriMatcher.match(uri) == VENDOR_ID) {
		   int vendor_id = Integer.parseInt(uri.getLastPathSegment());
		   Vendor vendor = fb.getVendorById(vendor_id);
		   
		   // Acts only when the vendor exists and values carry "tagged"; true stores the key and
		   // false removes it, so the store never holds a false entry.
		   if (vendor != null && values.containsKey("tagged")) {
              	boolean tag = values.getAsBoolean("tagged");

            	SharedPreferences.Editor editor = vendor_todo.edit();

               String ukey = vendor.getKey();
               assert ukey != null;
               
	       		if (tag) {
	       			editor.putBoolean(ukey, tag);
	       		} else {
	       			editor.remove(ukey);
	       		}
	
            	// commit writes synchronously, so a query issued right after insert returns reads
            	// the new tag.
            	editor.commit();
          	}
	   } else if (DataProvider.sUriMatcher.match(uri) == EVENT_ID) {
		   int event_id = Integer.parseInt(uri.getLastPathSegment());
		   Event event = fb.getEventById(event_id);
		   
		   if (event != null && values.containsKey("tagged")) {
              	boolean tag = values.getAsBoolean("tagged");

            	SharedPreferences.Editor editor = event_todo.edit();

               String ukey = event.getKey();
               assert ukey != null;
               
	       		if (tag) {
	       			editor.putBoolean(ukey, tag);
	       		} else {
	       			editor.remove(ukey);
	       		}
	
            	editor.commit();
          	}
	   } else if (DataProvider.sUriMatcher.match(uri) == ITEM_ID) {
		   int item_id = Integer.parseInt(uri.getLastPathSegment());
		   Item item = fb.getItemById(item_id);

		   // The keys are tested in the order rating, note, tagged, and only the first one present
		   // is applied; a values set carrying both a rating and a note stores the rating alone.
		   if (item != null) {
		   if (values.containsKey("rating")) {
			   int rating = values.getAsInteger("rating");
			   // Caching the rating on the item lets getRating return it without another
			   // preference read.
			   item.setRating(rating);

			   SharedPreferences.Editor editor = ratings.edit();

			   String ukey = item.getKey();

			   // A rating of 0 or below removes the stored value, after which getRating reads 0
			   // and the item drops out of exports that have no note.
			   if (rating > 0)
				   editor.putInt(ukey, rating);
			   else
				   editor.remove(ukey);
			   
			   editor.commit();
			   
			   // RatingTask posts the item id and rating in the background, including 0 when a
			   // rating is cleared; the local store is already committed, so a failed post leaves
			   // the local rating in place.
			   new RatingTask().execute(new Integer[] {Integer.valueOf(item_id), Integer.valueOf(rating)});
		   } else if (values.containsKey("note")) {
			   String note = values.getAsString("note");

			   SharedPreferences.Editor editor = notes.edit();

			   String ukey = item.getKey();
			   
			   // An empty note removes the entry, so getNote returns null for it rather than "".
			   if (note.isEmpty())
				   editor.remove(ukey);
			   else
				   editor.putString(ukey, note);
			   
			   editor.commit();
		   } else if (values.containsKey("tagged")) {
           	boolean tag = values.getAsBoolean("tagged");

        	SharedPreferences.Editor editor = item_todo.edit();

           String ukey = item.getKey();
           assert ukey != null;
           
	   		if (tag) {
	   			editor.putBoolean(ukey, tag);
	   		} else {
	   			editor.remove(ukey);
	   		}

        	editor.commit();
        	
        	// Release times only drive alarms when the item has one and tap times are enabled; the
        	// tag itself has already been committed either way.
        	Date tapTime = item.getReleaseTime();

        	// With tap times enabled, set an alarm shortly before the tap time (or cancel it when untagged).
        	if (tapTime != null && enable_tap_times) {
        		// The owning event supplies the date for the alarm, since the release time is used
        		// only for its time of day; the event is expected to exist here.
        		long event_id = fb.getItemEvent(item_id);
        		Event event = fb.getEventById(event_id);
        		Date eventDate = event.getStart();
        		
        		Calendar event_calendar = Calendar.getInstance();
        		Calendar calendar = Calendar.getInstance();
				calendar.setTime(tapTime);
        		event_calendar.setTime(eventDate);
        		calendar.set(event_calendar.get(Calendar.YEAR), 
        				event_calendar.get(Calendar.MONTH), 
        				event_calendar.get(Calendar.DAY_OF_MONTH));
        		tapTime = calendar.getTime();
        		// The extras give AlarmReceiver the item, its event and the merged tap time.
        		Intent intent = new Intent(getContext(), AlarmReceiver.class);
        		intent.putExtra("item_id", item_id);
        		intent.putExtra("event_id", event_id);
        		intent.putExtra("date", tapTime);
        		
        		AlarmManager am=(AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
        		// FLAG_UPDATE_CURRENT swaps the extras of an alarm already pending for this item,
        		// so retagging reschedules it rather than adding a second one.
        		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), item_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        		// The tap time supplies only the time of day and the event start supplies the
        		// date, so a tap at 18:30 on an event day rings at 18:25 that day. The item id is
        		// the request code, so each item keeps its own alarm, and untagging cancels the
        		// broadcast built from the same context, request code and intent.
        		if (tag) {
        			calendar.setTime(tapTime);
        			calendar.add(Calendar.MINUTE, -5);
        			long time = calendar.getTime().getTime();
        			// RTC_WAKEUP wakes the device at wall-clock time; a time already past makes
        			// the alarm fire at once.
        			am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        		} else {
        			am.cancel(pendingIntent);
        		}
        	}
		   }
		   }
	   } else if (DataProvider.sUriMatcher.match(uri) == EVENT_CONTESTS) {
		   List<String> segments = uri.getPathSegments();
		   // The event id is the second-to-last segment of events/#/contests, so
		   // events/42/contests gives 42.
		   int event_id = Integer.parseInt(segments.get(segments.size() - 2));
		   Event event = fb.getEventById(event_id);
		   
		   // A vote needs both "contest" and "candidate" in values; with only one, nothing is
		   // sent, though observers are still notified.
		   if (event != null && values.containsKey("contest")) {
			   if (values.containsKey("candidate")) {
				   long contest_id = values.getAsLong("contest").longValue();
				   long candidate_id = values.getAsLong("candidate").longValue();
		  
				   // The order event, contest, candidate must match VotingTask, which formats its
				   // URL from the first two entries and posts the third as candidate_id.
				   ArrayList<Long> args = new ArrayList<Long>();
				   args.add(new Long(event_id));
				   args.add(new Long(contest_id));
				   args.add(new Long(candidate_id));
				   new VotingTask().execute(args);
			   }
		   }
	   }
	   
	   getContext().getContentResolver().notifyChange(uri, null);
	   
	   return uri;
	}

	public boolean onCreate() {
		// Settings come from string resources, so one code base can serve different festivals by
		// resource alone.
		data_uri = getContext().getString(R.string.source_url);
		version_uri = getContext().getString(R.string.version_url);
		map_uri = Uri.parse(getContext().getString(R.string.map_url));
		fest_name = getContext().getString(R.string.fest_name);
		String enable_string = getContext().getString(R.string.show_tap_times);
		// compareTo is case-sensitive, so "true" or "TRUE" leaves tap times disabled.
		enable_tap_times = enable_string.compareTo("True") == 0;
		tagsDatabase = new TagDataHelper(getContext());
		ratings = getContext().getSharedPreferences("fb_ratings", Context.MODE_PRIVATE);
		item_todo = getContext().getSharedPreferences("fb_item_todo", Context.MODE_PRIVATE);
		vendor_todo = getContext().getSharedPreferences("fb_vendor_todo", Context.MODE_PRIVATE);
		event_todo = getContext().getSharedPreferences("fb_event_todo", Context.MODE_PRIVATE);
		notes = getContext().getSharedPreferences("fb_event_notes", Context.MODE_PRIVATE);
		string_updating = getContext().getString(R.string.updating);
		// provider_name must be set before load runs, because setInstance builds its notification
		// URIs from it.
		provider_name = getContext().getString(R.string.provider_authority);
		
        // A # matches one numeric segment, so events/7/vendors/3 matches EVENT_VENDOR while
        // events/7/vendors matches EVENT_VENDORS.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher.addURI(provider_name, "update", UPDATE);
        sUriMatcher.addURI(provider_name, "events", EVENTS);
        sUriMatcher.addURI(provider_name, "todo", TODO_LIST);
        sUriMatcher.addURI(provider_name, "events/#", EVENT_ID);
        sUriMatcher.addURI(provider_name, "vendors/#", VENDOR_ID);
        sUriMatcher.addURI(provider_name, "venues/#", VENUE_ID);
        sUriMatcher.addURI(provider_name, "items/#", ITEM_ID);
        sUriMatcher.addURI(provider_name, "events/#/events", EVENT_EVENTS);
        sUriMatcher.addURI(provider_name, "events/#/contests", EVENT_CONTESTS);
        sUriMatcher.addURI(provider_name, "events/#/vendors", EVENT_VENDORS);
        sUriMatcher.addURI(provider_name, "events/#/vendors/#", EVENT_VENDOR);
        sUriMatcher.addURI(provider_name, "events/#/venues", EVENT_VENUES);
        sUriMatcher.addURI(provider_name, "events/#/items", EVENT_ITEMS);
        sUriMatcher.addURI(provider_name, "events/#/export_items", EXPORT_ITEMS);
        sUriMatcher.addURI(provider_name, "events/#/items/#", EVENT_ITEM);
        sUriMatcher.addURI(provider_name, "events/#/map", EVENT_MAP);
        sUriMatcher.addURI(provider_name, "events/#/map/image", EVENT_MAP_IMAGE);
        sUriMatcher.addURI(provider_name, "styles/beer", BEER_STYLES);
		
        // load parses cached files on the thread running onCreate before starting the download;
        // onCreate reports success even when nothing was cached.
        load();
        
        return true;
	}

	/**
	 * Installs a new model, then notifies the list URIs and the URI of each event that getEvents
	 * returns for parent 0, so cursors that set those notification URIs requery against the new
	 * data.
	 */
	private synchronized void setInstance(DradeRa fb) {
        dradeRa = fb;
        
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + provider_name + "/events") , null);
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + provider_name + "/venues") , null);
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + provider_name + "/vendors") , null);
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + provider_name + "/items") , null);
				
        // The fb argument is used rather than the field, so the notification loop reads the model
        // just installed.
        List<Event> events = fb.getEvents(0L);
		ListIterator<Event> iter = events.listIterator();
	        
		while (iter.hasNext())
		{
	     	Event event = iter.next();

     		getContext().getContentResolver().notifyChange(Uri.parse("content://" + provider_name + "/events/" + Long.toString(event.getId())) , null);
		}
	
	}

	/**
	 * Reads event.id and event.data_version from the info JSON; a null info resets the version to
	 * 0. A missing key throws inside the try and leaves the earlier root_id or version in place,
	 * while infoData is replaced regardless.
	 */
	private synchronized void setInfoData(JSONObject info) {
		infoData = info;

		try {
			if (info != null) {
				JSONObject event = info.getJSONObject("event");
				root_id = event.getLong("id");
				data_version = event.getInt("data_version");
			} else
			{
				data_version = 0;
			}
		} catch (Exception e ) {
			;
		}
	}

	/**
	 * Stores the map JSON and notifies the /map URI so observers of it reload.
	 */
	private synchronized void setMapData(JSONObject info) {
		mapData = info;
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + provider_name + "/map"), null);
	}
	
	/**
	 * Adds one row: the event id fills the leading _id column, then one value per projection key
	 * in order, matching the column array the caller built with "_id" first.
	 */
	private final void addEventToCursor(MatrixCursor c, Event e, String[] projection) {
		MatrixCursor.RowBuilder row = c.newRow();
		assert (e != null);
        row.add(Long.valueOf(e.getId()));
        Location venue = e.getVenue();
        for (int i = 0;  i < projection.length; i++)
         {
           String key = projection[i];
           if (key.equals("name")) {
        	   row.add(e.getName());
	        } else if (key.equals("start")) {
	        	Date start;
	        	
	        	start = e.getStart();
	        	assert start != null;
	        		
	        	row.add(Long.valueOf(start.getTime()));
	        } else if (key.equals("end")) {
	        	Date end;

	        	end = e.getEnd();
	        	
	           // A missing end time reads as 0 rather than null.
	           row.add(Long.valueOf((end != null) ? end.getTime() : 0L));
	        } else if (key.equals("allDay")) {
	           // Booleans become 1 or 0 so clients can read them with getInt.
	           row.add(Integer.valueOf(e.isAllDay() ? 1 : 0));
	        } else if (key.equals("allWeek")) {
	           row.add(Integer.valueOf(e.isAllWeek() ? 1 : 0));
	        } else if (key.equals("venue")) {
	        	row.add((venue != null) ? venue.getName() : null);
	        } else if (key.equals("venue_id")) {
	        	row.add(Integer.valueOf((venue != null) ? venue.getId() : 0));
	        } else if (key.equals("venue_address")) {
	        	row.add((venue != null) ? venue.getAddress() : null);
	        } else if (key.equals("time")) {
	        	Date start = e.getStart();
	        	Date end = e.getEnd();

	        	// An end on a different calendar day is collapsed to the start, so the date part
	        	// names a single day and the time part shows a start only, which then gets the
	        	// close suffix.
	        	if (end == null) {
	        		end = start;
	        	} else {
	        		Calendar c1 = Calendar.getInstance(); // today
	        		Calendar c2 = Calendar.getInstance(); // today

	        		c1.setTime(start);
	        		c2.setTime(end);

	        		if (c1.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR)) {
	        			end = start;
	        		}
	        	}
	        	
	        	// FORMAT_SHOW_WEEKDAY puts the weekday name before the date; the exact text
	        	// follows the device locale.
	        	String date = DateUtils.formatDateRange(getContext(), start.getTime(), end.getTime(), 
	        			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
	        	String time;

	        	// All-week wins over all-day, and both replace the time range with a fixed
	        	// resource string.
	        	if (e.isAllWeek())
	        		time = getContext().getString(R.string.time_allWeek);
	        	else if (e.isAllDay())
	        		time = getContext().getString(R.string.time_allDay);
	        	else {
	        		time = DateUtils.formatDateRange(getContext(), start.getTime(), end.getTime(),
	        				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
	        		if (end.getTime() == start.getTime())	// No end time on the same day: show until close.
	        		time += " - " + getContext().getString(R.string.time_close);
	        	}

	        	// Date and time are joined with " : " into a single display string.
	        	row.add(date + " : " + time);
	        } else if (key.equals("description")) {
	        	row.add(e.getDescription());
	        } else if (key.equals("tagged")) {
	        	String ukey = e.getKey();
	        	assert ukey != null;
	        	
	        	// A key absent from event_todo reads false, so untagged events give 0.
	        	boolean value = event_todo.getBoolean(ukey, false);

	        	row.add(Integer.valueOf(value ? 1 : 0));
		    } else if (key.equals("home")) {
		    	row.add(e.getLandingURL());
	       	} else if (key.equals("web")) {
	        	row.add(e.getHomePage());
	       	} else if (key.equals("twitter")) {
	        	row.add(e.getTwitter());
	        } else if (key.equals("hashtag")) {
	        	row.add(e.getHashTag());
	        } else
	          assert false;
         }
	}

	/**
	 * Adds one venue row: the Integer venue id first, then one value per projection key, matched
	 * exactly by compareTo.
	 */
	private final void addVenueToCursor(MatrixCursor cursor, Location v, String[] projection) {
      	MatrixCursor.RowBuilder row = cursor.newRow();
  		assert (v != null);
        row.add(Integer.valueOf(v.getId()));
        for (int j = 0; j < projection.length; j++)
        {
           String key = projection[j];

           if (key.compareTo(NAME) == 0)
           {
               row.add(v.getName());
           }
           else if (key.compareTo("address") == 0)
         	   row.add(v.getAddress());
           else if (key.compareTo("street") == 0)
         	   row.add(v.getStreet());
           else if (key.compareTo("city") == 0)
         	   row.add(v.getCity());
           else if (key.compareTo("state") == 0)
         	   row.add(v.getState());
           else if (key.compareTo("country") == 0)
         	   row.add(v.getCountry());
           else if (key.compareTo("place") == 0)
         	   row.add(v.getPlace());
           else if (key.compareTo("zip") == 0)
         	   row.add(v.getZipCode());
           else if (key.compareTo("latE6") == 0)
         	   row.add(Integer.valueOf(v.getLatitudeE6()));
           else if (key.compareTo("lonE6") == 0)
         	   row.add(Integer.valueOf(v.getLongitudeE6()));
           else if (key.compareTo("contacts") == 0) {
         	   // Lists each contact's web, phone and email in that order, one per line and
         	   // skipping nulls; trim removes the final newline, and a venue with no contacts
         	   // gives "".
         	   List<Contact> contacts = v.getContacts();
         	   ListIterator<Contact> iter = contacts.listIterator();
         	   String result = "";
        	          
         	   while (iter.hasNext()) {
         		   Contact c = iter.next();
         		   
         		   if (c.getWeb() != null)
         			   result += c.getWeb() + "\n";

         		   if (c.getPhone() != null)
         			   result += c.getPhone() + "\n";

         		   if (c.getEmail() != null)
         			   result += c.getEmail() + "\n";
         	   }
         		   
               row.add(result.trim());
           }
           
        }
    }

	/**
	 * Location fields read null when the vendor has no location. web, phone, email and twitter
	 * pass the column name itself to getContactMethod. voting is 1 only when an event is given and
	 * has a "Vendor" contest, so callers that pass null always get 0.
	 */
	private final void addVendorToCursor(MatrixCursor cursor, Vendor v, String[] projection, Event event) {
 	   	MatrixCursor.RowBuilder row = cursor.newRow();
 	   	assert (v != null);
 	   	row.add(Integer.valueOf(v.getId()));
 	   	
 	   	for (int j = 0; j < projection.length; j++)
 	   	{
 	   		String key = projection[j];

 	   		if (key.compareTo(NAME) == 0)
 	   			row.add(v.getName());
 	   		else if (key.compareTo("booth") == 0)
 	   			row.add(v.getBooth());
 	   		else if (key.compareTo("booth_description") == 0)
 	   			row.add(v.getBoothDescription());
 	   		else if (key.compareTo("description") == 0)
 	   			row.add(v.getDescription());
 	   		else if (key.compareTo("classification") == 0)
 	   			row.add(v.getClassification());
 	   		else if (key.compareTo("logo") == 0)
 	   			row.add(v.getLogo());
 	   		else if (key.compareTo("city") == 0) {
 	   			Location loc = v.getLocation();

 	   			if (loc != null)
 	   				row.add(loc.getCity());
 	   			else
 	   				row.add(null);
         	} else if (key.compareTo("state") == 0) {
        		Location loc = v.getLocation();

 	   			if (loc != null)
 	   				row.add(loc.getState());
 	   			else
 	   				row.add(null);
 	   		} else if (key.compareTo("country") == 0) {
        		Location loc = v.getLocation();

 	   			if (loc != null)
 	   				row.add(loc.getCountry());
 	   			else
 	   				row.add(null);
 	   		} else if (key.compareTo("place") == 0) {
        		Location loc = v.getLocation();

 	   			if (loc != null)
 	   				row.add(loc.getPlace());
 	   			else
 	   				row.add(null);
 	   		}else if (key.compareTo("web") == 0 ||
 	   				key.compareTo("phone") == 0 ||
 	   				key.compareTo("email") == 0 ||
 	   				key.compareTo("twitter") == 0) {
 	   			row.add(v.getContactMethod(key));
 	   		} else if (key.equals("tagged")) {
 	   			String ukey = v.getKey();
 	   			assert ukey != null;

 	   			// Reads the vendor's own tag; the tagged=? filter in EVENT_VENDORS uses
 	   			// vendorIsTagged instead, which looks at item tags.
 	   			boolean value = vendor_todo.getBoolean(ukey, false);

 	   			row.add(Integer.valueOf(value ? 1 : 0));
 	   		} else if (key.equals("voting")) {
 	   			if (event != null)
 	   				row.add(Integer.valueOf(event.hasContestType("Vendor") ? 1 : 0));
 	   			else
 	   				row.add(Integer.valueOf(0));
 	   		}
 	   	}
	}

	/**
	 * Beer style rows carry an srm column, rounded by nothing here since srm is stored as an int
	 * on the style.
	 */
	private final void addBeerStyleToCursor(MatrixCursor c, BeerStyle style, String[] projection) {
		MatrixCursor.RowBuilder row = c.newRow();
		assert (style != null);
		row.add(Integer.valueOf(style.id));
		
      for (int j = 0;  j < projection.length; j++)
      {
         String key = projection[j];
         if (key.equals("name")) {
       	   row.add(style.name);
         } else if (key.equals("type")) {
        	   row.add(style.type);
         } else if (key.equals("region")) {
        	   row.add(style.region);
         } else if (key.equals("srm")) {
        	   row.add(Integer.valueOf(style.srm));
	        } else
	          assert false;
         }
	}

	/**
	 * Spirit style rows share the BEER_STYLES columns but have no srm value.
	 */
	private final void addStyleToCursor(MatrixCursor c, Style style, String[] projection) {
		MatrixCursor.RowBuilder row = c.newRow();
		assert (style != null);
		row.add(Integer.valueOf(style.id));
		
      for (int j = 0;  j < projection.length; j++)
      {
         String key = projection[j];
         if (key.equals("name")) {
       	   row.add(style.name);
         } else if (key.equals("type")) {
        	   row.add(style.type);
         } else if (key.equals("region")) {
        	   row.add(style.region);
	        } else
	          assert false;
         }
	}
	
	/**
	 * A negative rating on the item means none has been loaded yet; the stored value (0 when
	 * absent) is then read once and cached on the item. For example, with 4 stored, the first call
	 * reads 4 from preferences and later calls return the cached 4.
	 */
	private final int getRating(Item item) {
		int value = item.getRating();
		
		if (value < 0) {
			String ukey = item.getKey();
			assert ukey != null;
			
			value = ratings.getInt(ukey, 0);
			item.setRating(value);
		}
		
		return value;
	}
	
	/**
	 * Returns null when no note is stored; insert never stores an empty note.
	 */
	private final String getNote(Item item) {
		String ukey = item.getKey();
		assert ukey != null;
		
		return notes.getString(ukey, null);
	}

	/**
	 * The type test is exact and runs first. A null pattern accepts every item of that type;
	 * otherwise name, then description, then the style's own matches decide. find searches for the
	 * pattern anywhere in the text, and callers quote the search text so it matches literally.
	 */
	public final boolean itemMatches(Item item, Pattern pattern, String itemType) {
		boolean result = false;
		
		if (itemType != null) {
			if (!item.getType().equals(itemType))
				return false;
		}

		if (pattern == null) {
			result = true;
		} else if (pattern.matcher(item.getName()).find()) {
			result = true;
		} else {
			String desc = item.getDescription();

			if (desc != null && pattern.matcher(desc).find()) {
				result = true;
			} else {
				Style s = getStyleById(item.getStyleID());
				if (s != null && s.matches(pattern))
					result = true;
			}
		}
		
		return result;
	}

	/**
	 * A null pattern accepts every event; otherwise a hit in the name or in a non-null description
	 * counts.
	 */
	public final boolean eventMatches(Event event, Pattern pattern) {
		boolean result = false;

		if (pattern == null) {
			result = true;
		} else if (pattern.matcher(event.getName()).find()) {
			result = true;
		} else {
			String desc = event.getDescription();

			if (desc != null && pattern.matcher(desc).find())
				result = true;
		}

		return result;
	}

	/**
	 * The item-type test asks whether the vendor sells that type. After that a null pattern
	 * accepts the vendor; otherwise name, then location state, then country are searched, and a
	 * vendor with no location can match only by name.
	 */
	public final boolean vendorMatches(Vendor vendor, Pattern pattern, String itemType) {
		boolean result = false;

		if (itemType != null) {
			if (!vendor.hasItemType(itemType))
				return false;
		}

		if (pattern == null) {
			result = true;
		} else if (pattern.matcher(vendor.getName()).find()) {
			result = true;
		} else {
			Location loc = vendor.getLocation();
			
			if (loc != null) {
				String state = loc.getState();

				if (state != null && pattern.matcher(state).find()) {
					result = true;
				} else {
					String country = loc.getCountry();

					if (country != null && pattern.matcher(country).find())
						result = true;
				}
			}
		}

		return result;
	}

	/**
	 * The address is matched without a null check; getAddress gives "" for a venue with no address
	 * parts.
	 */
	public final boolean venueMatches(Location venue, Pattern pattern) {
		// A null pattern accepts every venue; otherwise the name is searched before the address.
		boolean result = false;

		if (pattern == null) {
			result = true;
		} else if (pattern.matcher(venue.getName()).find()) {
			result = true;

		}else {
			String address = venue.getAddress();

			if (pattern.matcher(address).find())
				result = true;
		}

		return result;
	}

	/**
	 * Adds one item row: the Long id first, then one value per projection key. The proof and age
	 * keys cast to SpiritItem and abv, ibu and og cast to BeerItem, so a projection must fit the
	 * item's type or the cast throws ClassCastException.
	 */
	private final void addItemToCursor(MatrixCursor cursor, Item item, String[] projection, Event event) {
		MatrixCursor.RowBuilder row = cursor.newRow();
		assert (item != null);
		row.add(Long.valueOf(item.getId()));
		
        for (int j = 0; j < projection.length; j++)
        {
           String key = projection[j];
           if (key.compareTo(NAME) == 0) {
        	   row.add(item.getName());
           } else if (key.compareTo("vendor") == 0) {
        	   long vid = item.getVendorId();
        	   // The vendor column expects the item's vendor to exist in the model, unlike the
        	   // booth column below, which checks for null.
        	   Vendor vendor = dradeRa.getVendorById(vid);
        	   row.add(vendor.getName());
           } else if (key.compareTo("description") == 0) {
        	   row.add(item.getDescription());
           } else if (key.compareTo("proof") == 0) {
        	   row.add(Long.valueOf(((SpiritItem)item).getProof()));
           } else if (key.compareTo("age") == 0) {
        	   row.add(Double.valueOf(((SpiritItem)item).getAge()));
           } else if (key.compareTo("abv") == 0) {
        	   row.add(Double.valueOf(((BeerItem)item).getABV()));
           } else if (key.compareTo("ibu") == 0) {
        	   row.add(Double.valueOf(((BeerItem)item).getIBUs()));
           } else if (key.compareTo("og") == 0) {
        	   row.add(Double.valueOf(((BeerItem)item).getOG()));
           } else if (key.compareTo("tags") == 0) {
        	   row.add(item.getTags());
           } else if (key.compareTo("styleID") == 0) {
        	   row.add(Integer.valueOf(item.getStyleID()));
           } else if (key.compareTo("style") == 0) {
        	   // An unknown style gives "" for the name, whereas the glass column gives null.
        	   Style style = getStyleById(item.getStyleID());
        	   row.add((style != null) ? style.name : "");
           } else if (key.compareTo("srm") == 0) {
        	   // Only beers carry colour; others read -1. A negative item SRM falls back to the
        	   // style's value, and +0.5 before truncation rounds to the nearest whole: 13.6 gives
        	   // 14, 13.4 gives 13. A beer with no colour and no style gives (int)(-1 + 0.5),
        	   // which is 0.
        	   if (item.getType().equals("Beer")) {
	        	   double srm = ((BeerItem)item).getSRM();
	        	   if (srm < 0) {
		        	   // The style of a beer is assumed to be a BeerStyle here.
		        	   BeerStyle style = (BeerStyle) getStyleById(item.getStyleID());
		        	   
		        	   if (style != null)
		        		   srm = style.srm;
	        		}
	        	   
	        	   row.add(Integer.valueOf((int)(srm + 0.5)));
        	   } else
        		   row.add(Integer.valueOf(-1));
           } else if (key.compareTo("glass") == 0) {
        	   Style style = getStyleById(item.getStyleID());
        	   row.add((style != null) ? style.glass : null);
           } else if (key.compareTo("releaseTime") == 0) {
        	   Date time = item.getReleaseTime();
        	   // Release times read 0 both when tap times are disabled and when the item has none.
        	   row.add(Long.valueOf((enable_tap_times && time != null) ? time.getTime() : 0));
           } else if (key.compareTo("vendor_id") == 0) {
        	   row.add(Long.valueOf(item.getVendorId()));
           } else if (key.compareTo("booth") == 0) {
        	   long vid = item.getVendorId();
        	   Vendor vendor = dradeRa.getVendorById(vid);
        	   
        	   // The booth column holds the vendor's booth string, or Integer 0 when the vendor is
        	   // not found.
        	   row.add((vendor != null) ? vendor.getBooth() : Integer.valueOf(0));
           } else if (key.compareTo("rating") == 0) {
        	   // Going through getRating caches the stored rating on the item as a side effect.
        	   row.add(Integer.valueOf(getRating(item)));
           } else if (key.compareTo("note") == 0) {
        	   row.add(getNote(item));
           } else if (key.equals("tagged")) {
	        	String ukey = item.getKey();
	 	    	assert ukey != null;
	        	
	        	boolean value = item_todo.getBoolean(ukey, false);

	        	row.add(Integer.valueOf(value ? 1 : 0));
           } else if (key.equals("item_type")) {
	        	row.add(item.getType());
           } else if (key.equals("voting")) {
	        	if (event != null)
	        		row.add(Integer.valueOf(event.hasContestType("EventVendorItem") ? 1 : 0));
	        	else
	        		row.add(Integer.valueOf(0));
           } else {
        	   // A column no item holds, such as "price" or "calories", reads null.
        	   row.add(null);
           }
        }
	}

	/**
	 * A vendor counts as tagged when any one of its items is in item_todo; the vendor's own entry
	 * in vendor_todo is not consulted. The loop stops at the first tagged item.
	 */
	private final boolean vendorIsTagged(Vendor v) {
		boolean result = false;

		ListIterator<Item> iter = v.getItems().listIterator();

		while (iter.hasNext()) {
			Item item = iter.next();

			String ukey = item.getKey();
			assert ukey != null;

			boolean value = item_todo.getBoolean(ukey, false);

			if (value) {
				result = true;
				break;
			}
		}
		
		return result;
	}
    
    /**
     * selection is a comma-separated list of clauses and the i-th clause takes selectionArgs[i];
     * for example "vendor_id=?,tagged=?" with {"12","1"} keeps tagged items of vendor 12. Every
     * filter present must pass. sortOrder can be "tag=X", "name", "releaseTime" or "booth".
     */
    private Cursor queryItems(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        long vendor_id = 0;
        boolean tagged = false;
        boolean special_release = false;
        boolean cask = false;
       	int min_rating = 0;
       	String style = null;
       	String region = null;
       	String sort_tag = null;
       	String itemType = null;
       	int abv_operator = Filter.OPERATOR_NONE;
       	int ibu_operator = Filter.OPERATOR_NONE;
       	int srm_operator = Filter.OPERATOR_NONE;
       	double abv = -1.0;
       	double srm = -1.0;
       	double ibu = -1.0;
       	Pattern pattern = null;

        if (selection != null) {
        	String args[] = selection.split(",");

        	for (int i = 0; i < args.length; i++) {
        		String key = args[i];
        		String value = null;


        		// A clause with no matching argument gets a null value; most clauses then leave
        		// their filter off, but the abv, ibus and srm clauses parse without a null check
        		// and so need an argument.
        		if (selectionArgs != null && i < selectionArgs.length)
        			value = selectionArgs[i];

        		if (key.compareTo("vendor_id=?") == 0) {
        			if (value != null)
        				vendor_id = Long.parseLong(value);
        		} else if (key.compareTo("tagged=?") == 0) {
        			if (value != null) {
        				if (Integer.parseInt(value) == 1)
        					tagged = true;
        				else
        					tagged = false;
        			}
        		} else if (key.compareTo("item_type=?") == 0) {
        			itemType = value;
        		} else if (key.compareTo("user_rating=?") == 0) {
        			if (value != null)
        				min_rating = Integer.parseInt(value);
        		} else if (key.compareTo("real_ale=?") == 0) {
        			if (value != null) {
        				if (Integer.parseInt(value) != 0)
        					cask = true;
        				else
        					cask = false;
        			}
        		} else if (key.compareTo("release_time=?") == 0) {
        			if (value != null) {
        				if (Integer.parseInt(value) != 0)
        					special_release = true;
        				else
        					special_release = false;
        				
        				// Asking for release-time items also sorts them by release time unless the
        				// caller chose another order.
        				if (sortOrder == null)
        					sortOrder = "releaseTime";
        			}
        		} else if (key.compareTo("style=?") == 0) {
        			style = value;
        		} else if (key.compareTo("region=?") == 0) {
        			region = value;
        		} else if (key.startsWith("abv<?")) {
        			abv_operator = Filter.OPERATOR_LESS;
        			abv = Double.parseDouble(value);
        		} else if (key.startsWith("abv>?")) {
        			abv_operator = Filter.OPERATOR_GREATER;
        			abv = Double.parseDouble(value);
        		} else if (key.startsWith("ibus<?")) {
        			ibu_operator = Filter.OPERATOR_LESS;
        			ibu = Double.parseDouble(value);
        		} else if (key.startsWith("ibus>?")) {
        			ibu_operator = Filter.OPERATOR_GREATER;
        			ibu = Double.parseDouble(value);
        		} else if (key.startsWith("srm<?")) {
        			srm_operator = Filter.OPERATOR_LESS;
        			srm = Double.parseDouble(value);
        		} else if (key.startsWith("srm>?")) {
        			srm_operator = Filter.OPERATOR_GREATER;
        			srm = Double.parseDouble(value);
        		} else if (key.startsWith("filter=?")) {
        			// An empty filter string leaves the pattern null, which matches everything;
        			// otherwise the text is quoted so regex characters match literally,
        			// case-insensitively in Unicode.
        			if (value != null && value.length() != 0)
        				pattern = Pattern.compile(Pattern.quote(value), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        		}
        	}
        }

        if (sortOrder != null) {
        	// "tag=hoppy" gives sort_tag "hoppy"; a tag sort takes precedence over the named
        	// orders below.
        	if (sortOrder.startsWith("tag="))
        		sort_tag = sortOrder.substring(4);
        }
        
        List<String> segments = uri.getPathSegments();
		// The event id is the second-to-last segment: events/42/items gives 42.
		long event_id = Long.parseLong(segments.get(segments.size() - 2));

    	// Column 0 is _id, followed by the projection in order, which is the layout
    	// addItemToCursor fills.
    	String[] matrix = new String[projection.length + 1];

		matrix[0] = "_id";

		for (int i = 0; i < projection.length; i++) {
				matrix[i + 1] = projection[i];
		}

		MatrixCursor cursor = new MatrixCursor(matrix);

		// The notification URI is set before the model checks, so even the empty cursors returned
		// early carry it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		DradeRa fb = getDradeRa();
		if (fb == null)
			return cursor;
		
		Event event = fb.getEventById(event_id);

		if (event == null)
			return cursor;

		List<Item> items = null;

		// vendor_id 0 means every item of the event; otherwise the vendor is looked up within the
		// event, and an unknown vendor gives an empty cursor.
		if (vendor_id == 0) {
			items = event.getItems();
		} else {
			Vendor vendor = event.getVendorById(vendor_id);

			if (vendor == null)
				return cursor;
			
			items = vendor.getItems();
		}

		if (items == null) {
			return cursor;
		}

		ArrayList<Item> new_items = new ArrayList<Item>();

		ListIterator<Item> iter = items.listIterator();

		while (iter.hasNext())
		{
			Item item = iter.next();

			// The item type is checked first, so the beer-only filters below see only beers.
			boolean add = itemType == null || item.getType().equals(itemType);

			// The tagged filter keeps only items present in item_todo.
			if (add && tagged) {
				String ukey = item.getKey();
				assert ukey != null;

				add = item_todo.getBoolean(ukey, false);
			}

			if (add && cask) {
				String tags = item.getTags();
				
				// Tags are matched as substrings, so tags "cask,ipa" or "firkin" pass while an
				// item with no tags fails.
				if (tags == null || !(tags.contains("cask") || tags.contains("firkin") || tags.contains("real_ale")))
					add = false;
			}

			if (add && special_release) {
				if (item.getReleaseTime() == null || !enable_tap_times)
					add = false;
			}
			
			if (add && style != null) {
				Style s = getStyleById(item.getStyleID());

				if (s == null) {
					add = false;
				} else {
					// Style matching compares the exact style name; an item whose style is unknown
					// is dropped.
					add = style.equals(s.name);
				}
			}

			if (add && region != null) {
				// Region filtering casts the style to BeerStyle, so it assumes items with beer
				// styles.
				BeerStyle s = (BeerStyle) getStyleById(item.getStyleID());

				if (s == null) {
					add = false;
				} else {
					add = region.equals(s.region);
				}
			}

			// An unrated item reads 0 and so fails any minimum above 0; a minimum of 3 keeps
			// ratings 3, 4 and 5.
			if (add && min_rating > 0) {
				int rating = getRating(item);
				
				if (rating >= min_rating)
					add = true;
				else
					add = false;
			}
			if (add && abv_operator != Filter.OPERATOR_NONE) {
				// The ABV, IBU and SRM filters cast to BeerItem, so they are only valid on lists
				// narrowed to beer items.
				double item_abv = ((BeerItem) item).getABV();

				if (item_abv >= 0) {
					if (abv_operator == Filter.OPERATOR_LESS) {
						// Both comparisons are inclusive, so "abv<?" with 5.0 keeps a 5.0 beer and
						// "abv>?" with 5.0 keeps it too.
						if (item_abv <= abv)
							add = true;
						else
							add = false;
					} else if (abv_operator == Filter.OPERATOR_GREATER) {
						if (item_abv >= abv)
							add = true;
						else
							add = false;
					}
				} else {
					add = false;	// Items without a value never match.
				}
			}
			if (add && ibu_operator != Filter.OPERATOR_NONE) {
				double item_ibu = ((BeerItem) item).getIBUs();

				if (item_ibu >= 0) {
					if (ibu_operator == Filter.OPERATOR_LESS) {
						// Inclusive in the same way as the ABV test.
						if (item_ibu <= ibu)
							add = true;
						else
							add = false;
					} else if (ibu_operator == Filter.OPERATOR_GREATER) {
						if (item_ibu >= ibu)
							add = true;
						else
							add = false;
					}
				} else {
					add = false;	// Items without a value never match.
				}
			}
			if (add && srm_operator != Filter.OPERATOR_NONE) {
				double item_srm = ((BeerItem) item).getSRM();

				// Fall back to the style's colour when the item has none.
				if (item_srm < 0) {
					BeerStyle bs = (BeerStyle) getStyleById(item.getStyleID());
					
					if (bs != null)
						item_srm = bs.srm;
				}

				// Unlike ABV and IBU, a colour that stays negative after the style fallback is
				// still compared: -1 passes any "less" test and fails any "greater" test with a
				// non-negative bound.
				if (srm_operator == Filter.OPERATOR_LESS) {
					if (item_srm <= srm)
						add = true;
					else
						add = false;
				} else if (srm_operator == Filter.OPERATOR_GREATER) {
					if (item_srm >= srm)
						add = true;
					else
						add = false;
				}
			}

			// The pattern test rechecks the type and searches name, description and style for the
			// quoted filter text.
			if (add && itemMatches(item, pattern, itemType))
				new_items.add(item);
		}

		if (sort_tag != null && sort_tag.length() != 0) {
			final String tag = sort_tag;
			
			// Tagged items come first, ordered by name, and untagged ones keep their earlier order
			// because Collections.sort is stable; untagged [C, D] around tagged [B, A] ends as A,
			// B, C, D.
			Collections.sort(new_items, new Comparator<Item>() {
			    public int compare(Item lhs, Item rhs) {
			    	if (lhs.hasTag(tag)) {
			    		if (rhs.hasTag(tag)) {
			    			return lhs.getName().compareTo(rhs.getName());
			    		} else {
				        	return -1;
				        }
			    	}
			    	
			        // Two untagged items are equal, so the stable sort keeps their order.
			        return rhs.hasTag(tag) ? 1 : 0;
	        }});
		} else if (sortOrder != null) {
			if (sortOrder.compareTo(NAME) == 0) {
				// Item's own compareTo decides name order.
				Collections.sort(new_items, new Comparator<Item>() {
				    public int compare(Item lhs, Item rhs) {
					      return lhs.compareTo(rhs);
				    }
				});
			} else if (sortOrder.compareTo("releaseTime") == 0) {
					// With tap times disabled every pair compares by name. Otherwise timed items
					// precede untimed ones, earlier times come first, equal times fall back to
					// compareTo and two untimed items compare by name.
					Collections.sort(new_items, new Comparator<Item>() {
					    public int compare(Item lhs, Item rhs) {
					        Date lt = lhs.getReleaseTime();
					        Date rt = rhs.getReleaseTime();

					        if ((lt == null && rt == null) || !enable_tap_times) {
							     return lhs.getName().compareTo(rhs.getName());
				        	} else if (lt != null && rt != null) {
				        		if (lt.equals(rt)) {
				        			return lhs.compareTo(rhs);
				        		} else {
				        			return lt.compareTo(rt);
				        		}
				        	} else if (lt != null)
				        		return -1;
				        	else
				        		return 1;
				     }});
			} else if (sortOrder.compareTo("booth") == 0) {
				// Booths compare by their digits through extractInt, so "A3" precedes "B12" (3 -
				// 12 is negative). Different strings with the same digits, such as "A1" and "B1",
				// compare equal and keep their order. Items whose vendor has no booth go last.
				Collections.sort(new_items, new Comparator<Item>() {
				    public int compare(Item lhs, Item rhs) {
				    	Vendor lv = fb.getVendorById(lhs.getVendorId());
				    	Vendor rv = fb.getVendorById(rhs.getVendorId());
				    	String lb = lv.getBooth();
				    	String rb = rv.getBooth();
				    	
				    	if (lb == null && rb == null)
				    	    return lhs.getName().compareTo(rhs.getName());
				    	else if (lb != null && rb != null) {
				    		if (lb.equals(rb)) {
				    			return lhs.compareTo(rhs);
				    		} else {
				    		   int i1 = extractInt(lb);
				    		   int i2 = extractInt(rb);
				    		   
				    		   return (i1 - i2);
				    		}
				    	} else if (lb != null)
			        		return -1;
			        	else
			        		return 1;
			     }});
			}
		}
		
		iter = new_items.listIterator();
			
		while (iter.hasNext())
		{
			Item item = iter.next();

			// A null event makes the voting column read 0 in list rows.
			addItemToCursor(cursor , item, projection, null);
		}
        
        return cursor;
	}
    
    /**
     * Lists every item of the event with a rating above 0 or a non-empty note, sorted by vendor
     * name and then item name. selection and sortOrder are not read, no notification URI is set,
     * and getRating caches each item's stored rating as it goes.
     */
    private Cursor queryExportItems(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
		long event_id = Long.parseLong(segments.get(segments.size() - 2));

    	String[] matrix = new String[projection.length + 1];

		matrix[0] = "_id";

		for (int i = 0; i < projection.length; i++) {
				matrix[i + 1] = projection[i];
		}

		MatrixCursor cursor = new MatrixCursor(matrix);

		DradeRa fb = getDradeRa();
		if (fb == null)
			return cursor;

        Event event = fb.getEventById(event_id);

		if (event == null)
			return cursor;

		List<Item> items = event.getItems();

		if (items == null) {
			return cursor;
		}

		ArrayList<Item> new_items = new ArrayList<Item>();

		ListIterator<Item> iter = items.listIterator();

		while (iter.hasNext())
		{
			Item item = iter.next();

			String note = getNote(item);
			int rating = getRating(item);

			if (rating > 0 || (note != null && !note.isEmpty()))
				new_items.add(item);
		}

		Collections.sort(new_items, new Comparator<Item>() {
		    public int compare(Item lhs, Item rhs) {
		        Vendor v1 = fb.getVendorById(lhs.getVendorId());
		        Vendor v2 = fb.getVendorById(rhs.getVendorId());

		        return (v1.getName().equals(v2.getName())) ? lhs.getName().compareTo(rhs.getName()) : v1.getName().compareTo(v2.getName());
		        }});

		iter = new_items.listIterator();
			
		while (iter.hasNext())
		{
			Item item = iter.next();

			addItemToCursor(cursor , item, projection, null);
		}

		return cursor;
	}

	/**
	 * Dispatches on the matched URI code. Each branch builds its column array with "_id" first;
	 * unmatched URIs and single-object lookups that find nothing fall through to the null return
	 * at the end.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
			 MatrixCursor cursor;
	        switch (sUriMatcher.match(uri)) {
	        case EVENTS:
	        	{
	              	boolean tagged = false;
	        	 	long parent_id = 0;
	        	 	long venue_id = 0;
	        	 	// This branch never assigns the pattern, so eventMatches accepts every event
	        	 	// here and only the tagged filter narrows the list.
	        	 	Pattern pattern = null;

	        	 	if (selection != null) {
	        	 		// Only one clause is understood per query, read from selectionArgs[0]:
	        	 		// tagged, parent_id or venue_id.
	        	 		if (selection.compareTo("tagged=?") == 0) {
	        	 			if (selectionArgs != null) {
	        	 				String arg = selectionArgs[0];
	        	 				if (Integer.parseInt(arg) == 1)
	        	 					tagged = true;
	        	 				else
	        	 					tagged = false;
	        	 			}
	        	 		} else if (selection.compareTo("parent_id=?") == 0) {
	        	 			if (selectionArgs != null) {
	        	 				String arg = selectionArgs[0];
	        	 				parent_id = Long.parseLong(arg);
	        	 			}
	        	 		} else if (selection.compareTo("venue_id=?") == 0) {
	        	 			if (selectionArgs != null) {
	        	 				String arg = selectionArgs[0];
	        	 				venue_id = Long.parseLong(arg);
	        	 			}
	        	 		}
	        	 	}
	        	   	String[] matrix = new String[projection.length + 1];

	       		 	matrix[0] = "_id";

	       		 	for (int i = 0; i < projection.length; i++) {
	       		 			matrix[i + 1] = projection[i];
	       		 	}

	       		 	cursor = new MatrixCursor(matrix);
	      	      
	                cursor.setNotificationUri(getContext().getContentResolver(), uri);

					DradeRa fb = getDradeRa();
	                if (fb != null) {
	                	List<Event> events;
	                	
	                	// A venue filter lists that venue's events; otherwise the children of
	                	// parent_id are listed, with 0 as the default parent.
	                	if (venue_id != 0)
	                		events = fb.getVenueEvents(venue_id);
	                	else
	                		events = fb.getEvents(parent_id);

	                	if (events != null) {
	                		// Collections.sort reorders, in place, the list the model returned, by
	                		// Event's natural order.
	                		Collections.sort(events);

	                		ListIterator<Event> iter = events.listIterator();

	                		while (iter.hasNext())
	                		{
	                			Event event = iter.next();

	                			boolean add = true;

	                			if (tagged) {
	                				String ukey = event.getKey();
	                				assert ukey != null;

	                				add = event_todo.getBoolean(ukey, false);
	                			}

	                			if (add && eventMatches(event, pattern))
	                				addEventToCursor(cursor, event, projection);
	                		}
	                	}

	                	return cursor;
	        	   }

	                // With no model loaded and an empty projection, the cursor gets one row
	                // holding root_id, so a caller can learn the root event id from the cached
	                // info before the data loads.
	                if (projection.length == 0) {
	                  MatrixCursor.RowBuilder row = cursor.newRow();
	                  row.add(Long.valueOf(root_id));
	               }
	               return cursor;
	           }

	        case EVENT_ID:
	           {
					DradeRa fb = getDradeRa();
	                if (fb != null) {
	                    int event_id = Integer.parseInt(uri.getLastPathSegment());

	                    Event event = fb.getEventById(event_id);

	                    if (event != null) {
	                    	Location venue = event.getVenue();

	            	   		assert (venue != null);
	            	   		String[] matrix = new String[projection.length + 1];

	           		 		matrix[0] = "_id";

	           		 		for (int i = 0; i < projection.length; i++) {
	           		 				matrix[i + 1] = projection[i];
	           		 		}

	           		 		cursor = new MatrixCursor(matrix);

	           		 		cursor.setNotificationUri(getContext().getContentResolver(), uri);
	      
	                       addEventToCursor(cursor, event, projection);
	                       return cursor;
	                    }
	                }

	                break;
	           }

	        // All venues are listed, and sortOrder carries the search text rather than a sort key.
	        case EVENT_VENUES:
	           {
	              // There is no per-event venue list; all venues are returned.
	              List<String> segments = uri.getPathSegments();
	              int event_id = Integer.parseInt(segments.get(segments.size() - 2));
	        	 	Pattern pattern = null;

	        	 	if (sortOrder != null) {
	        	 		pattern = Pattern.compile(Pattern.quote(sortOrder), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	        	 	}

					DradeRa fb = getDradeRa();
					if (fb != null)
	                	fb.getEventById(event_id);

	            	String[] matrix = new String[projection.length + 1];

	            	matrix[0] = "_id";

	            	for (int i = 0; i < projection.length; i++) {
	            		matrix[i + 1] = projection[i];
	            	}

	            	cursor = new MatrixCursor(matrix);
	      
	                cursor.setNotificationUri(getContext().getContentResolver(), uri);

	                if (fb != null) {
	                    List<Location> venues = fb.getVenues();

	                   // Venues are sorted in place by their natural order before filtering.
	                   Collections.sort(venues);
	                   
		               ListIterator<Location> iter = venues.listIterator();
		               while (iter.hasNext())
		               {
		            	   Location venue = iter.next();

		            	   if (venueMatches(venue, pattern))
		               			addVenueToCursor(cursor , venue, projection);
		               }
	                }
	                return cursor;
	           }

	        case VENUE_ID:
	           {
	        	  DradeRa fb = getDradeRa();
	        	  
	              if (fb != null) {
	                  int venue_id = Integer.parseInt(uri.getLastPathSegment());

	                  Location venue = fb.getVenueById(venue_id);

	            	  	if (venue != null) {
	            	  		String[] matrix = new String[projection.length + 1];
	            	  		
	            	  		matrix[0] = "_id";
	            	  		
	            	  		for (int i = 0; i < projection.length; i++) {
	            	  			matrix[i + 1] = projection[i];
	            	  		}
	            	  		
	            	  		cursor = new MatrixCursor(matrix);
	            	  		
	            	  		cursor.setNotificationUri(getContext().getContentResolver(), uri);
	      
	                       addVenueToCursor(cursor, venue, projection);
	                       return cursor;
	            	  	}
	        		}

	                break;
	           }
	           
	        case EVENT_VENDORS:
	           {
	        	  	boolean tagged = false;
	        	 	Pattern pattern = null;
	        	 	long vendor_id = 0;
	        	 	String itemType = null;

	        	 	if (selection != null) {
	        	 		if (selection.compareTo("tagged=?") == 0) {
	        	 			if (selectionArgs != null) {
	        	 				String arg = selectionArgs[0];
	        	 				if (Integer.parseInt(arg) == 1)
	        	 					tagged = true;
	        	 				else
	        	 					tagged = false;
	        	 			}
	        	 		} else if (selection.compareTo("vendor_id=?") == 0) {
	        	 			if (selectionArgs != null) {
	        	 				String arg = selectionArgs[0];
	        	 				vendor_id = Long.parseLong(arg);
	        	 			}
	        	 		} else if (selection.compareTo("item_type=?") == 0) {
	        	 			if (selectionArgs != null) {
	        	 				itemType = selectionArgs[0];
	        	 			}
	        	 		}
	        	 	}
	        	 	
	        	 	// sortOrder does double duty: "state", "booth" and "country" pick a sort, and
	        	 	// any other non-empty value is quoted as search text, so "ipa" filters vendors
	        	 	// while "state" sorts them.
	        	 	if (sortOrder != null) {
	        	 		if (sortOrder.length() != 0) {
	        	 			if (sortOrder.compareTo("state") != 0 && 
	        	 					sortOrder.compareTo("booth") != 0 && 
	        	 					sortOrder.compareTo("country") != 0) {
	        	 				pattern = Pattern.compile(Pattern.quote(sortOrder), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	        	 			}
	        	 		}
	        	 	}
	              List<String> segments = uri.getPathSegments();
	              int event_id = Integer.parseInt(segments.get(segments.size() - 2));
	           	String[] matrix = new String[projection.length + 1];

	       		 	matrix[0] = "_id";

	       		 	for (int i = 0; i < projection.length; i++) {
	       		 			matrix[i + 1] = projection[i];
	       		 	}

	       		 	cursor = new MatrixCursor(matrix);
	    	      
	                cursor.setNotificationUri(getContext().getContentResolver(), uri);
	   
					DradeRa fb = getDradeRa();
	                if (fb != null) {
	                	Event event = fb.getEventById(event_id);
	                	List<Vendor> vendors;

	                	// A vendor_id narrows the list to that single vendor, looked up across the
	                	// whole model rather than within the event.
	                	if (vendor_id != 0) {
	                		vendors = new ArrayList<Vendor>();
	                		Vendor v = fb.getVendorById(vendor_id);
	                		vendors.add(v);
	                	} else {
	                		vendors = fb.getVendors();
	                	}

	                	if (sortOrder != null) {
	                		if (sortOrder.compareTo("state") == 0) {
	                    		// The list is copied before sorting so the order of the model's
	                    		// own vendor list is left untouched.
	                    		vendors = new ArrayList<Vendor>(vendors);
	                            Collections.sort(vendors, new Comparator<Vendor>() {
	                    		    public int compare(Vendor lhs, Vendor rhs) {
	                    		        String ls = null;
	                    		        String rs = null;
	                    		        Location lloc = lhs.getLocation();
	                    		        Location rloc = rhs.getLocation();

	                    		        if (lloc != null)
	                    		        	ls = lloc.getState();
	                    		 
	                    		        if (rloc != null)
	                    		        	rs = rloc.getState();
	                    		 
	                    		        // Vendors are ordered by state name, and vendors without a
	                    		        // state go after those with one; two without compare
	                    		        // equal.
	                    		        return (ls != null && rs != null) ? ls.compareTo(rs) : ((rs != null) ? 1 : ((ls != null) ? -1 : 0));
	                    		    }});
	                    	} else if (sortOrder.compareTo("country") == 0) {
	                    		vendors = new ArrayList<Vendor>(vendors);
	                            Collections.sort(vendors, new Comparator<Vendor>() {
	                    		    public int compare(Vendor lhs, Vendor rhs) {
	                    		        String ls = null;
	                    		        String rs = null;
	                    		        Location lloc = lhs.getLocation();
	                    		        Location rloc = rhs.getLocation();

	                    		        if (lloc != null)
	                    		        	ls = lloc.getCountry();
	                    		 
	                    		        if (rloc != null)
	                    		        	rs = rloc.getCountry();
	                    		 
	                    		        return (ls != null && rs != null) ? ls.compareTo(rs) : ((rs != null) ? 1 : ((ls != null) ? -1 : 0));
	                    		    }});
	                    	} else if (sortOrder.compareTo("booth") == 0) {
	                    		vendors = new ArrayList<Vendor>(vendors);
	                            Collections.sort(vendors, new Comparator<Vendor>() {
	                    		    public int compare(Vendor lhs, Vendor rhs) {
	                    		    	String lb = lhs.getBooth();
	                    		    	String rb = rhs.getBooth();
	                    		    	
	                    		    	// Booths are ordered by their digits as in the item sort,
	                    		    	// but here vendors without a booth come first; "3"
	                    		    	// precedes "12" because 3 - 12 is negative.
	                    		    	if (lb == null && rb == null)
	                    		    	    return 0;
	                    		    	else if (lb != null && rb != null) {
	                    		    		   int i1 = extractInt(lb);
	                    		    		   int i2 = extractInt(rb);
	                    		    		   
	                    		    		   return (i1 - i2);
	                    		    	} else if (lb == null)
	                    		     		return -1;
	                    		     	else
	                    		     		return 1;
	                    		    }});
	                    	}
	                	}

	                	ListIterator<Vendor> iter = vendors.listIterator();

	                	while (iter.hasNext())
	                	{
	                		Vendor vendor = iter.next();

	                		// The tagged filter asks whether any of the vendor's items is tagged.
	                		if (!tagged || vendorIsTagged(vendor)) {
	                			if (vendorMatches(vendor, pattern, itemType))
	                				addVendorToCursor(cursor, vendor, projection, event);
	                		}
	                	}
	                }
	             }

	            // The cursor comes back even with no model, empty but carrying its notification
	            // URI.
	            return cursor;

	        case VENDOR_ID:
	           { 
					DradeRa fb = getDradeRa();
	                if (fb != null) {
	                	int vendor_id = Integer.parseInt(uri.getLastPathSegment());

	                    Vendor vendor = fb.getVendorById(vendor_id);

	            		if (vendor != null) {
	            			String[] matrix = new String[projection.length + 1];

	                      	matrix[0] = "_id";

	                      	for (int i = 0; i < projection.length; i++) {
	                      			matrix[i + 1] = projection[i];
	                      	}

	                      	cursor = new MatrixCursor(matrix);
	                      	
	                      	cursor.setNotificationUri(getContext().getContentResolver(), uri);
	     
	                      	// No event is passed, so voting reads 0 on this single-vendor URI.
	                      	addVendorToCursor(cursor, vendor, projection, null);

	                      	return cursor;
	                      }
	                   }

	               break;
	           }

	        case ITEM_ID:
	           { 
					DradeRa fb = getDradeRa();
	                if (fb != null) {
	                	int item_id = Integer.parseInt(uri.getLastPathSegment());

	                	Item item = fb.getItemById(item_id);

	            		if (item != null) {
	            			String[] matrix = new String[projection.length + 1];

	                      	matrix[0] = "_id";

	                      	for (int i = 0; i < projection.length; i++) {
	                      			matrix[i + 1] = projection[i];
	                      	}

	                      	cursor = new MatrixCursor(matrix);
	      
	                      	cursor.setNotificationUri(getContext().getContentResolver(), uri);

	                    	addItemToCursor(cursor, item, projection, null);
	                      	return cursor;
	                       }
	                   }
	                break;
	           }

	        case EVENT_VENDOR:
	           { // We rely on it being an event 	                 
					DradeRa fb = getDradeRa();

	                if (fb != null) {
	              		List<String> segments = uri.getPathSegments();
	              		// For events/5/vendors/9 the event id is third from last, giving 5, and
	              		// the vendor id comes from the last segment, giving 9.
	              		int event_id = Integer.parseInt(segments.get(segments.size() - 3));
	                	int vendor_id = Integer.parseInt(uri.getLastPathSegment());

	                    Event event = fb.getEventById(event_id);

	                    Vendor vendor = fb.getVendorById(vendor_id);

		                // The row is only built when both exist; the vendor is found across the
		                // whole model and is not checked for membership in the event.
		                if (event != null && vendor != null) {
		              		String[] matrix = new String[projection.length + 1];

		                	matrix[0] = "_id";

		                	for (int i = 0; i < projection.length; i++) {
		                			matrix[i + 1] = projection[i];
		                	}

		                	cursor = new MatrixCursor(matrix);
		      
		                	cursor.setNotificationUri(getContext().getContentResolver(), uri);

		               		addVendorToCursor(cursor, vendor, projection, event);
		               		return cursor;
		                    }
		               }
	                break;
	           }

	        case EVENT_ITEMS:
	           { 	
	        	   return queryItems(uri, projection, selection, selectionArgs, sortOrder);
	           }

	        case EXPORT_ITEMS:
	           { 	
	        	   return queryExportItems(uri, projection, selection, selectionArgs, sortOrder);
	           }

	        case EVENT_EVENTS:
	           {
	         	 	boolean tagged = false;
	        	 	Pattern pattern = null;
	        	 	long venue_id = 0;
	        	 	Date now = new Date();

	        	 	if (selection != null) {
	        	 		if (selection.compareTo("tagged=?") == 0) {
	        	 			if (selectionArgs != null) {
	        	 				String arg = selectionArgs[0];
	        	 				if (Integer.parseInt(arg) == 1)
	        	 					tagged = true;
	        	 				else
	        	 					tagged = false;
	        	 			}
	        	 		} else if (selection.compareTo("venue_id=?") == 0) {
	        	 			if (selectionArgs != null) {
	        	 				String arg = selectionArgs[0];
	        	 				venue_id = Long.parseLong(arg);
	        	 			}
	        	 		} else if (selection.compareTo("expired=?") == 0) {
	        	 			if (selectionArgs != null) {
	        	 				String arg = selectionArgs[0];
	        	 				if (Long.parseLong(arg) != 0) {
		        	        	 	long expired = now.getTime();

		        	        	 	now = new Date(expired + (1000 * 60 * 60 * 12));	// 12 hours in future
	        	 				}
	        	 			}
	        	 		}
	        	 	}

	        	 	// Any sortOrder other than "venue" is quoted as search text for eventMatches.
	        	 	if (sortOrder != null) {
	        	 		if (sortOrder.compareTo("venue") != 0)
	        	 			pattern = Pattern.compile(Pattern.quote(sortOrder), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	        	 	}

	        	 	List<String> segments = uri.getPathSegments();
	                int event_id = Integer.parseInt(segments.get(segments.size() - 2));

	           	String[] matrix = new String[projection.length + 1];

	       		 	matrix[0] = "_id";

	       		 	for (int i = 0; i < projection.length; i++) {
	       		 			matrix[i + 1] = projection[i];
	       		 	}

	       		 	cursor = new MatrixCursor(matrix);
		      
	                cursor.setNotificationUri(getContext().getContentResolver(), uri);

					DradeRa fb = getDradeRa();
	                if (fb != null) {
	                	List <Location> venues;
	                	List <Event> events;

	                	if (venue_id == 0)
	                		venues =  fb.getVenues();

	                	if (sortOrder != null) {
	                		if (sortOrder.compareTo("venue") == 0) {
	                		}
	                	}

	                	// A venue filter lists that venue's events; otherwise the children of the
	                	// event in the URI are listed.
	                	if (venue_id != 0)
	                		events = fb.getVenueEvents(venue_id);
	                	else
	                		events = fb.getEvents(event_id);

	                	if (events != null) {
	                		// As in EVENTS, the returned list is sorted in place, then filtered by
	                		// tag and search text.
	                		Collections.sort(events);

	                		ListIterator<Event> iter = events.listIterator();

	                		while (iter.hasNext())
	                		{
	                			Event event = iter.next();

	                			boolean add = true;

	                			if (tagged) {
	                				String ukey = event.getKey();
	                				assert ukey != null;

	                				add = event_todo.getBoolean(ukey, false);
	                			}

	                			if (add && eventMatches(event, pattern))
	                				addEventToCursor(cursor, event, projection);
	                		}
	                	}
	             }

	            return cursor; 
	        }

	        // Returns one row in a single "map" column holding the event's map data; there is no
	        // _id column and no notification URI.
	        case EVENT_MAP:
	        {
	        	List<String> segments = uri.getPathSegments();
	        	long event_id = Long.parseLong(segments.get(segments.size() - 2));

	        	DradeRa fb = getDradeRa();
	        	
	        	if (fb != null) {
	        		Event event = fb.getEventById(event_id);
	        		
	        		if (event != null) {
	            		String[] matrix = new String[1];
	            		matrix[0] = "map";

	            		cursor = new MatrixCursor(matrix);	        		

	            		MatrixCursor.RowBuilder row = cursor.newRow();
	            		row.add(event.getMapData());

	            		return cursor;
	        		}
	        	}

	        	break;
	        }
	        
	        case EVENT_MAP_IMAGE:
	        {
	        	List<String> segments = uri.getPathSegments();
	        	// events/#/map/image puts the event id third from last; the row holds the event's
	        	// map URL in an "image" column.
	        	long event_id = Long.parseLong(segments.get(segments.size() - 3));

	        	DradeRa fb = getDradeRa();
	        	
	        	if (fb != null) {
	        		Event event = fb.getEventById(event_id);
	        		
	        		if (event != null) {
	            		String[] matrix = new String[1];
	            		matrix[0] = "image";

	            		cursor = new MatrixCursor(matrix);
	        		
	            		MatrixCursor.RowBuilder row = cursor.newRow();
	            		row.add(event.getMapURL());

	            		return cursor;
	        		}
	        	}
	        	
	        	break;
	        }

	        // Despite the URI name, spirit styles are listed too, without the srm value, and
	        // styles of any other type are skipped. SparseArray keeps keys ascending, so rows come
	        // out in style-id order; no notification URI is set.
	        case BEER_STYLES:
	        	{
	            	String[] matrix = new String[projection.length + 1];

	            	matrix[0] = "_id";

	            	for (int i = 0; i < projection.length; i++) {
	            		matrix[i + 1] = projection[i];
	            	}

	            	cursor = new MatrixCursor(matrix);

	                DradeRa fb = getDradeRa();
	                if (fb == null)
	                	return cursor;

	                SparseArray<Style> styles = fb.getStyles();
	                int n_styles = styles.size();
	                
	                for (int i = 0; i < n_styles; i++) {
	                	int key = styles.keyAt(i);
	                	Style style = styles.get(key);
	                	
	                	if (style.type.equals("BeerStyle")) {
	                		addBeerStyleToCursor(cursor, (BeerStyle)style, projection);
	                	} else if (style.type.equals("SpiritStyle")) {
	                		addStyleToCursor(cursor, style, projection);
	                	}
	                }

	                return cursor;
	        		}
	        case EVENT_CONTESTS:
	        {
	        	String query_type = null;

	        	// An optional "type=?" clause keeps contests of one type only.
	        	if (selection != null && selectionArgs != null) {
	        		if (selection.compareTo("type=?") == 0)
	        			query_type = selectionArgs[0];
	        	}

	        	List<String> segments = uri.getPathSegments();
	           	int event_id = Integer.parseInt(segments.get(segments.size() - 2));

	           	String[] matrix = new String[projection.length + 1];

	       		matrix[0] = "_id";

	       		for (int i = 0; i < projection.length; i++) {
	       			matrix[i + 1] = projection[i];
	       		}

	       		cursor = new MatrixCursor(matrix);
	      
	           	cursor.setNotificationUri(getContext().getContentResolver(), uri);

	           	DradeRa fb = getDradeRa();
	           	
	           	if (fb != null) {
	           		Event event = fb.getEventById(event_id);
	           		
	           		if (event != null) {
	           			List <Contest> contests = event.getContests();

	           			Date now = new Date();

	           			// Contests are sorted in place by their natural order.
	           			Collections.sort(contests);

	           			ListIterator<Contest> iter = contests.listIterator();
	           			while (iter.hasNext())
	           			{
	           				Contest contest = iter.next();
				           	boolean add = true;

				           	if (query_type != null) {
				           		if (query_type.compareTo(contest.getType()) != 0)
				           			add = false;
				           	}

		           			Date start = contest.getStart();
		           			Date end = contest.getEnd();

		           			// Only contests open right now are listed; before and after are
		           			// strict, so a contest whose start or end equals the current time
		           			// still passes.
		           			if (now.before(start) || now.after(end))
		           				add = false;

	           				if (add) {
	           					MatrixCursor.RowBuilder row = cursor.newRow();
	           					row.add(Long.valueOf(contest.getId()));
	           					for (int j = 0;  j < projection.length; j++)
	           					{
	           						String key = projection[j];

	           						if (key.equals("title"))
	           							row.add(contest.getTitle());
	           				        else if (key.equals("type"))
	           				           	row.add(contest.getType());
	           				        else if (key.equals("start"))
	           				        	row.add(Long.valueOf(contest.getStart().getTime()));
	           				        else if (key.equals("end"))
	           				        	row.add(Long.valueOf(contest.getEnd().getTime()));
	           				        else
	           				        	assert false;
	           					}
	           				}
	           			}
	           		}
	           	}
	           	return cursor;
	        }

	        case EVENT_ITEM:
	        { 
	    	   DradeRa fb = getDradeRa();
	           if (fb != null) {
	           		List<String> segments = uri.getPathSegments();
	           		// The event id is third from last in events/#/items/#; the item itself is
	           		// looked up across the whole model.
	           		long event_id = Long.parseLong(segments.get(segments.size() - 3));			// event id
	           		int item_id = Integer.parseInt(uri.getLastPathSegment());

	           		Item item = fb.getItemById(item_id);

	           		if (item != null) {
		           		Event event = getDradeRa().getEventById(event_id);
	          			String[] matrix = new String[projection.length + 1];

	            		matrix[0] = "_id";

	            		for (int i = 0; i < projection.length; i++) {
	            				matrix[i + 1] = projection[i];
	            		}

	            		cursor = new MatrixCursor(matrix);
	      
	            		cursor.setNotificationUri(getContext().getContentResolver(), uri);

	            		// Passing the event lets the voting column report an "EventVendorItem"
	            		// contest; an unknown event id gives null and so 0.
	            		addItemToCursor(cursor, item, projection, event);
	            		return cursor;
	              }
	            }

	           break;
	        }
	   	     
	        case TODO_LIST:
	           { 
	        	 	// Type 0 lists tagged vendors, 1 tagged items and 2 tagged events; any other
	        	 	// value gives an empty cursor.
	        	 	int type = 0;
	    		  	
	        	 	if (selection != null && selectionArgs != null) {
	        	 		if (selection.compareTo("type=?") == 0) {
	        	 			type = Integer.parseInt(selectionArgs[0]);
	    	 		}
	        	 	}

	        	 	String[] matrix = new String[projection.length + 1];

	        	 	matrix[0] = "_id";

	        	 	for (int i = 0; i < projection.length; i++) {
	        	 		matrix[i + 1] = projection[i];
	        	 	}

	        	 	cursor = new MatrixCursor(matrix);

	        	 	cursor.setNotificationUri(getContext().getContentResolver(), uri);

					DradeRa fb = getDradeRa();
					if (fb != null) {
						if (type == 0) {
							// Rows follow the map's iteration order, which getAll does not define,
							// and keys the current model cannot resolve are skipped.
							Map<String, ?> items = vendor_todo.getAll();
							for(Map.Entry<String,?> entry : items.entrySet()){
								String key = entry.getKey();
								// The getBoolean check keeps only entries that read true; insert
								// stores no false values, so in practice this keeps every entry.
								if (vendor_todo.getBoolean(key, false)) {
									Vendor vendor = fb.getVendorByKey(key);
									if (vendor != null)
										addVendorToCursor(cursor, vendor, projection, null);
								}
							}
						} else if (type == 1) {
							Map<String, ?> items = item_todo.getAll();
							for(Map.Entry<String,?> entry : items.entrySet()){
								String key = entry.getKey();
								if (item_todo.getBoolean(key, false)) {
									Item item = fb.getItemByKey(key);
									if (item != null)
										addItemToCursor(cursor, item, projection, null);
								}
							}
						} else if (type == 2) {
							Map<String, ?> items = event_todo.getAll();
							for(Map.Entry<String,?> entry : items.entrySet()){
								String key = entry.getKey();
								if (event_todo.getBoolean(key, false)) {
									Event event = fb.getEventByKey(key);
									if (event != null)
										addEventToCursor(cursor, event, projection);
								}
							}
						}
	        	 	}
	           }

	            return cursor;

	    	default:
	       	break; 
	    }
        
        // null tells the resolver the URI matched nothing or named a missing object.
        return null;
    }
    
	/**
	 * No rows are ever updated; writes go through insert instead.
	 */
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
	}

	/**
	 * Toast text shown when a new data version starts downloading; set in onCreate.
	 */
	private String string_updating;

	/**
	 * Joins with dots, so ("fest", "data", "json") gives "fest.data.json"; the download and load
	 * use the same call so both work on the same files.
	 */
	private final String buildLocalFilename(String name, String type, String ext) {
	   return name + "." + type + "." + ext;
	}

	/**
	 * Downloads the URL into a private app file of that name, replacing any earlier copy. Every
	 * exception is swallowed: a failure before the output opens leaves the previous file as it
	 * was. copyFile closes both streams, and the connection is released in finally.
	 */
	private void getFile(Uri uri, String type, String ext) {   
	   HttpURLConnection connection = null;
	   try {
	      String fullPath = uri.toString();
	      URL url = new URL(fullPath);
	      
	      connection = (HttpURLConnection) url.openConnection();
	      String name = buildLocalFilename(fest_name, type, ext);
	      InputStream inputStream = new BufferedInputStream(connection.getInputStream());
	      OutputStream outputStream = getContext().openFileOutput(name, Context.MODE_PRIVATE);
	      copyFile(inputStream, outputStream);
	   } catch (Exception e ) {}
	   finally {
	      if (connection != null)
	         connection.disconnect();
	   }
	}
	
	/**
	 * Reads a whole private file as UTF-8 in 1 KB chunks; a missing or unreadable file gives null,
	 * which callers treat as having no cached data.
	 */
	private String readFile(String name) {
	   try {
	      InputStream inputStream = getContext().openFileInput(name);
	      BufferedReader reader = new BufferedReader(   new InputStreamReader(inputStream, "UTF-8"));
	      Writer writer = new StringWriter();
	      char[] buffer = new char[1024];
	      
	      while (true) {
	          int n = reader.read(buffer);
	
	          if (n <= 0)
	             break;
	          writer.write(buffer, 0, n);
	      }

	      inputStream.close();
              return writer.toString();
	   } catch (IOException e ) {
	      return null;
	   }
	}

	/**
	 * Converts "lat" and "lon" degrees to the integer microdegrees GeoPoint expects, truncating:
	 * 12.5 becomes 12500000. A missing or non-numeric key gives null.
	 */
	private GeoPoint jsonToGeoPoint(JSONObject object) {
		GeoPoint result = null;

		try {
			double d_longitude = object.getDouble("lon");
			double d_latitude = object.getDouble("lat");

			int longitude = (int)(d_longitude * 1E6);
			int latitude = (int)(d_latitude * 1E6);
			
			return new GeoPoint(latitude, longitude);
		} catch (Exception e) {
			;
		}

		return result;
	}

	/**
	 * Returns false without starting anything when there is no active or connecting network; true
	 * only means a DownloadTask was started, not that the data changed.
	 */
	boolean downloadData() {
	   boolean result = true;
	   ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	   if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	      DownloadTask task = new DownloadTask();
	      task.execute(new String[] { fest_name });
	   } else
	      result = false;

	   return result;
	}

	/**
	 * Copies in 1 KB chunks and then flushes; the finally block closes both streams even when a
	 * read or write throws, so this method takes ownership of the streams it is handed.
	 */
	protected final void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
	   byte[] buffer = new byte[1024];

	   try {
	      while (true) {
	         int n = inputStream.read(buffer);

	         if (n <= 0)
	            break;
	         outputStream.write(buffer, 0, n);
	      }

	      outputStream.flush();
	   } finally {
	      outputStream.close();
	      inputStream.close();
	   }
	}

	/**
	 * The fields are written in doInBackground and read in onPostExecute; AsyncTask runs
	 * onPostExecute on the main thread after the background work has finished, so those writes are
	 * visible there.
	 */
	private class DownloadTask extends AsyncTask<String, Void, DradeRa> {

	   int d_version = 0;
	   JSONObject info = null;
	   JSONObject map = null;

		@Override
		protected DradeRa doInBackground(String... names) {
	         String name = names[0];
	         String infoName = DataProvider.this.buildLocalFilename(name, "info", "json");
		     String data_url = String.format(DataProvider.this.data_uri, fest_name);
		     String version_url = String.format(DataProvider.this.version_uri, fest_name);

	         // The version file is saved under the same "info.json" name load reads at startup, so
	         // the next launch knows which version is cached.
	         DataProvider.this.getFile(Uri.parse(version_url), "info", "json");
	         String infoString = DataProvider.this.readFile(infoName);

	         if (infoString != null) {
		        try {
		           info = new JSONObject(infoString);
		           JSONObject event = info.getJSONObject("event");
		           // An unreadable or malformed version file leaves d_version at 0 and info
		           // possibly set.
		           d_version = event.getInt("data_version");
		        } catch (Exception e) {
		           ;
		        }
	         }

	         // The data file is fetched only when the versions differ; for example a stored 7
	         // against a server 8 toasts, downloads and parses. When they match, null is returned
	         // even with no model loaded, because the inner test fails.
	         if (d_version != data_version || DataProvider.this.dradeRa == null) {
	            if (d_version != data_version) {
	            	// ToastTask is used because doInBackground runs off the main thread, where a
	            	// Toast cannot be shown.
	            	new ToastTask().execute(string_updating);
	            	
	               getFile(Uri.parse(data_url), "data", "json");
			       try {
			          String path = DataProvider.this.buildLocalFilename(name, "data", "json");
			          String dataString = readFile(path);
			          DradeRa buddy = new DradeRa();
			          // parse can throw IOException; it is caught and the method falls through to
			          // return null, so the current model stays in place.
			          buddy.parse(dataString);

		              return buddy;
			       } catch (IOException e) {
			       }
                }
	        }
            return null;
		}

		    @Override
		    protected void onPostExecute(DradeRa result) {
		       if (info != null)
		          DataProvider.this.setInfoData(info);
		       if (map != null)
		          DataProvider.this.setMapData(map);
		       if (result != null)
		          DataProvider.this.setInstance(result);
		    }
   	}
	
    /**
     * doInBackground only hands its string through so that onPostExecute can show the Toast on the
     * main thread.
     */
    private final class ToastTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... names) {
            return names[0];
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
        }
     }

    /**
     * Loads the cached data, info and map files in that order, then starts a download. Reading
     * info first sets data_version to the cached value, so the download skips refetching the data
     * when the server's version has not changed.
     */
    void load() {
        String data_path = buildLocalFilename(fest_name, "data", "json");
        String info_path = buildLocalFilename(fest_name, "info", "json");
        String map_path = buildLocalFilename(fest_name, "map", "json");
        
        File file = getContext().getFileStreamPath(data_path);
        
        // The data file is checked with exists because read would otherwise parse a null string;
        // info and map rely on readFile returning null instead.
        if (file.exists()) 
           read(data_path);

        String infoString = readFile(info_path);
        
        if (infoString != null) {
		   try {
		      JSONObject info = new JSONObject(infoString);

              setInfoData(info);
           } catch (Exception e) {
              ;
           }
        }
        
        String mapString = readFile(map_path);
        
        if (mapString != null) {
	   		try {
   				JSONObject info = new JSONObject(mapString);

				setMapData(info);
			} catch (Exception e) {
				;
			}
        }

        downloadData();
    }

	/**
	 * Parses a cached data file and installs it; an IOException is swallowed, leaving the model as
	 * it was.
	 */
	void read(String name) {
	   try {
	       String dataString = readFile(name);

	       DradeRa fb = new DradeRa();
	       fb.parse(dataString);
           setInstance(fb);
	   }
	   catch (IOException e) {}
	}

    /**
     * Posts one rating to the server. The URL is the rating_url resource followed by the item id
     * and "/rate", so item 42 appends "42/rate". The form carries the device's ANDROID_ID as
     * user_uuid and the rating, the response is not read and any exception is swallowed.
     */
    public class RatingTask extends AsyncTask<Integer, Void, Void> {
    	
        @Override
        protected Void doInBackground(Integer... params) {
        	String rating_url = getContext().getString(R.string.rating_url);
        	rating_url += Integer.toString(params[0]) + "/rate";

         	String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID); 

        	List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        	pairs.add(new BasicNameValuePair("user_uuid", android_id));
        	pairs.add(new BasicNameValuePair("rating", Integer.toString(params[1])));
        	
        	try {
        		// Create a new HttpClient and Post Header
        		HttpClient httpclient = new DefaultHttpClient();
        		HttpPost httppost = new HttpPost(rating_url);
        	    httppost.setEntity(new UrlEncodedFormEntity(pairs));
        	   // Execute HTTP Post Request
        	    httpclient.execute(httppost);
        	} catch (Exception e) {}

        	return null;
    	}
    }

    /**
     * Posts one vote. The voting_url resource takes two format arguments, filled with the event id
     * and contest id, and the form carries ANDROID_ID as user_uuid and the candidate id. The
     * status and body are read but not used, and any exception is swallowed.
     */
    public class VotingTask extends AsyncTask<ArrayList<Long>, Void, Void> {
    	
	    @Override
        protected Void doInBackground(ArrayList<Long>... params) {
	    	ArrayList<Long> args = params[0];

	    	String url = getContext().getString(R.string.voting_url);

	    	url = String.format(url, args.get(0).toString(), args.get(1).toString());

	    	String candidate_id = args.get(2).toString();

	        String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID); 

	        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	    	pairs.add(new BasicNameValuePair("user_uuid", android_id));
	    	pairs.add(new BasicNameValuePair("candidate_id", candidate_id));

	        // Create a new HttpClient and Post Header
        	try {
        		HttpClient httpclient = new DefaultHttpClient();
        		HttpPost httppost = new HttpPost(url);
        		httppost.setEntity(new UrlEncodedFormEntity(pairs));

        		HttpResponse response = httpclient.execute(httppost);
        		response.getStatusLine().getStatusCode();
        		           
        		EntityUtils.toString(response.getEntity());
        	} catch (Exception e) {}

        	return null;
	    }
   }
    
	/**
	 * SQLite helper for tags.db, whose tags table has the composite key (id, type), so each id and
	 * type pair can appear once. The database file is only created when first opened, and onCreate
	 * runs only then.
	 */
	public class TagDataHelper extends SQLiteOpenHelper {

		public static final String TABLE_TAGS = "tags";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_TYPE = "type";

		private static final String DATABASE_NAME = "tags.db";
		/**
		 * Raising the version triggers onUpgrade, which drops the tags table and recreates it
		 * empty, so every stored row is lost.
		 */
		private static final int DATABASE_VERSION = 1;

		// Database creation sql statement
		private static final String DATABASE_CREATE = "create table tags (id INTEGER NOT NULL, type INTEGER NOT NULL, PRIMARY KEY (id, type));";

		public TagDataHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drop then create, so an upgrade keeps no rows from the previous schema.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS);
			onCreate(db);
		}
	} 

}
