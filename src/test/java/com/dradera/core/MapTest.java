/*
 * Checks the booth map of event 100 and the geographic overlays. Tagged items become pins at their
 * booths, tapping a pin leads to its vendor, and a single-vendor map shows only that vendor's
 * booth. Booth positions are laid out along the event's tents from the map data, and taps on
 * vendor and venue overlay items open their detail screens. The tent test republishes changed map
 * data and restores version 1 in a finally block.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The booth map and the map overlays. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Before
    public void load() throws Exception {
        Festival.loaded();
    }

    /**
     * A down and an up at one point make a single tap.
     */
    private static void tap(View view, float x, float y) {
        Festival.touch(view, MotionEvent.ACTION_DOWN, x, y);
        Festival.touch(view, MotionEvent.ACTION_UP, x, y);
        Festival.until(() -> true);
    }

    /**
     * Describes each map item as "booth@x,y", with the position cut to whole units, so order and
     * place are checked together.
     */
    private static List<String> booths(ImageMapView map) {
        List<String> booths = new ArrayList<String>();
        for (ImageMapItem item : map.items()) {
            booths.add(item.getBooth() + "@" + (int) item.getPos().x + "," + (int) item.getPos().y);
        }
        return booths;
    }

    @Test
    public void mapPinsTheBoothsOfTaggedItemsAndAPinLeadsToItsVendor() {
        Festival.put("items/1001", "tagged", true);
        Festival.put("items/1003", "tagged", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Festival.section(activity, 5);
        ImageMapView map = (ImageMapView) activity.findViewById(R.id.mapView);
        // Items 1001 and 1003 give two pins: booth 12 at 200,60 and booth 3 at 40,60.
        assertEquals(List.of("12@200,60", "3@40,60"), booths(map));
        // The map image comes from the event's map_image_url on the festival server.
        Festival.until(() -> map.getDrawable() != null);

        // The pin's image coordinates are mapped through the image matrix to view coordinates
        // before tapping 2 pixels above.
        float[] pin = { 40, 60 };
        map.getImageMatrix().mapPoints(pin);
        tap(map, pin[0], pin[1] - 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView vendors = dialog.getListView();
        assertEquals(1, vendors.getAdapter().getCount());
        // The dialog lists the one vendor at booth 3, which opens vendor 12 with caller "map".
        vendors.performItemClick(null, 0, 0);
        Intent vendor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VendorDetailActivity.class.getName(), vendor.getComponent().getClassName());
        assertEquals(12L, vendor.getLongExtra("vendor_id", 0));
        assertEquals("map", vendor.getStringExtra("caller"));
    }

    @Test
    public void mapScreenOfOneVendorPinsOnlyItsBooth() {
        Intent intent = new Intent().putExtra("event_id", 100L).putExtra("vendor_id", 11L);
        ImageMapActivity screen = Robolectric.buildActivity(ImageMapActivity.class, intent).setup().get();
        // Only vendor 11's booth, 12, is pinned.
        assertEquals(List.of("12@200,60"), booths((ImageMapView) screen.findViewById(R.id.mapView)));
    }

    @Test
    public void eventMapGivesBoothPositionsAlongItsTents() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventMapOverlay overlay = new EventMapOverlay();
        // Booth positions are computed by refresh for event 100. Booth 12 gets none in this
        // layout, and the min and max points bound the laid-out booths.
        overlay.refresh(activity, 100);
        assertEquals("45500500,-122670000", e6(overlay.getBoothPosition(3)));
        assertEquals("45500500,-122669800", e6(overlay.getBoothPosition(8)));
        assertEquals("45502200,-122669900", e6(overlay.getBoothPosition(11)));
        assertNull(overlay.getBoothPosition(12));
        assertEquals("45500000,-122670000", e6(overlay.minPoint()));
        assertEquals("45502400,-122669800", e6(overlay.maxPoint()));
        try {
            // With nine booths the second side holds five, the last at the tent's corner 1.
            Festival.publish(2, data -> {
                JSONObject event = data.getJSONObject("event");
                JSONObject map = new JSONObject(event.getString("map_data"));
                map.getJSONArray("tents").getJSONObject(0).put("count", 9);
                event.put("map_data", map.toString());
            });
            // After a delete on the provider's update URI, the overlay is refreshed on each check
            // until booth 10 loses its position, so the new nine-booth layout is in use.
            Festival.context().getContentResolver().delete(Festival.uri("update"), null, null);
            Festival.until(() -> {
                overlay.refresh(activity, 100);
                return overlay.getBoothPosition(10) == null;
            });
            assertEquals("45500000,-122669800", e6(overlay.getBoothPosition(9)));
        } finally {
            Festival.publish(1, null);
        }
    }

    /**
     * Formats a point in microdegrees so positions compare as exact integers.
     */
    private static String e6(GeoPoint point) {
        return point.getLatitudeE6() + "," + point.getLongitudeE6();
    }

    @Test
    public void overlayTapsOpenTheVendorAndTheVenue() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GeoPoint booth = new GeoPoint(45500500, -122670000);
        // The map is centred on the booth and laid out at 400 by 400, so the projection yields
        // pixel positions inside the view.
        MapView map = new MapView(activity, booth, 0.2);
        map.layout(0, 0, 400, 400);
        VendorMapOverlay vendors = new VendorMapOverlay(activity.getResources().getDrawable(R.drawable.ic_action_pin), map);
        vendors.addItem(new VendorMapItem(booth, "Bravo Brewing", "Booth 3", 3, 100, 12));
        // Items are added first, then doPopulate is called, before each overlay is put on the map.
        vendors.doPopulate();
        VenueMapOverlay venues = new VenueMapOverlay(activity.getResources().getDrawable(R.drawable.ic_action_pin), map);
        venues.addItem(new VenueMapItem(new GeoPoint(45501000, -122670000), "Harbor Hall", "1 Dock St", 1));
        venues.doPopulate();
        map.getOverlays().add(vendors);
        map.getOverlays().add(venues);

        Point at = map.getProjection().toPixels(booth, null);
        // A tap 2 pixels above the booth opens vendor 12 of event 100, and a tap above the venue
        // opens venue 1.
        tap(map, at.x, at.y - 2);
        Intent vendor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VendorDetailActivity.class.getName(), vendor.getComponent().getClassName());
        assertEquals(12L, vendor.getLongExtra("vendor_id", 0));
        assertEquals(100L, vendor.getLongExtra("event_id", 0));

        at = map.getProjection().toPixels(new GeoPoint(45501000, -122670000), null);
        tap(map, at.x, at.y - 2);
        assertEquals(1L, shadowOf(activity).getNextStartedActivity().getLongExtra("venue_id", 0));
    }
}
