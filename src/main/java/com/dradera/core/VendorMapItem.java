/*
 * Map marker item that adds a booth number, an event id and a vendor id to the point, title and
 * snippet; a tap on its balloon uses these ids to open the vendor's details.
 */
package com.dradera.core;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class VendorMapItem extends OverlayItem {
	private long booth;
	private long event_id;
	private long vendor_id;
	
	public VendorMapItem(GeoPoint point, String title, String snippet, long booth, long event_id, long vendor_id) {
		super(point, title, snippet); 
		this.booth = booth;
		this.event_id = event_id;
		this.vendor_id = vendor_id;
	}
	
	public long getEventId() {
		return this.event_id;
	}
	
	public long getVendorId() {
		return this.vendor_id;
	}
	
	public long getBooth() {
		return booth;
	}
}
