/*
 * Shows an event's floor map image with a pin for each vendor booth, and a tap on a pin lists the
 * vendors at that booth. For the event in the arguments, refresh reads the map image name and a
 * JSON map from the content provider, once per fragment instance. It hands the image to the shared
 * ImageLoader to display in the ImageMapView. refreshPins then queries vendors (all tagged ones,
 * or the single vendor_id in the arguments), places each at its booth's coordinates and passes the
 * list to the view. A tap opens a dialog of that booth's items, and picking one with a vendor id
 * starts VendorDetailActivity.
 */
package com.dradera.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONObject;

/**
 * This fragment is initialized with an Event ID and optionally a Vendor ID. Uses the
 * ImageLoader to fetch and cache the map image.
 */
public class ImageMapFragment extends Fragment {
    /**
     * Kept so that a new tap or a re-attach can cancel the dialog left open by the previous one.
     */
    AlertDialog dialog;
    /**
     * Set in onCreate and sent with the vendor intent; refresh and refreshPins read the arguments
     * again instead.
     */
    long event_id;
    ImageMapView mapView;
    /**
     * Stays null until a query succeeds and its JSON parses, and while it is null each refresh
     * runs both queries again.
     */
    JSONObject mapData;

    /**
     * Factory method to create a new fragment.
     *
     * @return A new instance of fragment ImageMapFragment.
     */
    public static ImageMapFragment newInstance() {
        ImageMapFragment fragment = new ImageMapFragment();
        return fragment;
    }

    public ImageMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to 0 when the key is missing.
            event_id = getArguments().getLong("event_id", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.image_map, container, false);
        mapView = (ImageMapView) view.findViewById(R.id.mapView);
        // The listener passes back the tapped item, but only its booth is used, so every item at
        // that booth is listed.
        mapView.setImageMapListener(new ImageMapListener() {
            @Override
            public void itemTapped(ImageMapItem item) {
                // There is only one item per tap
                showBoothVendors(item.getBooth());
            }
        });

