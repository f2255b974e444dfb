/*
 * Map marker item for a venue that adds the venue id, which a tap on its balloon uses to open the
 * venue's details.
 */
package com.dradera.core;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class VenueMapItem extends OverlayItem {
	private long venue_id;
	
	public VenueMapItem(GeoPoint point, String title, String address, long venue_id) {
		super(point, title, address); 
		this.venue_id = venue_id;
	}
	
	public long getVenueId() {
		return venue_id;
	}
}
