/*
 * Lists the venues of one event in a list with search. onCreateLoader queries
 * events/<event_id>/venues for name and address, taking the event id from the fragment arguments,
 * and onLoadFinished gives the cursor to a SimpleCursorAdapter that maps those two columns to two
 * text views. Search text goes into m_filter and restarts loader 0. A row click opens
 * VenueDetailActivity with the row id as venue_id.
 */
package com.dradera.core;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

public class VenueListFragment extends ListFragment implements
LoaderManager.LoaderCallbacks<Cursor> {
	private static final int ACTION_SEARCH = 1;
	private static final int ACTION_FILTER = 2;
	SimpleCursorAdapter m_adapter;
	/**
	 * Current search text, or null; onCreateLoader reads it on each restart.
	 */
	private String m_filter;
	SearchView m_searchView;
	MenuItem m_searchItem;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
		setHasOptionsMenu(true);
        return inflater.inflate(R.layout.venuelist, container, false);
    }
    
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	    m_searchItem = menu.add(Menu.NONE, ACTION_SEARCH, Menu.NONE, "Search");
		m_searchItem.setIcon(R.drawable.ic_action_search);
	    m_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
            	MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	    Activity activity = getActivity();
	    m_searchView = new android.widget.SearchView(activity.getActionBar().getThemedContext());
	    m_searchView.setQueryHint(getString(R.string.search_venue));
	    m_searchItem.setActionView(m_searchView);
	    
	    m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        @Override
	        public boolean onQueryTextChange(String query) {
	        	// Every change of text runs the query again with the new filter.
	        	search(query);
	            return true;
	        }

	        @Override
	        public boolean onQueryTextSubmit(String query) {
	        	// Submit only collapses the search item, since the filter is already applied;
	        	// returning false lets the SearchView handle submit as usual.
	        	MenuItem searchItem = menu.findItem(VenueListFragment.ACTION_SEARCH);
	        	searchItem.collapseActionView();
	            return false;
	        }
	    });
	    
	    m_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// On losing focus the item collapses and the text is cleared without a submit.
				if (!hasFocus) {
					MenuItem searchItem = menu.findItem(VenueListFragment.ACTION_SEARCH);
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
		// Reloads only when a filter is active.
		if (m_filter != null)
			search(null);
	}
	
	public void search(String query) {
		m_filter = query;
		// Restarting makes onCreateLoader run again with the updated m_filter; null removes the
		// filter.
		getLoaderManager().restartLoader(0, null, this);		
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        getListView().setFastScrollEnabled(true);
        
        // For the cursor adapter, specify which columns go into which views
        String[] fromColumns = {"name", "address"};
        int[] toViews = {android.R.id.text1, android.R.id.text2};
        
        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        m_adapter = new SimpleCursorAdapter(getActivity(), R.layout.venue_list_item, null, fromColumns, toViews, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(m_adapter);

        // Prepare the loader
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public void onResume() {
        super.onResume();      
        // A forced content change makes the loader query again each time the fragment resumes.
        Loader<Cursor> loader = getLoaderManager().getLoader(0);
        if (loader != null)
        	loader.onContentChanged();
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// translate the click to a detail event
        Intent intent = new Intent(getActivity(), VenueDetailActivity.class);
        // Every row id is passed on, 0 included, and VenueDetailActivity treats 0 as no venue.
        intent.putExtra("venue_id", id);
        startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The arguments must be present here; a missing event_id becomes 0.
		long event_id = getArguments().getLong("event_id", 0);
		String selection = null;
		String[] selectionArgs = null;
		
		String provider_name = getString(R.string.provider_authority);
		String uri = "content://" + provider_name + "/events/" + event_id + "/venues";
		
		// m_filter is passed in the sort-order slot of CursorLoader, so the provider receives the
		// search text as its sort order.
		return new CursorLoader(
				getActivity(),
				Uri.parse(uri),
				new String[] {"name", "address", },
			     selection, selectionArgs, m_filter);
	}

	@Override
	public void onLoadFinished(android.content.Loader<Cursor> loader,
			Cursor data) {
		// The list should now be shown.
        // Swap the new cursor in. The framework will take care of closing the old cursor once we return.
        m_adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(android.content.Loader<Cursor> loader) {
		// Reset the dropped cursor
		m_adapter.swapCursor(null);
		
	};

}
