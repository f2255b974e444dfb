/*
 * Edits the free-text note of one item. The note is loaded from the provider's /items/<id> URI
 * each time the screen resumes and written back through an insert on the same URI when it stops.
 * The item id comes from the launching intent's extras, which must exist.
 */
package com.dradera.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.EditText;

public class NotesActivity extends ActionBarActivity {

    private long item_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        // Bundle.getLong gives 0 when "item_id" is missing.
        item_id = b.getLong("item_id");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow only finishes; saving happens in onStop.
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        String provider_name = getString(R.string.provider_authority);
        Uri uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));
        String[] projection = { "note" };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String note = cursor.getString(1);
                EditText text = (EditText) findViewById(R.id.notes);
                // A null note leaves the field's current text unchanged.
                if (note != null) {
                    text.setText(note);
                }
            }
            cursor.close();
        }
    }

    @Override
    public void onStop() {
        // Update the note value in our database
        EditText text = (EditText) findViewById(R.id.notes);
        String provider_name = getString(R.string.provider_authority);
        Uri uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));
        ContentValues values = new ContentValues();
        values.put("note", text.getText().toString());
        // The whole current text is written on every stop, even when unchanged or empty, before
        // super.onStop runs.
        getContentResolver().insert(uri, values);
        super.onStop();
    }
}
