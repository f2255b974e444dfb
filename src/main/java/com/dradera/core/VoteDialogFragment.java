package com.dradera.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Lists the event's contests of one type and records a vote for the candidate in the contest the
 * user picks.
 */
public class VoteDialogFragment extends DialogFragment {
	private Cursor cursor;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.vote);
			
			// Requires arguments carrying "event_id", "candidate_id" and "type"; a missing bundle
			// throws here.
			Bundle args = getArguments();
		    long event_id = args.getLong("event_id");
		    final long candidate_id = args.getLong("candidate_id");
		    String type = args.getString("type");
			String[] projection = {"title", "type", "start", "end"};
			String selectionClause = "type=?";
			String[] selectionArgs = {type};
			String provider_name = getString(R.string.provider_authority);
			final Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/contests");
			// The query runs when the dialog is built. The cursor stays open while the dialog
			// reads its rows through "title" and the click handler reads it later.
			cursor = getActivity().getContentResolver().query(uri, projection, selectionClause, selectionArgs, null);
			builder.setCursor(cursor, new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int item) {
					 // The tapped index is a cursor position, so it maps directly to a row.
					 cursor.moveToPosition(item);
					 long contest_id = cursor.getLong(0);
				 
					 VoteDialogFragment.this.getString(R.string.provider_authority);
					 ContentValues values = new ContentValues();
					 values.put("contest", contest_id);
					 values.put("candidate", candidate_id);
					 // The vote is written to the same contests URI that was queried, with the
					 // contest and candidate ids.
					 VoteDialogFragment.this.getActivity().getContentResolver().insert(uri, values);
					 Toast.makeText(getActivity(), getString(R.string.thanks_for_voting), Toast.LENGTH_SHORT).show();
					 
				   }
				}, "title");
			
			// Create the AlertDialog object and return it
			return builder.create();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog is gone, so its contests cursor is closed.
		if (cursor != null)
			cursor.close();
	}
}
