/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: no
 * tiles, only the overlays, drawn through a flat projection around a centre at a scale that the
 * view holds. A tap goes to the overlays, top one first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final GeoPoint center;
    private final double pixelsPerE6;

    public MapView(Context context, GeoPoint center, double pixelsPerE6) {
        super(context);
        this.center = center;
        this.pixelsPerE6 = pixelsPerE6;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return new Projection() {
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) {
                    out = new Point();
                }
                // Unlike the Maps add-on, whose projection follows Mercator map tiles at the
                // current zoom, this stub scales microdegrees linearly around the fixed centre: a
                // point 1000 E6 east at 0.01 pixels per E6 lands 10 pixels right of the view's
                // middle.
                out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6);
                out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6);
                return out;
            }

            public GeoPoint fromPixels(int x, int y) {
                int lon = center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / pixelsPerE6);
                int lat = center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / pixelsPerE6);
                return new GeoPoint(lat, lon);
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(p, this)) {
                    return true;
                }
            }
        }
        return true;
    }
}
