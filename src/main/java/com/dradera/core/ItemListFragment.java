/*
 * Shows the items of one event from a content provider and lets the user search, filter, sort,
 * tag, open and share them. The fragment arguments give the event id and item type. onCreateLoader
 * builds the URI, selection terms and arguments from the search text, the tagged and favorites
 * flags, the item type and any enabled filters in filter_bundle. search, setFilter and the sort
 * spinner each restart loader 0 so the query is rebuilt. onLoadFinished hands the cursor to the
 * inner adapter, which caches column indices and fills a view holder for each row. filter_bundle
 * is restored in onActivityCreated before the loader starts.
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {

	/**
	 * Request code given to the filter dialog through setTargetFragment.
	 */
	private static final int ITEM_FILTER_FRAGMENT = 1;
    /**
     * Menu item ids, added in onCreateOptionsMenu and matched in onOptionsItemSelected; they are a
     * separate id space from the request code above.
     */
    private static final int ACTION_SEARCH = 1;
	private static final int ACTION_FILTER = 2;
    private static final int ACTION_SHARE = 3;

	/**
	 * Each instance keeps its own indices, as Beer and Spirit lists have different columns. They
	 * are filled on the first newView call and then read by bindView. srmColumnIndex is -1 when
	 * the cursor has no srm column.
	 */
	private int nameColumnIndex = 0;
	private int vendorColumnIndex = 0;
	private int styleColumnIndex = 0;
	private int glassColumnIndex = 0;
	private int tagsColumnIndex = 0;
	private int srmColumnIndex = 0;
	private int boothColumnIndex = 0;
	private int ratingColumnIndex = 0;
	private int tapTimeColumnIndex = 0;
	private int taggedColumnIndex = 0;

	/**
	 * Read from the "itemType" argument in onCreateLoader and passed on to the detail activity; it
	 * chooses which projection the loader asks for.
	 */
	private String m_itemType;
	private MenuItem m_searchItem;
	private SearchView m_searchView;
	/**
	 * Search text; null means no "filter=?" term is added to the query.
	 */
	private String m_filter;
	/**
	 * Sort order given to the loader and to share; null leaves the order to the provider.
	 */
	private String m_sort;
	private Spinner m_sortSpinner;
	/**
	 * Created only when filters are supported and neither tagged nor favorites mode is on;
	 * setFilter updates its icon.
	 */
	private MenuItem m_filterItem = null;
	/**
	 * The tagged and favorites flags show the sort spinner, hide the filter item, add the share
	 * item and a selection term, and pick the preference key for the sort position; tagged is
	 * tested first in each branch.
	 */
	boolean m_tagged = false;
	boolean m_favorites = false;
	private SharedPreferences prefs;

	ItemItemAdapter m_adapter;
	/**
	 * Holds "item_filters" (a Filter array) and "enable_item_filters"; it is saved with the
	 * instance state, passed to the filter dialog and merged back by setFilter.
	 */
	private Bundle filter_bundle = new Bundle();
	
	public ItemListFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onResume() {
		super.onResume();
		// Makes an existing loader reload, so data changed while the fragment was paused shows
		// when it resumes.
		Loader<Cursor> loader = getLoaderManager().getLoader(0);
		if (loader != null) {
			loader.onContentChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // prefs must exist before onCreateView reads the saved sort positions.
	    prefs = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu would not be called.
		setHasOptionsMenu(true);

		// Set the title
		getActivity().setTitle(getString(R.string.title_items));

		View rootView = inflater.inflate(R.layout.itemlist, container, false);
		m_sortSpinner = (Spinner) rootView.findViewById(R.id.sort);
		m_sortSpinner.setVisibility(m_tagged || m_favorites ? View.VISIBLE : View.GONE);
		m_sortSpinner.setOnItemSelectedListener(this);
		int index;
		
		// Restores the position onItemSelected last saved for this mode; 0 is the default order.
		if (m_tagged) {
			index = prefs.getInt("sort_tagged", 0);
			m_sortSpinner.setSelection(index);
		} else if (m_favorites) {
			index = prefs.getInt("sort_rating", 0);
			m_sortSpinner.setSelection(index);
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		MenuItem mi;
		String event_type = getString(R.string.event_type);
		// Filters are offered only when the event_type resource equals the Beer event type string.
		boolean supports_filters = event_type.equals(getString(R.string.eventType_Beer));
		// The filter icon reflects whether the stored filters are active.
		boolean filters_enabled = filter_bundle.getBoolean("enable_item_filters", false);

		if (!m_tagged && !m_favorites && supports_filters) {
			m_filterItem = menu.add(Menu.NONE, ACTION_FILTER, Menu.NONE, getString(R.string.filter));
			m_filterItem.setIcon(filters_enabled ? R.drawable.ic_action_filter_enabled : R.drawable.ic_action_filter);
			m_filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		m_searchItem = menu.add(Menu.NONE, ACTION_SEARCH, Menu.NONE, "Search");
		m_searchItem.setIcon(R.drawable.ic_action_search);
		// The two flags are separate bits, so adding them equals OR-ing them: the item shows as an
		// icon that expands into the SearchView.
		m_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM+MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		if (m_tagged || m_favorites) {
			mi = menu.add(Menu.NONE, ACTION_SHARE, Menu.NONE, R.string.action_label_share);
			mi.setIcon(R.drawable.ic_action_share);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		Activity activity = getActivity();
		// The action bar's themed context styles the SearchView like the action bar.
		m_searchView = new SearchView(activity.getActionBar().getThemedContext());
		m_searchView.setQueryHint(getString(R.string.search_item));
		m_searchItem.setActionView(m_searchView);
		m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				// Each keystroke restarts the loader through search, so the list narrows while
				// typing.
				search(newText);
				return true;
			}

			public boolean onQueryTextSubmit(String query) {
				// Submitting only collapses the view; returning false leaves the SearchView's
				// default handling in place.
				menu.findItem(ACTION_SEARCH).collapseActionView();
				return false;
			}
		});
		m_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean queryTextFocused) {
				// When the field loses focus it collapses and its text is cleared without
				// submitting.
				if (!queryTextFocused) {
					menu.findItem(ACTION_SEARCH).collapseActionView();
					m_searchView.setQuery("", false);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		if (item.getItemId() == ACTION_FILTER) {
			ItemFilterDialogFragment showFragment = new ItemFilterDialogFragment();
			Parcelable[] item_filters = filter_bundle.getParcelableArray("item_filters");
			// On first use, with no array or an empty one, defaults are seeded, such as
			// user_rating greater than "2" or abv less than "5.5". They start disabled, so the
			// query stays the same until setFilter stores an enabled bundle.
			if (item_filters == null || item_filters.length == 0) {
				item_filters = new Filter[] {
					new Filter(R.id.favorites, "user_rating", Filter.OPERATOR_GREATER, "2"),
					new Filter(R.id.tap_time, "release_time"),
					new Filter(R.id.booth, "booth"),
					new Filter(R.id.real_ale, "real_ale"),
					new Filter(R.id.tagged, "tagged"),
					new Filter(R.id.style, "style"),
					new Filter(R.id.region, "region"),
					new Filter(R.id.ibus, "ibus", Filter.OPERATOR_LESS, "30"),
					new Filter(R.id.abv, "abv", Filter.OPERATOR_LESS, "5.5"),
					new Filter(R.id.srm, "srm", Filter.OPERATOR_LESS, "26"),
				};
				filter_bundle.putParcelableArray("item_filters", item_filters);
				filter_bundle.putBoolean("enable_item_filters", false);
			}
			showFragment.setArguments(filter_bundle);
			// The target fragment and request code let the dialog reach this fragment.
			showFragment.setTargetFragment(this, ITEM_FILTER_FRAGMENT);
			showFragment.show(getActivity().getFragmentManager(), "filter_dialog");

		} else {
			// Share runs, and the item is still passed to super, whose return value is returned.
			if (item.getItemId() == ACTION_SHARE) {
				share();
			}
			consumed = super.onOptionsItemSelected(item);
		}
		
		return consumed;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save the current filter
		outState.putAll(filter_bundle);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		String[] from;
		int[] to;

		// Need to do this first
		if (savedInstanceState != null) {
			// Filters must be restored before initLoader below, so the first query already applies
			// them.
			filter_bundle.putAll(savedInstanceState);
		}
        super.onActivityCreated(savedInstanceState);
        
        // Enable fast scrolling
        getListView().setFastScrollEnabled(true);
        
        // Only the name is mapped here; bindView fills every other view itself.
        from= new String[] { "name" };
        to =  new int[] { R.id.name };
 
        m_adapter = new ItemItemAdapter(getActivity(), R.layout.item_list_item, from, to);
        setListAdapter(m_adapter);
 
        // Start the loader that populates the list
        getLoaderManager().initLoader(0, savedInstanceState, this);
	}

	/**
	 * Merges the bundle into filter_bundle, overwriting matching keys and keeping others, then
	 * reloads. It expects onCreateOptionsMenu to have created m_filterItem.
	 */
	public void setFilter(Bundle bundle) {
		boolean filters_enabled = bundle.getBoolean("enable_item_filters");
		
		// Save the current filter
		filter_bundle.putAll(bundle);
		
		m_filterItem.setIcon(filters_enabled ? R.drawable.ic_action_filter_enabled : R.drawable.ic_action_filter);
		getLoaderManager().restartLoader(0, null, this);
	}
	
	public void resetFilter() {
		// Acts only while a search is active; search(null) drops the filter term and reloads.
		if (m_filter != null) {
			search(null);
		}
	}

	public void search(String filter) {
		m_filter = filter;
		// Restarting discards the current query and calls onCreateLoader again with the new text.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// A click on the tag button or on a row with id 0 does not open the details screen.
		if (v.getId() == R.id.tagged || id == 0) {
			return;
		}

        // Initiate an activity to view the details of a particular item.
		// Pass the unique item ID
        Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
        intent.putExtra("item_id", id);
        intent.putExtra("item_type", m_itemType);
        // event_id is 0 when the argument is absent.
        long event_id = getArguments().getLong("event_id", 0L);
        intent.putExtra("event_id", event_id);
        intent.putExtra("caller", "itemlist");
        startActivity(intent);
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		long event_id = 0L;

		Bundle fragmentBundle = getArguments();
		if (fragmentBundle != null) {
			// Without arguments the event id stays 0 and m_itemType keeps its earlier value.
			event_id = fragmentBundle.getLong("event_id", 0L);
			m_itemType = fragmentBundle.getString("itemType", null);
		}
		
		String provider_name = getString(R.string.provider_authority);
		String uri = "content://" + provider_name + "/events/" + Long.toString(event_id) + "/items";
		ArrayList<String> where_clause = new ArrayList<String>();
		ArrayList<String> where_args = new ArrayList<String>();

		// Each active condition adds one "?" term and its argument in the same order, so the
		// positions of where_args match the placeholders.
		if (m_filter != null) {
			where_clause.add("filter=?");
			where_args.add(m_filter);
		}
		if (m_tagged) {
			where_clause.add("tagged=?");
			where_args.add("1");
		}
		if (m_favorites) {
			where_clause.add("user_rating=?");
			where_args.add("3");
		}
		if (m_itemType != null) {
			where_clause.add("item_type=?");
			where_args.add(m_itemType);
		}

		// Each enabled filter with a non-null query string adds one term; a filter with no
		// argument gets "1". For example, the abv filter adds its term with "5.5".
		if (filter_bundle.getBoolean("enable_item_filters")) {
			Parcelable[] item_filters = filter_bundle.getParcelableArray("item_filters");
			int len = item_filters.length;
			for (int i=0; i<len; i++) {
				Filter filter = (Filter)item_filters[i];
				String query = filter.getQueryString();

				if (query != null) {
					where_clause.add(query);
					String arg = filter.arg;
					if (arg == null) {
						arg = "1";
					}
					where_args.add(arg);
				}
			}
		}

		String[] where_args_array = new String[where_args.size()];
		where_args.toArray(where_args_array);

		// Only the Beer projection includes srm, so for Spirit srmColumnIndex becomes -1. Any
		// other item type returns null, and no loader is created.
		if (m_itemType.equals("Beer")) {
			return new CursorLoader(getActivity(), Uri.parse(uri),
					new String[] { 
							"name", 
							"style", 
							"glass", 
							"rating", 
							"tags", 
							"releaseTime", 
							"tagged", 
							"booth", 
							"vendor",
							"srm", },
							TextUtils.join(",", where_clause), 
							where_args_array, 
							m_sort);
		} else if (m_itemType.equals("Spirit")) {
			return new CursorLoader(getActivity(), Uri.parse(uri),
					new String[] { 
							"name", 
							"style", 
							"glass", 
							"rating", 
							"tags", 
							"releaseTime", 
							"tagged", 
							"booth", 
							"vendor", }, 
							TextUtils.join(",", where_clause), 
							where_args_array, 
							m_sort);
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Move the current Cursor into the Adapter for this list
		m_adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed. 
        // We need to make sure we are no longer using it.
        m_adapter.swapCursor(null);
	}

	/**
	 * We have selected a new sort order.  Sort by default order,
	 * release time, or booth, defined by the positions within the spinner
	 */
	@Override
	public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
		// Position 0 is the default order, 1 is releaseTime and 2 is booth; any other position
		// leaves m_sort unchanged.
		if (pos == 0) m_sort = null;
		else if (pos == 1) m_sort = "releaseTime";
		if (pos == 2) m_sort = "booth";
		// Reloads with the new order, then stores the position under the key for the current mode;
		// commit writes it at once.
		getLoaderManager().restartLoader(0, null, this);
		
		// Save the state of the spinner to the correct context
		if (m_tagged) {
			prefs.edit().putInt("sort_tagged", pos).commit();
		} else if (m_favorites) {
			prefs.edit().putInt("sort_rating", pos).commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Registers a content observer and starts with no cursor until onLoadFinished swaps one in.
	 */
	class ItemItemAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		Context mContext;

		public ItemItemAdapter(Context context, int layout, String[] from, int[] to) {
			super(context, layout, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			inflater = LayoutInflater.from(context);
			mContext = context;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// An index of 0 counts as "not yet read", so the indices are looked up from the first
			// cursor and kept. If name were at column 0, the lookup would repeat on each newView.
			if (nameColumnIndex == 0) {
				nameColumnIndex = cursor.getColumnIndex("name");
				vendorColumnIndex = cursor.getColumnIndex("vendor");
				styleColumnIndex = cursor.getColumnIndex("style");
				glassColumnIndex = cursor.getColumnIndex("glass");
				ratingColumnIndex = cursor.getColumnIndex("rating");
				tagsColumnIndex = cursor.getColumnIndex("tags");
				tapTimeColumnIndex = cursor.getColumnIndex("releaseTime");
				taggedColumnIndex = cursor.getColumnIndex("tagged");
				boothColumnIndex = cursor.getColumnIndex("booth");
				srmColumnIndex = cursor.getColumnIndex("srm");
			}

			View item = inflater.inflate(R.layout.item_list_item, parent, false);
			// The holder keeps bindView from calling findViewById for every row.
			ItemViewHolder holder = new ItemViewHolder();

			holder.header = (TextView) item.findViewById(R.id.separator);
			holder.name = (TextView) item.findViewById(R.id.name);
			holder.vendor = (TextView) item.findViewById(R.id.vendor);
			holder.style = (TextView) item.findViewById(R.id.style);
			holder.tapTime = (TextView) item.findViewById(R.id.tapTime);
			holder.booth = (TextView) item.findViewById(R.id.booth);
			holder.glass = (GlassView) item.findViewById(R.id.logo);
			holder.rating = (RatingView) item.findViewById(R.id.rating);
			
			holder.tag = (Button)item.findViewById(R.id.tagged);
			// The listener is made once per view, but the item id is read from the button's tag,
			// which bindView resets. A recycled view therefore writes to the row it now shows.
			holder.tag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button button = (Button)v;
					boolean selected = !button.isSelected();
					// The button state changes first, then the new "tagged" value is written
					// through an insert on the item's URI.
					button.setSelected(selected);
					long id = (Long)button.getTag();
					
					// Update the tag flag in the database
					String provider_name = getString(R.string.provider_authority);
					Uri uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(id));
					ContentValues values = new ContentValues();
					values.put("tagged", selected);
					mContext.getContentResolver().insert(uri, values);
				}
			});
			item.setTag(holder);
			return item;
		}
		
		@Override
        public void bindView(View view, Context context, Cursor cursor) {

			ItemViewHolder holder = (ItemViewHolder) view.getTag();

			// The item id is read from column 0 of the cursor.
			long item_id = cursor.getLong(0);
			String name = cursor.getString(nameColumnIndex);
			String vendor = cursor.getString(vendorColumnIndex);
			String style = cursor.getString(styleColumnIndex);
			String glass = cursor.getString(glassColumnIndex);
			// -1 tells GlassView there is no srm value, as happens in the Spirit projection.
			int srm = srmColumnIndex == -1 ? -1 : cursor.getInt(srmColumnIndex);
			int rating = cursor.getInt(ratingColumnIndex);
			String tags = cursor.getString(tagsColumnIndex);
			long tapTime = cursor.getLong(tapTimeColumnIndex);
			boolean tagged = cursor.getInt(taggedColumnIndex) != 0;
			String booth = cursor.getString(boothColumnIndex);
			boolean sorted_by_item_name = false;
			long position;

			// A non-empty booth is formatted with the label resource; null or empty shows nothing.
			if (booth != null && booth.length() > 0) {
				booth = String.format(getString(R.string.label_booth), booth);
			} else {
				booth = "";
			}

			// Check if we have a new index.
			position = cursor.getPosition();
			if (sorted_by_item_name && position > 0) {
				if (cursor.moveToPrevious()) {
					cursor.moveToNext();
				}
			}

			if (!sorted_by_item_name) {
				holder.header.setVisibility(View.GONE);
			}
			
			holder.name.setText(name);
			holder.vendor.setText(vendor);
			holder.booth.setText(booth);
			holder.style.setText(style);
			holder.glass.setGlass(glass, srm, tags);
			holder.rating.setRating(rating);
			// The rating view is hidden when the rating is 0 or less.
			holder.rating.setVisibility(rating > 0 ? View.VISIBLE : View.GONE);
			holder.tag.setSelected(tagged);
			// The click listener in newView reads this id.
			holder.tag.setTag(Long.valueOf(item_id));
			
			// 0 means no tap time; otherwise only the time of day is shown.
			if (tapTime != 0) {
				String timestring = DateUtils.formatDateTime(context, tapTime, DateUtils.FORMAT_SHOW_TIME);
				holder.tapTime.setText(timestring);
			} else {
				holder.tapTime.setText("");
			}
        }

		private class ItemViewHolder {

			TextView header;
			TextView name;
			TextView vendor;
			TextView style;
			TextView tapTime;
			TextView booth;
			Button tag;
			GlassView glass;
			RatingView rating;
		}
	}

	/**
	 * Builds a plain-text list for tagged or favorites mode and opens a share chooser. It queries
	 * the provider directly, using the search, tagged and favorites terms and the current sort,
	 * but not the item type or the dialog filters. Tagged lines end with the tap time, and
	 * favorites lines end with "rating/5".
	 */
	void share() {
		String detail = "";
		Intent sendIntent = new Intent();

		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		long event_id = 0L;
		Bundle fragmentBundle = getArguments();
		if (fragmentBundle != null) {
			event_id = fragmentBundle.getLong("event_id", 0L);
		}
		
		String provider_name = getString(R.string.provider_authority);
		Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/items");
		ArrayList<String> where_clause = new ArrayList<String>();
		ArrayList<String> where_args = new ArrayList<String>();

		if (m_filter != null) {
			where_clause.add("filter=?");
			where_args.add(m_filter);
		}
		if (m_tagged) {
			where_clause.add("tagged=?");
			where_args.add("1");
		}
		if (m_favorites) {
			where_clause.add("user_rating=?");
			where_args.add("3");
		}
		String[] where_args_array = new String[where_args.size()];
		where_args.toArray(where_args_array);
		String[] projection = new String[] { "name", "vendor", "booth", "rating", "releaseTime", };
		// The query runs synchronously on the calling thread, outside the loader.
		Cursor cursor = getActivity().getContentResolver().query(uri, projection, TextUtils.join(",", where_clause), where_args_array, m_sort);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(1);
				String vendor = cursor.getString(2);
				String booth = cursor.getString(3);
				long rating = cursor.getLong(4);
				long time = cursor.getLong(5);
				
				if (m_tagged) {
					String t = "";
					if (time != 0) {
						t = DateUtils.formatDateTime(getActivity(), time, DateUtils.FORMAT_SHOW_TIME);
					}
					detail += name + " (" + vendor + ": " + booth + ") " + t + "\n";

				} else if (m_favorites) {
					detail += name + " (" + vendor + ": " + booth + ") " + String.valueOf(rating) + "/5\n";
				}
			}
			// The cursor is closed once every row has been read.
			cursor.close();
		}

		String subject = null;
		// Outside the two modes there is no subject and the text stays empty.
		if (m_tagged) {
			subject = "TO-DO List";
		} else if (m_favorites) {
			subject = "Favorites";
		}

		if (subject != null) {
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		if (detail != null) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, detail);
		}

		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}
}
