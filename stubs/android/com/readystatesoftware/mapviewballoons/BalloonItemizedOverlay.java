/*
 * Stand-in for the map balloons library (com.readystatesoftware.mapviewballoons), which no registry
 * serves: a tap on a marker stands for a tap on its balloon and calls onBalloonTap for that item.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
    }

    /** No balloon is drawn in this stand-in, so its offset goes unused. */
    public void setBalloonBottomOffset(int pixels) {
    }

    @Override
    protected final boolean onTap(int index) {
        return onBalloonTap(index, getItem(index));
    }

    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }
}
