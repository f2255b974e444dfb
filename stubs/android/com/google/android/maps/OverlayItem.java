/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): a marker at a point. Its title
 * and snippet would show in a balloon, which this stand-in doesn't draw.
 */
package com.google.android.maps;

public class OverlayItem {
    private final GeoPoint point;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }
}
