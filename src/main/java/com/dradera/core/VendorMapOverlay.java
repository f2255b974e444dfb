/*
 * Map layer of vendor markers with balloons that respond to taps. Callers clear the list, add
 * items with addItem, then call doPopulate so the base overlay reads size and createItem again.
 * Tapping a balloon opens VendorDetailActivity for that item's event and vendor.
 */
package com.dradera.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class VendorMapOverlay extends BalloonItemizedOverlay<OverlayItem> {
	private ArrayList<VendorMapItem> items = new ArrayList <VendorMapItem>();
	private Context context = null;
	
	public VendorMapOverlay(Drawable defaultMarker, MapView mapView) {
	    // Markers are anchored at their bottom centre, and the balloon is raised by the marker's
	    // height so it sits above the pin.
	    super(boundCenterBottom(defaultMarker), mapView);
	    setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());
	    context = mapView.getContext();
	    populate();
	}
	
	public void clear() {
		items.clear();
	}
	@Override
	protected VendorMapItem createItem(int i) {
		return items.get(i);
	}
	
	@Override
	public int size() {
		return items.size();
	}

	void addItem(VendorMapItem overlay) {
		items.add(overlay);
	}
	
	public void 	doPopulate() {
		populate();
		setLastFocusedIndex(-1);
	}
	
	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		VendorMapItem vi = (VendorMapItem)item;
		long event_id = vi.getEventId();
		long vendor_id = vi.getVendorId();
		Intent intent = new Intent(context, VendorDetailActivity.class);
		intent.putExtra("event_id", event_id);
		intent.putExtra("vendor_id", vendor_id);
		context.startActivity(intent);
		return(true);
	}
}
