package com.dradera.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Shows the booth map on its own screen; the intent's extras (event_id, vendor_id) become the
 * map fragment's arguments.
 */
public class ImageMapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ImageMapFragment fragment = new ImageMapFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
