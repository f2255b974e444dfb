/*
 * Builds the Home section as a pager with a page indicator. Page 0 is the event schedule list and
 * page 1 the venue list. A state-saving pager adapter creates each page on demand and hands it a
 * copy of this fragment's arguments, so both pages see the same event.
 */
package com.dradera.core;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.PageIndicator;

/**
 * The Home section: two pages, the event's schedule and its venues, each given this fragment's
 * arguments. Only the page on screen shows its menu.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
        // The child fragment manager nests the pages inside this fragment, so they are saved and
        // removed along with it.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // Fixed at two pages. getItem treats every position other than 0 as the venue
                // page.
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment page = (position == 0) ? new EventListFragment() : new VenueListFragment();
                // Each page gets its own Bundle copy, so a page's own puts reach neither the other
                // page nor this fragment.
                page.setArguments(new Bundle(getArguments()));
                return page;
            }
        });
        PageIndicator pageIndicator = (PageIndicator) view.findViewById(R.id.pageIndicator);
        // The indicator follows this pager's page changes.
        pageIndicator.setViewPager(pager);
        return view;
    }
}
