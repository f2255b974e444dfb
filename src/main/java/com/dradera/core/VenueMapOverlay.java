/*
 * Map layer of venue markers with balloons that respond to taps, kept in a list that size and
 * createItem read. Callers clear and add items first, then doPopulate makes the base overlay read
 * them again and clears the focused index. A balloon tap opens VenueDetailActivity with the item's
 * venue id.
 */
package com.dradera.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class VenueMapOverlay extends BalloonItemizedOverlay<OverlayItem> {
	private ArrayList<VenueMapItem> items = new ArrayList <VenueMapItem>();
	private Context context = null;
	
	public VenueMapOverlay(Drawable defaultMarker, MapView mapView) {
	    // Bottom-centre anchoring and a balloon offset equal to the marker's height keep the
	    // balloon above the pin.
	    super(boundCenterBottom(defaultMarker), mapView);
	    setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());
	    context = mapView.getContext();
	    populate();
	}
	
	public void clear() {
		items.clear();
	}
	@Override
	protected VenueMapItem createItem(int i) {
		return items.get(i);
	}
	
	@Override
	public int size() {
		return items.size();
	}

	void addItem(VenueMapItem overlay) {
		items.add(overlay);
	}
	
	public void 	doPopulate() {
		populate();
		setLastFocusedIndex(-1);
	}
	
	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		VenueMapItem vi = (VenueMapItem)item;
		long venue_id = vi.getVenueId();
		Intent intent = new Intent(context, VenueDetailActivity.class);
		intent.putExtra("venue_id", venue_id);
		context.startActivity(intent);
		return(true);
	}
}