        // The view exists at this point, so this is the first call that can load data. On a first
        // attach, the call from onAttach finds mapView null and does nothing.
        refresh();
        return view;
    }

    private void showBoothVendors(String selected_booth) {
        // Only one booth dialog stays open at a time.
        if (this.dialog!=null) {
            this.dialog.cancel();
        }

        // Add all matching booths from items to a second items list
        final ArrayList<ImageMapItem> booth_items = new ArrayList<ImageMapItem>();
        ListIterator<ImageMapItem> iter = mapView.items().listIterator();
        while(iter.hasNext()) {
            ImageMapItem item = iter.next();
            // Booths are compared by reference first, so two null booths count as equal, and then
            // with equals.
            if (item.getBooth()==selected_booth || (item.getBooth()!=null && item.getBooth().equals(selected_booth))) {
                booth_items.add(item);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext());
        builder.setCancelable(true);

        // The adapter shows booth_items in order, so the clicked position indexes that same list.
        VendorItemListAdapter adapter = new VendorItemListAdapter(getActivity(), booth_items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                ImageMapItem item = booth_items.get(pos);
                long id = item.getVendorId();
                // An id of 0 means there is no vendor to show, and the click only closes the
                // dialog.
                if (id!=0) {
                    // If user has clicked on a Vendor, launch vendor activity on top of the map
                    Intent intent = new Intent(mapView.getContext(), com.dradera.core.VendorDetailActivity.class);
                    intent.putExtra("vendor_id", id);
                    intent.putExtra("event_id", event_id);
                    intent.putExtra("caller", "map");
                    startActivity(intent);
                }
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        // Close out any open dialog before attaching
        if (this.dialog!=null) {
            // A dialog from an earlier attachment is dropped, and the next tap builds a new one.
            this.dialog.cancel();
            this.dialog = null;
        }

        super.onAttach(activity);
        refresh();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void refresh() {
        if (mapView!=null)
        {
            // Map data is only loaded once
            if (mapData==null) {
                // Content provider authority
                String provider_name = getString(R.string.provider_authority);
                // Read from the arguments again; this local hides the event_id field.
                long event_id = getArguments().getLong("event_id");

                // Retrieve map image name from DB
                Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/map/image");
                Cursor cursor = this.getActivity().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        String image_name = cursor.getString(0);
                        // An empty name skips loading and leaves the view without a map image;
                        // otherwise the name is passed to ImageLoader as the image URI.
                        if (!image_name.isEmpty()) {
                            // Load remote image, cache locally, and display
                            DisplayImageOptions opts = new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .delayBeforeLoading(0)
                                    .imageScaleType(ImageScaleType.NONE)
                                    .build();
                            // Cached in memory and on disk with no scaling, so the view receives
                            // the image at full size. The load finishes through ImageLoader after
                            // refresh returns.
                            ImageLoader.getInstance().displayImage(image_name, mapView, opts);
                        }
                    }
                    cursor.close();
                }

                uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/map");
                cursor = this.getActivity().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        // Parse JSON map data
                        String mapString = cursor.getString(0);
                        try {
                            // A parse failure is swallowed. mapData stays null, so no pins are
                            // drawn and the next refresh queries again.
                            mapData = new JSONObject(mapString);
                        } catch (Exception e) {
                        }
                    }
                    cursor.close();
                }
            }

            // Pins are rebuilt on every refresh, even when mapData was already cached.
            if (mapData!=null) {
                refreshPins();
            }
        }
    }

    private void refreshPins() {
        // Check if the caller requested a specific vendor (otherwise use all tagged vendors)
        Bundle bundle = getArguments();
        long event_id = bundle.getLong("event_id");
        long vendor_id = bundle.getLong("vendor_id");
        String selection = "tagged=?";
        String[] selectionArgs = { Integer.toString(1) };
        // A nonzero vendor_id in the arguments narrows the pins to that one vendor. getLong
        // returns 0 when the key is absent, and then all tagged vendors are used.
        if (vendor_id!=0) {
            selection = "vendor_id=?";
            selectionArgs = new String[] { Long.toString(vendor_id) };
        }

        // Now retrieve all items that match the selection criteria
        String provider_name = getString(R.string.provider_authority);
        String uri = "content://" + provider_name + "/events/" + Long.toString(event_id) + "/vendors";

        Cursor cursor = this.getActivity().getContentResolver().query(Uri.parse(uri),
                new String[] {"name", "booth", "city", "state", "logo"},
                selection, selectionArgs, null);
        ArrayList<ImageMapItem> items = new ArrayList<ImageMapItem>();

        if (cursor!=null) {
            // Compute the new pins for the map view from the mapData
            cursor.moveToFirst();
            // A row becomes a pin only when its booth has coordinates in mapData.
            while(!cursor.isAfterLast()) {
                long vid = cursor.getLong(0);
                String name = cursor.getString(1);
                String booth = cursor.getString(2);
                String city = cursor.getString(3);
                String state = cursor.getString(4);
                String logo = cursor.getString(5);

                PointF pos = null;
                try {
                    // mapData holds a "booths" object that maps each booth name to a string such
                    // as "120.5,48", giving x=120.5 and y=48. A missing booth or a malformed
                    // string throws, and that vendor gets no pin.
                    JSONObject booth_object = this.mapData.getJSONObject("booths");

                    // Comma-separated coordinates, x first then y
                    String[] coords = booth_object.getString(booth).split(",");
                    float x = Float.parseFloat(coords[0]);
                    float y = Float.parseFloat(coords[1]);
                    pos = new PointF(x,y);
                } catch (Exception e) {
                    // No position
                }
                if (pos!=null) {
                    ImageMapItem item = new ImageMapItem(pos,name,city,state,logo,booth,event_id,vid);
                    items.add(item);
                }
                cursor.moveToNext();
            }

            cursor.close();
        }

        // Each call hands the view a new list in place of the earlier pins; the list is empty when
        // the cursor is null.
        mapView.setItems(items);
    }
}
