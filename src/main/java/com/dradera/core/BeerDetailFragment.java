/*
 * Fills a beer's detail layout from the content provider and wires up its vote and rating
 * controls. updateItemInfo queries one item under its event, then sets name, booth, style, glass
 * drawing, tap time, vote button and numeric stats on the given view. The ItemDetailFragment
 * superclass supplies createLayout and updateAlarm, and the vendor_id and tapDate fields this
 * method writes.
 */
package com.dradera.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

public class BeerDetailFragment extends ItemDetailFragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createLayout(inflater, container, savedInstanceState, R.layout.item_detail_beer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	/**
	 * Returns early if the query yields no cursor. If no row matches, the views keep their current
	 * content but the cursor is still closed.
	 */
	@Override
	public void updateItemInfo(View view, final long event_id, final long item_id) {        
		String provider_name;
        Uri uri;
        Cursor cursor;
        Button button;
        String[] columns;
        String name, style, glass, description;
        int rating, srm;
        double abv, ibu, og;  
        GlassView logo;
        String tags;
        long tapTime;
        boolean tagged, voting;
        String booth;
                
        provider_name = getString(R.string.provider_authority);
        // The item is addressed under its event, while the rating listener below writes to the
        // top-level items path.
        uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/items/" + Long.toString(item_id));        
	    columns = new String[] {
	    	"name",
	    	"style",
	    	"glass",
	    	"srm",
	    	"rating",
	    	"description",
	    	"vendor_id",
	    	"abv",
	    	"ibu",
	    	"og", 
	    	"tags",
	    	"releaseTime",
	    	"tagged",
	    	"booth",
	    	"voting"
	    };
	    cursor = getActivity().getContentResolver().query(uri, columns, null, null, null);
	    
	    if (cursor == null)
	    	return;
	    
	    if (cursor.moveToNext()) {     
	    	name = cursor.getString(1);
	    	style = cursor.getString(2);
	    	glass = cursor.getString(3);
	    	srm = cursor.getInt(4);
	    	rating = cursor.getInt(5);
	    	description = cursor.getString(6);
	    	// vendor_id is an inherited field, so the value stays on the fragment after this call.
	    	vendor_id = cursor.getLong(7);
	    	abv = cursor.getDouble(8);
	    	ibu = cursor.getDouble(9);
	    	og = cursor.getDouble(10);
	    	tags = cursor.getString(11);
	    	tapTime = cursor.getLong(12);
	    	tagged = cursor.getInt(13) != 0;    
	    	booth = cursor.getString(14);
	    	voting = cursor.getInt(15) != 0;
	    	
	    	// A non-empty booth is wrapped in the label_booth format. An empty string stays empty
	    	// and the view stays visible, since only null hides it.
	    	if (booth != null && booth.length() != 0)
	    		booth = String.format(getString(R.string.label_booth), booth);
	    	
	    	TextView nameView = (TextView)view.findViewById(R.id.name);
	    	TextView styleView = (TextView)view.findViewById(R.id.style);
	    	TextView boothView = (TextView)view.findViewById(R.id.booth);
	    	logo = (GlassView)view.findViewById(R.id.logo);
	    	button = (Button)view.findViewById(R.id.tagged);	    	
	    	
	    	button.setSelected(tagged);	    	
	    	nameView.setText(name);
	    	boothView.setText(booth);
	    	boothView.setVisibility(booth == null? View.GONE : View.VISIBLE);
	    	styleView.setText(style);
	    	logo.setGlass(glass, srm, tags);
	    	
	    	LinearLayout timeLayout = (LinearLayout)view.findViewById(R.id.tapTimeLayout);	    	
	    	// A tapTime of 0 means no release time, and the whole time row is hidden.
	    	if (tapTime != 0) {
	    		// tapDate is set before updateAlarm is called.
	    		tapDate = new Date();
	    		tapDate.setTime(tapTime);
	    		timeLayout.setVisibility(View.VISIBLE);
                String time = DateUtils.formatDateTime(getActivity(), tapTime, DateUtils.FORMAT_SHOW_TIME);
                TextView tapTimeView;
	    		// Either time view may be missing from the inflated layout; each is filled only if
	    		// found.
	    		tapTimeView = (TextView)view.findViewById(R.id.tapTime);
	    		if (tapTimeView != null)
	    			tapTimeView.setText(time);	    		
	    		tapTimeView = (TextView)view.findViewById(R.id.tapTime2);
	    		if (tapTimeView != null)
	    			tapTimeView.setText(time);	    		
	    		updateAlarm();
	    	} else {
	    		timeLayout.setVisibility(View.GONE);
	    	}
	    	
	    	Button vote = (Button)view.findViewById(R.id.vote);
	    	vote.setVisibility(voting? View.VISIBLE : View.GONE);
	    	// The listener captures the final event_id and item_id parameters of this call.
	    	vote.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					VoteDialogFragment ratingDialog;
					Bundle args;
					  
	    		    ratingDialog = new VoteDialogFragment(); // create a instance of dialog
	    		    args = new Bundle();
	    		    args.putString("type", "EventVendorItem");
	    		    args.putLong("event_id", event_id);
	    		    args.putLong("candidate_id", item_id);
	    		    ratingDialog.setArguments(args); 
	                ratingDialog.show(getActivity().getFragmentManager(), "vote_dialog");						
				}
			});
	    	
	    	TextView abvView = (TextView)view.findViewById(R.id.abv);
	    	TextView ibuView = (TextView)view.findViewById(R.id.ibu);
	    	TextView ogView = (TextView)view.findViewById(R.id.og);
	    	TextView srmView = (TextView)view.findViewById(R.id.srm);
	    	RatingView ratingView = (RatingView)view.findViewById(R.id.rating);
	    	
	    	ratingView.setRating(rating);
	    	ratingView.setOnRatingChangeListener(new RatingView.OnRatingChangeListener() {
				
				@Override
				public void onRatingChanged(View v, int rating) {
					long item_id;
					ContentValues cv;
					Uri uri;
					String provider_name;
					
					// The item id comes from the fragment arguments, not the method parameter, and
					// the new rating is written with insert.
					item_id = getArguments().getLong("item_id");				
					provider_name = getString(R.string.provider_authority);
			        uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));        
				    cv = new ContentValues();
					cv.put("rating", rating);
					getActivity().getContentResolver().insert(uri, cv);
				}
			});
	    	// A negative value shows as an empty field. Double.toString keeps a trailing ".0", so
	    	// an abv of 5 shows as "5.0%" and an ibu of 60 as "60.0".
	    	abvView.setText(abv >= 0 ? Double.toString(abv) + "%" : "");
	    	ibuView.setText(ibu >= 0? Double.toString(ibu) : "");
	    	ogView.setText(og >= 0? Double.toString(og) : "");
	    	srmView.setText(srm >= 0? Integer.toString(srm) : "");
	    	
	    	TextView descView = (TextView)view.findViewById(R.id.description);
	    	// If the description is null, the view keeps whatever text the layout gave it.
	    	if (description != null)
	    		descView.setText(description);
	    }    	   
	    cursor.close();
	}

}
