/*
 * Shows the events below a parent event as a list loaded from the content provider, with a search
 * box in the action bar and a tag toggle on each row. onActivityCreated builds the adapter and
 * starts loader 0. onCreateLoader builds the query from the fragment's event_id argument, the
 * selection and the current filter, and onLoadFinished hands the cursor to the adapter. search and
 * resetFilter change m_filter and restart that loader. The adapter keeps column indices and label
 * strings in static fields shared by every instance, and groups rows under day headers by looking
 * at the previous row.
 */
package com.dradera.core;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class EventListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Column positions in the loader's cursor, looked up in newView while nameColumnIndex is still
	 * 0 and then read by bindView for every row.
	 */
	private static int nameColumnIndex = 0;
	private static int venueColumnIndex;
	private static int startColumnIndex;
	private static int endColumnIndex;
	private static int allDayColumnIndex;
	private static int allWeekColumnIndex;
	private static int taggedColumnIndex;
	/**
	 * Labels read from resources in onActivityCreated, before the adapter is created, so bindView
	 * can use them.
	 */
	private static String string_close = null;
	private static String string_all_day = null;
	private static String string_all_week = null;
	/**
	 * Menu item id used both when adding the search item and when finding it again to collapse it.
	 */
	private static final int ACTION_SEARCH = 1;
	private static final int ACTION_FILTER = 2;
	String m_selection;
	String[] m_selectionArgs;
	/**
	 * Current search text; null means no search, which is what resetFilter checks.
	 */
	String m_filter;
	EventItemAdapter m_adapter;
	SearchView m_searchView;
	MenuItem m_searchItem;
	
	@Override
	public void onResume() {
		super.onResume();
		// Tells the existing loader that its content changed so it reloads, which shows changes
		// made while the fragment was hidden; before onActivityCreated has run there is no loader
		// yet.
		Loader<Cursor> loader = getLoaderManager().getLoader(0);
		if (loader != null )
			loader.onContentChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu is called to add the search item.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.eventlist, container, false);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		m_searchItem = menu.add(Menu.NONE, ACTION_SEARCH, 0, "Search");
		m_searchItem.setIcon(R.drawable.ic_action_search);
		m_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		Activity activity = getActivity();

		// The search view uses the action bar's themed context so it matches the bar's styling.
		m_searchView = new SearchView(activity.getActionBar().getThemedContext());
		m_searchView.setQueryHint(getString(R.string.search_event));
		m_searchItem.setActionView(m_searchView);
		
		m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
		    	// Each keystroke restarts the loader, so the list filters as the user types.
		    	search(newText);
				return true;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				MenuItem item = menu.findItem(ACTION_SEARCH);
				item.collapseActionView();
				// Returning false leaves the SearchView to run its default submit handling after
				// the item is collapsed.
				return false;
			}
		});
		
		m_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the search box collapses it and empties the query.
				if ( ! hasFocus ) {
					MenuItem item = menu.findItem(ACTION_SEARCH);
					item.collapseActionView();
					m_searchView.setQuery("", false);
				}
			}
		});
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setFastScrollEnabled(true);

		string_close = getString(R.string.time_close);
		string_all_day = getString(R.string.time_allDay);
		string_all_week = getString(R.string.time_allWeek);
		String[] from = new String[] { "name" }; 
		int[] to = new int[] { R.id.name };
		// The adapter starts without a cursor; it gets one in onLoadFinished.
		m_adapter = new EventItemAdapter(getActivity(), R.layout.event_list_item, from, to);
		setListAdapter(m_adapter);
		// Started after setListAdapter because onLoadFinished swaps the cursor into m_adapter.
		getLoaderManager().initLoader(0, savedInstanceState, this);
	}
	
	public void resetFilter() {
        // Restarts only when a filter is set, so clearing an empty filter does not reload.
        if ( m_filter != null )
        	search(null);
	}
	
    public void search(String newFilter) {
        m_filter = newFilter;
        // restartLoader drops the old loader and calls onCreateLoader again, which reads the new
        // m_filter.
        getLoaderManager().restartLoader(0, null, this);
    }

	@Override
	public void onListItemClick(ListView listView, View view,
			int position, long id) {
		// Clicks that land on the tag button are left to its own listener.
		if ( view.getId() != R.id.tagged ) {
			// Rows with id 0 open nothing; otherwise the detail screen gets the row id, this
			// list's event_id argument as the parent, and the caller name.
			if ( id != 0 ) {
				Intent intent = new Intent(getActivity(), EventDetailActivity.class);
				intent.putExtra("event_id", id);
				long event_id = getArguments().getLong("event_id", 0);
				intent.putExtra("parent_event_id", event_id);
				intent.putExtra("caller", "eventlist");
				startActivity(intent);
			}
		}
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		long event_id = 0;
		Bundle bundle = getArguments();
		// Without arguments the query falls back to event id 0.
		if ( bundle != null )
			event_id = bundle.getLong("event_id", 0);

		String providerName = getString(R.string.provider_authority);
		// By default only rows whose expired column is 0 are listed, unless m_selection and
		// m_selectionArgs replace both.
		String selection = "expired=?";
		String[] selectionArgs = { Integer.toString(0) };
		if ( m_selection != null ) {
			selection = m_selection;
			selectionArgs = m_selectionArgs;
		}
		
		String uri_string = "content://" + providerName + "/events/" + Long.toString(event_id) + "/events";
		// m_filter goes in the sort-order argument of CursorLoader, so the search text reaches the
		// provider in that position.
		CursorLoader loader = new CursorLoader(getActivity(), Uri.parse(uri_string),
				new String[] { "name", "venue", "start", "end", "allDay", "allWeek", "tagged" },
				selection, selectionArgs,
				m_filter);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns its cursors and closes them.
		m_adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor before the loader closes it, so the list no longer reads from it.
		m_adapter.swapCursor(null);
	}

	class EventItemAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;

		/**
		 * Holds the row's child views so bindView does not call findViewById for each row.
		 */
		private class EventViewHolder {
			TextView header;
			TextView name;
			TextView venue;
			TextView time;
			Button tag;
		}

		public EventItemAdapter(Context context, int layout, String[] from, int[] to) {
			// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content
			// changes.
			super(context, layout, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// init column indices
			if ( nameColumnIndex == 0 ) {
				nameColumnIndex = cursor.getColumnIndex("name");
				nameColumnIndex = cursor.getColumnIndex("name");
				venueColumnIndex = cursor.getColumnIndex("venue");
				startColumnIndex = cursor.getColumnIndex("start");
				endColumnIndex = cursor.getColumnIndex("end");
				allDayColumnIndex = cursor.getColumnIndex("allDay");
				allWeekColumnIndex = cursor.getColumnIndex("allWeek");
				taggedColumnIndex = cursor.getColumnIndex("tagged");
			}

			View v = inflater.inflate(R.layout.event_list_item, parent, false);
			EventViewHolder holder = new EventViewHolder();
			holder.header = (TextView)v.findViewById(R.id.separator);
			holder.name = (TextView)v.findViewById(R.id.name);
			holder.venue = (TextView)v.findViewById(R.id.venue);
			holder.time  = (TextView)v.findViewById(R.id.time);
			holder.tag  = (Button)v.findViewById(R.id.tagged);
			holder.tag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Button b = (Button)v;
					boolean tagged = ! b.isSelected();
					b.setSelected(tagged);

					long event_id = (Long)b.getTag();
					String providerName = getString(R.string.provider_authority);
					Uri items_uri = Uri.parse("content://" + providerName + "/events/" + Long.toString(event_id));

					ContentValues values = new ContentValues();
					values.put("tagged", tagged);
					mContext.getContentResolver().insert(items_uri, values);
				}
			});
			// The holder is stored on the row so bindView can get it back when the view is
			// recycled.
			v.setTag(holder);
			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			EventViewHolder holder = (EventViewHolder)v.getTag();

			long event_id = cursor.getLong(0);
			String name = cursor.getString(nameColumnIndex);
			String venue = cursor.getString(venueColumnIndex);
			
			long startTime = cursor.getLong(startColumnIndex);
			long endTime = cursor.getLong(endColumnIndex);
			
			boolean allDay = cursor.getInt(allDayColumnIndex) != 0;
			boolean allWeek = cursor.getInt(allWeekColumnIndex) != 0;
			boolean tagged = cursor.getInt(taggedColumnIndex) != 0;
			Date now = new Date();

			Date start = new Date(startTime);
			Date end = null;
			if ( endTime != 0 )
				end = new Date(endTime);
			
			v.setVisibility(View.VISIBLE);
			// Rows that started before now use the expired style unless they are all-day.
			if ( start.compareTo(now) < 0 
					&& ! allDay)
				holder.name.setTextAppearance(context, R.style.EventItemLabelExpired);
			else
				holder.name.setTextAppearance(context, R.style.EventItemLabelNormal);

			// start time of the previous row, to decide on a day header
			long prevTime = 0;
			boolean prev_allWeek = false;
			
			// The previous row's start and all-week flag decide whether this row opens a new
			// group; the cursor is moved forward again because the adapter expects it on the
			// current row.
			long pos = cursor.getPosition();
			if ( pos > 0 && 
				 cursor.moveToPrevious() ) {
				prevTime = cursor.getLong(startColumnIndex);
				prev_allWeek = cursor.getInt(allWeekColumnIndex) != 0;
				cursor.moveToNext();
			}
			
			Calendar c1 = Calendar.getInstance();
			c1.setTime(start);

			Calendar c2 = Calendar.getInstance();
			// without an end, or with an end on another day, show only the start time
			if ( endTime == 0 ) {
				endTime = startTime;
			}
			else if ( startTime != endTime ) {
				// Example: a start at 20:00 and an end at 02:00 the next day fall on different
				// days of the year, so endTime becomes startTime.
				c2.setTime(new Date(endTime));
				if ( c1.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR) )
					endTime = startTime;
			}

			// c2 now holds the previous row's start; at position 0 it is not used because pos == 0
			// already decides.
			c2.setTime(new Date(prevTime));

			// A header appears on the first row, when the day of year changes, or when rows switch
			// between all-week and dated.
			if ( pos == 0 ||
				 c1.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR) ||
				 allWeek != prev_allWeek  ) {
				holder.header.setVisibility(View.VISIBLE);
				if ( allWeek ) {
					holder.header.setText(string_all_week);
				}
				else {
					String header = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
					holder.header.setText(header);
				}
			}
			else {
				holder.header.setVisibility(View.GONE);
			}

			// All-week wins over all-day; otherwise the time range is formatted, and a single time
			// gets the close label appended, as in "20:00 - " followed by string_close.
			String time = "";
			if ( allWeek )
				time = string_all_week;
			else if ( allDay )
				time = string_all_day;
			else {
				time = DateUtils.formatDateRange(context, startTime, endTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
				if ( endTime == startTime )
					time = time + " - " + string_close;
			}

			holder.name.setText(name);
			holder.venue.setText(venue);
			holder.time.setText(time);
			holder.tag.setSelected(tagged);
			// The tag button's click listener reads this value back as a Long.
			holder.tag.setTag(event_id);
		}
	}
}
