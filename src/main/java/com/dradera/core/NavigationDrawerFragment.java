/*
 * Holds the drawer's section titles, the selected position and one enabled flag per position.
 * onAttach takes the activity as the callback. onCreate restores the saved position and builds an
 * adapter whose rows follow the flags. onActivityCreated then selects that position, which reaches
 * the activity through the callback. The activity must call setUp before the drawer can be closed
 * by a selection or toggled from the action bar; until then isDrawerOpen is false. Only the
 * selected position is saved, so after recreation every section starts enabled again.
 */
package com.dradera.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * The navigation drawer: the sections in MainActivity's order. Home is selected at start; a tap
 * selects a section, closes the drawer and tells the activity. A disabled section shows greyed and
 * can't be chosen. The drawer opens by a swipe from the edge or by the action bar's home button.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Bundle key that carries the selected position across recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private ArrayAdapter<String> mAdapter;
    /**
     * Indexed like the adapter's titles, and all true until setItemEnabled changes one.
     */
    private boolean[] mEnabled;
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationDrawerCallbacks, or this cast throws
        // ClassCastException.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // This order fixes the positions the activity receives: 0 for Home through 7 for About.
        String[] titles = {
                getString(R.string.title_home), getString(R.string.title_vendors),
                getString(R.string.title_items), getString(R.string.title_food),
                getString(R.string.title_todo), getString(R.string.title_map),
                getString(R.string.title_contests), getString(R.string.title_about) };
        mEnabled = new boolean[titles.length];
        Arrays.fill(mEnabled, true);
        // The activated layout highlights the checked row under single-choice mode.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, titles) {
            @Override
            public boolean isEnabled(int position) {
                // ListView neither checks nor clicks a row whose adapter reports it disabled.
                return mEnabled[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Set both ways on every call because rows are recycled; a greyed view could
                // otherwise come back for an enabled position.
                view.setEnabled(mEnabled[position]);
                return view;
            }
        };
    }

    /**
     * The section is selected once the activity's onCreate is done, so it has chosen its event.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Position 0 (Home) on first creation, otherwise the saved position. This runs after
        // onCreateView, so the list exists to be checked.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListView is the fragment's whole view; callers fetch it through getView.
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(mAdapter);
        // Restores the highlight for the current position when the view is rebuilt.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setItemEnabled(int position, boolean enabled) {
        // The position must be 0 to 7. Disabling the current section leaves it selected; it only
        // stops later selections of it.
        mEnabled[position] = enabled;
        mAdapter.notifyDataSetChanged();
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId names the view holding this fragment in the activity's layout; isDrawerOpen
        // and closing the drawer act on that view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // title_home serves as both the open and the close description.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_launcher,
                R.string.title_home, R.string.title_home) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Rebuilds the options menu on each open or close, so menu code can consult
                // isDrawerOpen.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted so that syncState runs after the drawer layout has settled whether it is open,
        // and the home indicator matches.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    private void selectItem(int position) {
        // A disabled position is ignored entirely: no check, no closing and no callback. For
        // example, after setItemEnabled(5, false), a tap on Map keeps the current section.
        if (!mEnabled[position]) {
            return;
        }
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        // mDrawerLayout stays null until setUp, so a selection made before that only checks the
        // row and calls back.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle redraws its indicator for the new configuration.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button first; other items fall through to the default
        // handling.
        return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }
}
