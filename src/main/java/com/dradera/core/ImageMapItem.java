/*
 * Holds one map pin: its position on the map image plus the vendor and booth details that are
 * shown and used when it is tapped. Items sort by position.
 */
package com.dradera.core;

import android.graphics.PointF;

public class ImageMapItem implements Comparable<ImageMapItem> {
    private PointF pos;
    private String name;
    private String city;
    private String state;
    private String logo;
    private String booth;
    private long   event_id;
    private long   vendor_id;

    public ImageMapItem(PointF pos, String name, String city, String state, String logo, String booth,
                        long event_id, long vendor_id) {
        this.pos = pos;
        this.name = name;
        this.city = city;
        this.state = state;
        this.logo = logo;
        this.booth = booth;
        this.event_id = event_id;
        this.vendor_id = vendor_id;
    }

    public PointF getPos() { return this.pos; }
    public long getEventId() { return this.event_id; }
    public long getVendorId() { return this.vendor_id; }
    public String getBooth() { return booth; }
    public String getName() { return name; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getLogo() { return logo; }

    /**
     * Orders by y, then by x when the y values are equal. Float differences are truncated to int,
     * so y 10.0 against 12.5 gives -2, and y 10.0 against 10.6 gives 0.
     */
    public final int compareTo(ImageMapItem other) {
        return (this.pos.y==other.pos.y) ? (int)(this.pos.x - other.pos.x) : (int)(this.pos.y - other.pos.y);
    }
}
