/*
 * Shows the detail screen for one spirit item, filling its views from a single provider row for
 * that event and item. updateItemInfo reads the item's fields, formats them and hides the booth,
 * release-time and vote sections when their data is absent. It also wires the vote button to a
 * dialog and the rating control to a provider write, so a changed rating is stored as soon as the
 * gesture ends. createLayout and updateAlarm are inherited from ItemDetailFragment.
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

public class SpiritDetailFragment extends ItemDetailFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passes the spirit-specific layout to the inherited createLayout helper.
        return createLayout(inflater, container, savedInstanceState, R.layout.item_detail_spirit);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void updateItemInfo(View view, final long event_id, final long item_id) {
        String provider_name = getString(R.string.provider_authority);
        // The row is addressed under its event, while the rating listener below writes to the item
        // URI without the event.
        Uri uri = Uri.parse("content://" + provider_name +
                "/events/" + Long.toString(event_id) +
                "/items/" + Long.toString(item_id));
        String[] projection = {"name", "style", "glass", "rating", "description",
                "vendor_id", "age", "proof", "tags", "releaseTime", "tagged", "booth", "voting"};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String name = cursor.getString(1);
                String style = cursor.getString(2);
                String glass = cursor.getString(3);
                int rating = cursor.getInt(4);
                String description = cursor.getString(5);
                // Stored in the inherited vendor_id field rather than a local, so it outlives this
                // call.
                vendor_id = cursor.getLong(6);
                double age = cursor.getDouble(7);
                long proof = cursor.getLong(8);
                String tags = cursor.getString(9);
                // The releaseTime column serves as the tap time; 0 means none and hides the time
                // section.
                long tapTime = cursor.getLong(10);
                boolean tagged = (cursor.getInt(11) != 0) ? true : false;
                String booth = cursor.getString(12);
                boolean voting = (cursor.getInt(13) != 0) ? true : false;

                // Only a non-empty booth goes through the label_booth format; a null booth hides
                // the view below, while an empty one stays visible with no text.
                if (booth != null && booth.length() != 0) {
                    booth = String.format(getString(R.string.label_booth), booth);
                }

                TextView nameView = (TextView)view.findViewById(R.id.name);
                TextView styleView = (TextView)view.findViewById(R.id.style);
                TextView boothView = (TextView)view.findViewById(R.id.booth);
                GlassView glassView = (GlassView)view.findViewById(R.id.logo);
                Button taggedView = (Button)view.findViewById(R.id.tagged);
                taggedView.setSelected(tagged);

                nameView.setText(name);
                boothView.setText(booth);
                boothView.setVisibility(booth == null ? View.GONE : View.VISIBLE);
                styleView.setText(style);
                glassView.setGlass(glass, -1, tags);
                LinearLayout tapTimeLayout = (LinearLayout)view.findViewById(R.id.tapTimeLayout);
                if (tapTime != 0) {
                    // The inherited tapDate is set from the release time before updateAlarm is
                    // called below.
                    tapDate = new Date();
                    tapDate.setTime(tapTime);
                    tapTimeLayout.setVisibility(View.VISIBLE);
                    String timeStr = DateUtils.formatDateTime(getActivity(), tapTime, DateUtils.FORMAT_SHOW_TIME);
                    TextView tapTimeTextView = (TextView)view.findViewById(R.id.tapTime);
                    // Either time view may be absent from the layout, so each is null-checked, and
                    // both get the same text.
                    if (tapTimeTextView != null) {
                        tapTimeTextView.setText(timeStr);
                    }
                    tapTimeTextView = (TextView)view.findViewById(R.id.tapTime2);
                    if (tapTimeTextView != null) {
                        tapTimeTextView.setText(timeStr);
                    }

                    // Setup the release time alarm
                    updateAlarm();
                } else {
                    tapTimeLayout.setVisibility(View.GONE);
                }

                Button voteButton = (Button)view.findViewById(R.id.vote);
                // Hidden when voting is off, but the click listener is attached either way.
                voteButton.setVisibility(voting ? View.VISIBLE : View.GONE);
                voteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Bring up the voting dialog
                        VoteDialogFragment dialog = new VoteDialogFragment();
                        Bundle args = new Bundle();
                        // The dialog is told the candidate is an event vendor item, identified by
                        // this item's id within the event.
                        args.putString("type", "EventVendorItem");
                        args.putLong("event_id", event_id);
                        args.putLong("candidate_id", item_id);
                        dialog.setArguments(args);
                        dialog.show(getActivity().getFragmentManager(), "vote_dialog");
                    }
                });

                TextView proof_view = (TextView)view.findViewById(R.id.proof);
                TextView age_view = (TextView)view.findViewById(R.id.age);
                RatingView ratingView = (RatingView)view.findViewById(R.id.rating);
                ratingView.setRating(rating);
                ratingView.setOnRatingChangeListener(new RatingView.OnRatingChangeListener() {
                    @Override
                    public void onRatingChanged(View view, int rating) {
                        // Reads item_id from the fragment arguments at change time; the outer
                        // item_id parameter is shadowed here.
                        Bundle b = getArguments();
                        long item_id = b.getLong("item_id");
                        String provider_name = getString(R.string.provider_authority);
                        Uri uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));
                        ContentValues values = new ContentValues();
                        values.put("rating", rating);
                        getActivity().getContentResolver().insert(uri, values);
                    }
                });
                // Zero or negative proof and age show as blank; age goes through Double.toString,
                // so 12 shows as "12.0".
                proof_view.setText(proof > 0 ? Long.toString(proof) : "");
                age_view.setText(age > 0 ? Double.toString(age) : "");
                TextView desc_view = (TextView)view.findViewById(R.id.description);
                // A null description leaves whatever text the view already has.
                if (description != null) {
                    desc_view.setText(description);
                }
            }
            // Closed whether or not a row was found; with no row, no view is touched.
            cursor.close();
        }
    }
}
