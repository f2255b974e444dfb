/*
 * Builds a two-line list of one event's contests from the app's content provider. Once the
 * activity exists it queries that event's contests URI and binds each row's title and type to the
 * two text views of a standard list row. When the view is torn down, the adapter's cursor is
 * dropped.
 */
package com.dradera.core;

import android.app.ListFragment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the open contests of the event in the "event_id" argument, with title and candidate type.
 */
public class ContestsFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must be created with arguments. Bundle.getLong gives 0 when "event_id" is
        // missing, which queries event 0.
        long event_id = getArguments().getLong("event_id");
        String provider_name = getString(R.string.provider_authority);
        Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/contests");
        // The same array is both the query's projection and the adapter's from-columns, so "title"
        // fills text1 and "type" fills text2.
        String[] columns = { "title", "type" };
        Cursor cursor = getActivity().getContentResolver().query(uri, columns, null, null, null);
        // Flag 0 means the adapter never requeries by itself. It keeps this cursor until
        // onDestroyView replaces it.
        setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, cursor,
                columns, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
    }

    @Override
    public void onDestroyView() {
        // Closes the contests cursor.
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
        super.onDestroyView();
    }
}
