/*
 * Shows the vendors of one event in a list, with a header letter wherever the first letter of the
 * name changes from the row before, a search box in the action bar, a logo and a tag button on
 * each row. The event id and item type come from the fragment arguments and go into
 * onCreateLoader, which builds a CursorLoader on the provider's events/<id>/vendors path;
 * onLoadFinished hands the cursor to the adapter. Typing in the search view stores the text in
 * m_filter and restarts loader 0, so every keystroke runs the query again. A row click opens
 * VendorDetailActivity, and the tag button writes the new tagged state back to the provider.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VendorListFragment extends ListFragment implements
LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Item id of the search menu entry; the query listeners look the item up by this id to
	 * collapse it.
	 */
	private static final int ACTION_SEARCH = 1;
	private VendorItemAdapter m_adapter;	
	/**
	 * Search text from the action bar, or null when no search is active; onCreateLoader reads it
	 * each time the loader is created, so it must be set before restartLoader is called.
	 */
	private String m_filter;
	private SearchView m_searchView;
	private MenuItem m_searchItem;
	/**
	 * Country string from resources; bindView drops a row's country when it equals this, so only
	 * vendors from other countries show one.
	 */
	private String local_country;
	/**
	 * These column positions are static, so every instance of the fragment shares them. newView
	 * fills them from the cursor while nameColumnIndex still holds 0, and bindView reads each row
	 * through them.
	 */
	private static int nameColumnIndex = 0;
	private static int cityColumnIndex;
	private static int stateColumnIndex;
	private static int countryColumnIndex;
	private static int boothColumnIndex;
	private static int taggedColumnIndex;
	private static int logoColumnIndex;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
		// Without this, onCreateOptionsMenu is not called and the search item never appears.
		setHasOptionsMenu(true);
		getActivity().setTitle(getString(R.string.title_vendors));
		
        return inflater.inflate(R.layout.vendorlist, container, false);
    }
    
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	    // The item is added in code, not inflated; SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets it
	    // expand into the search view and collapse back.
	    m_searchItem = menu.add(Menu.NONE, ACTION_SEARCH, Menu.NONE, "Search");
		m_searchItem.setIcon(R.drawable.ic_action_search);
	    m_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
            	MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	    Activity activity = getActivity();
	    // Built with the action bar's themed context so the search field matches the action bar
	    // styling.
	    m_searchView = new android.widget.SearchView(activity.getActionBar().getThemedContext());
	    m_searchView.setQueryHint(getString(R.string.search_vendor));
	    m_searchItem.setActionView(m_searchView);
	    
	    m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        @Override
	        public boolean onQueryTextChange(String query) {
	        	// Each change of text, clearing included, runs the query again; returning true
	        	// marks the event as handled.
	        	search(query);
	            return true;
	        }

	        @Override
	        public boolean onQueryTextSubmit(String query) {
	        	// Submitting only collapses the search item, because onQueryTextChange has already
	        	// applied the filter. Returning false leaves the default submit handling to the
	        	// SearchView.
	        	MenuItem searchItem = menu.findItem(ACTION_SEARCH);
	        	searchItem.collapseActionView();
	            return false;
	        }
	    });
	    
	    m_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// When the field loses focus the item collapses and its text is emptied; passing
				// false to setQuery keeps this from counting as a submit.
				if (!hasFocus) {
					MenuItem searchItem = menu.findItem(ACTION_SEARCH);
					searchItem.collapseActionView();
					m_searchView.setQuery("", false);
				}
			}    	
	    });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);
	}
	
	public void resetFilter() {
		// Restarts the loader only when a filter is set, so an unfiltered list is not reloaded for
		// nothing.
		if (m_filter != null)
			search(null);
	}
	
	public void search(String query) {
		m_filter = query;
		// restartLoader drops the current loader with id 0 and calls onCreateLoader again, which
		// picks up the new m_filter; null shows the unfiltered list.
		getLoaderManager().restartLoader(0, null, this);		
	}
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        getListView().setFastScrollEnabled(true);
        local_country = getString(R.string.local_country);
        
        String[] from = {"name"};
        int[] to = {R.id.name};
        // The adapter starts with no cursor, and rows appear once onLoadFinished swaps one in. The
        // from/to pair maps only the name; bindView fills in the other fields.
        m_adapter = new VendorItemAdapter(getActivity(), R.layout.vendor_list_item, from, to);
        setListAdapter(m_adapter);

        // Prepare the loader
        getLoaderManager().initLoader(0, savedInstanceState, this);
    }
	
    @Override
    public void onResume() {
        super.onResume();      
        // Forcing a content change makes the loader query again on every resume, so data changed
        // while the fragment was paused is shown.
        Loader<Cursor> loader = getLoaderManager().getLoader(0);
        if (loader != null)
        	loader.onContentChanged();
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// translate the click to a detail event
		if (id != 0) {
			// Reached only for a nonzero row id. The detail screen gets that id as vendor_id, plus
			// the event id from the fragment arguments, which is 0 when absent.
			Intent intent = new Intent(getActivity(), VendorDetailActivity.class);
	        intent.putExtra("vendor_id", id);
	        long event_id = getArguments().getLong("event_id", 0);
	        intent.putExtra("event_id", event_id);
	        startActivity(intent);
		}
	}
	
	/**
	 * Binds the custom vendor row: letter header, name, location, booth label, logo and tag
	 * button. newView looks the views up once and keeps them in a VendorViewHolder, which bindView
	 * reuses whenever the list recycles a row.
	 */
	class VendorItemAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private DisplayImageOptions loaderDisplayOptions;
		Context mContext;
	    public VendorItemAdapter(Context context, int layout, String[] from, int[] to) {
	        super(context, layout, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
	        inflater = LayoutInflater.from(context);
	        mContext = context;
	        // Logo loading shows a placeholder drawable while fetching, caches images in memory
	        // and on disk, and waits 500 ms before it starts.
	        loaderDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_tab_brewery_unselected) // resource or drawable
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .delayBeforeLoading(500)
            .build();
	    }
	    
	    private class VendorViewHolder {
	        public TextView booth, name, city, header;
	        public ImageView logo; 
	        public Button tag;
	    }
	    
	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    	// Fills the shared column indices while nameColumnIndex still has its starting value
	    	// of 0.
	    	if (nameColumnIndex == 0) {
	    		nameColumnIndex = cursor.getColumnIndex("name");
	    		cityColumnIndex = cursor.getColumnIndex("city");
	    		stateColumnIndex = cursor.getColumnIndex("state");
	    		countryColumnIndex = cursor.getColumnIndex("country");
	    		boothColumnIndex = cursor.getColumnIndex("booth");
	    		logoColumnIndex = cursor.getColumnIndex("logo");
	    		taggedColumnIndex = cursor.getColumnIndex("tagged");
	    	}
	        View view = inflater.inflate(R.layout.vendor_list_item, parent, false);
	        VendorViewHolder holder = new VendorViewHolder();
	        holder.header = (TextView) view.findViewById(R.id.separator);
	        holder.name = (TextView) view.findViewById(R.id.name);
	        holder.city = (TextView) view.findViewById(R.id.city);
	        holder.booth = (TextView) view.findViewById(R.id.booth);
	        holder.logo = (ImageView) view.findViewById(R.id.logo);
	        holder.tag = (Button) view.findViewById(R.id.tagged);
	        
	        // The listener is set once per inflated row and reads the vendor id from the button's
	        // tag. bindView updates that tag on every bind, so a recycled row writes to the vendor
	        // it now shows.
	        holder.tag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button tagButton = (Button)v;
					// Flips the selected state, and the flipped value is the one stored.
					boolean tagged = (tagButton.isSelected() == false);
					tagButton.setSelected(tagged);
					
					long vid = (Long) tagButton.getTag();
					String provider_name = getString(R.string.provider_authority);
					Uri uri = Uri.parse("content://" + provider_name + "/vendors/" + Long.toString(vid));
				    ContentValues values = new ContentValues();
				    values.put("tagged", tagged);
				    // The new tagged value goes to the provider as an insert on vendors/<id>
				    // through the content resolver.
				    mContext.getContentResolver().insert(uri, values);
				}
	        	
	        });
	        view.setTag(holder);
	        return view;
	    }
	    
	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	        VendorViewHolder holder = (VendorViewHolder)view.getTag();
	        // The value of the first column is kept on the tag button for its click listener.
	        long vid = cursor.getLong(0);
	        String name = cursor.getString(nameColumnIndex);
	        String city = cursor.getString(cityColumnIndex);
	        String state = cursor.getString(stateColumnIndex);
	        String country = cursor.getString(countryColumnIndex);
	        String booth = cursor.getString(boothColumnIndex);
	        String logo =  cursor.getString(logoColumnIndex);
	        boolean tagged =  cursor.getInt(taggedColumnIndex) != 0;
	        
	        // Example: booth "12" becomes the label_booth format with "12" filled in; a null or
	        // empty booth gives an empty label.
	        if (booth != null && booth.length() > 0)
	        	booth = String.format(getString(R.string.label_booth), booth);
	        else 
	        	booth = "";
	        // A country equal to local_country is left out of the location line.
	        if (country != null && country.compareTo(local_country) == 0) 
	        	country = null;
	        
	        String prevName = null;
	        String currName = name;
	        // The previous row's name is read by moving the cursor back one row and then forward
	        // again, which leaves it on the row being bound.
	        long pos = cursor.getPosition();
	        if (pos > 0) {
	        	if (cursor.moveToPrevious()) {
		        	prevName = cursor.getString(nameColumnIndex);
		        	cursor.moveToNext();
		        }
	        }

	        // The header shows on the first row and wherever the first character differs from the
	        // previous row's. Example: Abbey, Alpha, Brew give headers A, none, B. Characters are
	        // compared exactly, so case matters.
	        if (pos == 0 || (prevName != null && prevName.charAt(0) != currName.charAt(0))) {
	        	holder.header.setVisibility(View.VISIBLE);
	        	holder.header.setText(currName.substring(0, 1));
	        } else {
	        	holder.header.setVisibility(View.GONE);	      
	        }
    
	        holder.name.setText(currName);

	        // Joins the non-null parts with ", ". Example: city Springfield, state IL and the
	        // local country give "Springfield, IL"; with only a foreign country set, just that
	        // country shows.
	        String cityLoc = city;
	        if (state != null)
	        	cityLoc = (cityLoc != null) ? (cityLoc + ", " + state) : state;
	        if (country != null)
	        	cityLoc = (cityLoc != null) ? (cityLoc + ", " + country) : country;
	        holder.city.setText(cityLoc);
	        holder.booth.setText(booth);
	        holder.tag.setSelected(tagged);
	        // Keeps the id on the button for the click listener set up in newView.
	        holder.tag.setTag(vid);
	        // The image loader fetches the logo by its string value into the view, using the
	        // options built in the constructor.
	        imageLoader.displayImage(logo, holder.logo, loaderDisplayOptions);
	    }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		long event_id = 0;
		String itemType = null;
		// Arguments may be null; then the event id stays 0 and the item type stays null.
		Bundle activityArgs = getArguments();
		
		if (activityArgs != null) {
			event_id = activityArgs.getLong("event_id", 0);
			itemType = activityArgs.getString("itemType", null);
		}
		
		String provider_name = getString(R.string.provider_authority);
		String uri = "content://" + provider_name + "/events/" + Long.toString(event_id) + "/vendors";
		
		// Rows are limited to the item type taken from the arguments, passed as a bound argument.
		String selection = "item_type=?";
		String[] selectionArgs= {itemType};
		
		// m_filter is passed as the last argument, which CursorLoader gives to the provider as the
		// sort order, so the search text reaches the provider in that slot.
		return new CursorLoader(
				getActivity(),
				Uri.parse(uri),
				new String[] { "name", "city", "state", "country", "booth", "logo", "tagged"},
				selection, selectionArgs, m_filter);
	}

	@Override
	public void onLoadFinished(android.content.Loader<Cursor> loader,
			Cursor data) {
		// swapCursor, unlike changeCursor, does not close the old cursor; the loader manages its
		// own cursors.
		m_adapter.swapCursor(data);
	}
	

	@Override
	public void onLoaderReset(android.content.Loader<Cursor> loader) {
		// Clears the adapter's cursor before the loader releases its data, so the list does not
		// read a cursor that is being released.
		m_adapter.swapCursor(null);
	};

}
