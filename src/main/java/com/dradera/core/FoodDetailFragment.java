/*
 * Shows one food item's details, loaded from the content provider by the item_id argument, and
 * then its vendor's name and booth. onActivityCreated fills the views and stores vendor_id and
 * vendor_booth, which onShowVendor, showOnMap and share read later, so those must run after it.
 * Rating changes are written back with an insert on the item URI, and the hosting activity calls
 * share and showOnMap from its menu.
 */
package com.dradera.core;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FoodDetailFragment extends Fragment {

	private View root;
	private long vendor_id = 0;
	private String vendor_booth;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.item_detail_food, container, false);

		// Both the vendor name and its disclosure view open the vendor detail screen.
		View.OnClickListener vendorListener = new View.OnClickListener() {					
			public void onClick(View view) {
				onShowVendor(view);
			}
		};			
		root.findViewById(R.id.vendorName).setOnClickListener(vendorListener);
		root.findViewById(R.id.vendorDisclosure).setOnClickListener(vendorListener);	
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = root;

		Bundle bundle = getArguments();
		bundle.getLong("event_id");
		long item_id = bundle.getLong("item_id");
		// An item_id of 0 leaves the views as inflated and vendor_id at 0.
		if (item_id != 0) {
			// The argument value is only a starting point: the item query below replaces it when
			// it returns a row.
			vendor_id = bundle.getLong("vendor_id");
				
			view.findViewById(R.id.vendorDisclosure).setVisibility( vendor_id == 0 ? View.VISIBLE : View.GONE);
			/* get item details */
			String provider_name = getString(R.string.provider_authority);
			Uri uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));
			String[] fields = { "name", "rating", "description", "vendor_id", "price", "calories", "tags","booth" };
			Cursor cursor = getActivity().getContentResolver().query(uri, fields, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {

					String name = cursor.getString(1);
					int rating = cursor.getInt(2);
					String desc = cursor.getString(3);
					vendor_id = cursor.getLong(4);
					String price = cursor.getString(5);
					String calories = cursor.getString(6);
					cursor.getString(7);
					String booth = cursor.getString(8);

					// The booth label is applied only to a non-empty booth; an empty string stays
					// empty but keeps the view visible, while null hides it.
					if (booth != null && booth.length() != 0) {
						booth = String.format(getString(R.string.label_booth), booth);
					}

					TextView nameView = (TextView) view.findViewById(R.id.name);
					TextView boothView = (TextView) view.findViewById(R.id.booth);
					nameView.setText(name);
					boothView.setText(booth);
					boothView.setVisibility(booth == null ? View.GONE : View.VISIBLE);

					TextView priceView = (TextView) view.findViewById(R.id.price);
					TextView caloriesView = (TextView) view.findViewById(R.id.calories);
					
					RatingView ratingView = (RatingView) view.findViewById(R.id.rating);
					ratingView.setRating(rating);
					ratingView.setOnRatingChangeListener(new RatingView.OnRatingChangeListener() {
						public void onRatingChanged(View v, int rating) {
							// The item id is read from the arguments at change time, and the new
							// rating is sent as an insert on the item URI.
							long item_id = getArguments().getLong("item_id");
							String provider_name = getString(R.string.provider_authority);
							Uri uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));
							ContentValues values = new ContentValues();
							values.put("rating", rating);
							getActivity().getContentResolver().insert(uri, values);
						}
					});
					
					// Null price or calories are shown as empty text.
					if (price == null) {
						price = "";
					}
					priceView.setText(price);
					if (calories == null) {
						calories = "";
					}
					caloriesView.setText(calories);
					
					TextView descView = (TextView) view.findViewById(R.id.description);
					// A null description leaves the view's existing text as it is.
					if (desc != null) {
						descView.setText(desc);
					}
				}
				cursor.close();

				// The vendor lookup uses the vendor_id from the item row, or the argument value if
				// no row came back.
				uri =   Uri.parse("content://" + provider_name + "/vendors/" + Long.toString(vendor_id));
				
				String[] vendorFields = { "name", "booth" };
				
	            cursor = getActivity().getContentResolver().query(uri, vendorFields, null, null, null);
	            if (cursor != null) {	            		             
	                if (cursor.moveToNext()) {
		                String name = cursor.getString(1);				    
		                TextView vendorName = (TextView)view.findViewById(R.id.vendorName);
		                vendorName.setText(name);
		                // vendor_booth is what share later formats into the shared text.
		                vendor_booth = cursor.getString(2); /* save off booth number */
	                }
	                cursor.close();
	            }
	            
			}
		}
	}
	/* Responds to click event on the view by showing the vendor details */
	public void onShowVendor(View view) {

		Bundle bundle = this.getArguments();

		Intent intent = new Intent(getActivity(), VendorDetailActivity.class);
		// The vendor screen receives all of this page's arguments, with vendor_id overridden and
		// caller set to item-detail.
		intent.putExtras(bundle);
		intent.putExtra("vendor_id",  vendor_id); /* set the vendor id to be
													 * displayed */
		intent.putExtra("caller", "item-detail");
		startActivity(intent);
	}

	public void showOnMap() {

		String map_type = getString(R.string.map_type);

		Intent intent = null; 

		// Only the png map type leads anywhere; any other value makes this a no-op.
		if (map_type.compareTo("png") == 0) {
			intent = new Intent(getActivity(), ImageMapActivity.class);
		}
		if (intent != null) {
			// Extras come from the activity's intent, not this page's arguments, so vendor_id is
			// set afterwards to point at this page's vendor.
			intent.putExtras(getActivity().getIntent());
			intent.putExtra("vendor_id", vendor_id);
			startActivity(intent);
		}
	}

	
	/**
	 * Builds a plain-text share of item name, vendor name and booth and offers it through the
	 * system chooser.
	 */
	public void share() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		String booth = String.format(getString(R.string.label_booth), vendor_booth);
		TextView itemName = (TextView)root.findViewById(R.id.name);		
		TextView vendorName = (TextView)root.findViewById(R.id.vendorName);
		
		
		String title = null;
		
		String description = itemName.getText() + " (" + booth + ")";
		
		RatingView ratingView = (RatingView)root.findViewById(R.id.rating);			
		int rating = ratingView.getRating();
		ratingView.setRating(rating);
		ratingView.setOnRatingChangeListener(new RatingView.OnRatingChangeListener() {
			public void onRatingChanged(View v, int rating) {
				long item_id = getArguments().getLong("item_id");
				String provider_name = getString(R.string.provider_authority);
				Uri uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));
				ContentValues values = new ContentValues();
				values.put("rating", rating);
				getActivity().getContentResolver().insert(uri, values);
			
			}
		});
		// The event's twitter and hashtag values are appended after the formatted text, each only
		// when present, in that order.
		long event_id = getArguments().getLong("event_id");
		String twitter = FBApplication.getEventData(getActivity(),event_id, "twitter");
		String hashtag = FBApplication.getEventData(getActivity(),event_id, "hashtag");
			
		String share_text = getString(R.string.share_food);
		// The share_food format takes item name, vendor name and the raw booth value in that
		// order.
		share_text = String.format(share_text, itemName.getText(), vendorName.getText(), vendor_booth);
		
		if (twitter != null) {						
			share_text += " " + twitter;
		}
		if (hashtag != null) {						
			share_text += " " + hashtag;
		}
			
		if (title != null) {
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		}
		if (share_text != null) {
			intent.putExtra(android.content.Intent.EXTRA_TEXT, share_text);
		}
		startActivity(Intent.createChooser(intent, "Share via"));
	}
}
