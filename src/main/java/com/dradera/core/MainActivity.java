/*
 * Hosts the main screen: a navigation drawer whose selections swap the content fragment, plus an
 * options menu for refresh, web site, contact and export. onCreate takes the event id from the
 * intent's "event_id" extra. Without one it uses the provider's events list or a resource
 * fallback, then starts a background ping carrying that id. Each drawer selection builds arguments
 * with the event id and item type, replaces the container fragment, sets the title and may ask the
 * provider to refresh, at most once per update interval. The event id and last_update are shared
 * by most methods, and an event id of 0 means no event is known yet.
 */
package com.dradera.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Id of the event every screen works on; 0 means not yet known, which makes
     * onNavigationDrawerItemSelected query the root event again.
     */
    private long event_id = 0;
    /**
     * Time of the last provider refresh; null until the first section is attached, which triggers
     * the first refresh.
     */
    private Date last_update = null;

    /**
     * Zero-based drawer positions, matched against the position passed to
     * onNavigationDrawerItemSelected; CONTESTS is also the drawer item that updateContests enables
     * or disables.
     */
    private static final int HOME = 0;
    private static final int VENDORS = 1;
    private static final int ITEMS = 2;
    private static final int FOOD = 3;
    private static final int TODO = 4;
    private static final int MAP = 5;
    private static final int CONTESTS = 6;
    private static final int ABOUT = 7;

    // Update interval in seconds
    private static long UPDATE_INTERVAL_SECONDS = 15 * 60;

    /**
     * The intent's "event_type" extra wins only when present and non-null; otherwise the
     * event_type string resource is used.
     */
    private String getEventType() {
        String event_type = getString(R.string.event_type);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String type = b.getString("event_type");
            if (type != null) {
                event_type = type;
            }
        }
        return event_type;
    }

    /**
     * Maps the event type to the item type given to list fragments: "BeerFest" gives "Beer",
     * "SpiritsFest" gives "Spirit", and any other type gives null, which is still put into the
     * arguments.
     */
    private String getItemType() {
        String itemType = null;
        String event_type = getEventType();
        if (event_type.equals("BeerFest")) {
            itemType = "Beer";
        } else if (event_type.equals("SpiritsFest")) {
            itemType = "Spirit";
        }
        return itemType;
    }

    /**
     * Used to determine the root event information for this festival
     */
    private long queryRootEvent() {
        long root_event = 0;

        String provider_name = getString(R.string.provider_authority);
        String[] projection = { };
        // Takes column 0 of the first row of the events list; a null cursor or empty result leaves
        // 0.
        Cursor cur = getContentResolver().query(
                Uri.parse("content://" + provider_name + "/events"),
                projection, null, null, null);
        if (cur != null) {
            if (cur.moveToNext()) {
                root_event = cur.getLong(0);
            }
            cur.close();
        }

        // If we were unable to query the root event from the provider, try
        // the hard-coded value.
        if (root_event == 0) {
            String root_event_id = getString(R.string.root_event_id);
            // The root_event_id resource is used only when non-empty; a non-numeric value makes
            // Long.parseLong throw NumberFormatException, and if both sources fail the result
            // stays 0.
            if (root_event_id != null && root_event_id.length() != 0) {
                root_event = Long.parseLong(root_event_id);
            }
        }

        return root_event;
    }

    /**
     * Looks up a single event row by id and returns its name, or null when the cursor is null or
     * holds no row.
     */
    private String queryEventName(long event_id) {
        String name = null;

        String provider_name = getString(R.string.provider_authority);
        String[] projection = { "name" };
        Cursor cur = getContentResolver().query(
                Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id)),
                projection, null, null, null);
        if (cur != null) {
            if (cur.moveToNext()) {
                name = cur.getString(1);
            }
            cur.close();
        }

        return name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Determine the event to operate on
        if (event_id == 0) {
            // First check if we were passed an event id in our intent.  Otherwise,
            // query the provider for the root event and use that.
            Bundle b = getIntent().getExtras();
            // Bundle.getLong returns 0 when the extra is absent, so a missing id falls through to
            // the root-event query.
            if (b != null) {
                event_id = b.getLong("event_id");
            }
            if (event_id == 0) {
                event_id = queryRootEvent();
            }
        }

        // Tell the server we're alive
        if (event_id != 0) {
            // The ping runs off the UI thread and only once an event is known; its outcome is not
            // used.
            new PingTask().execute(event_id);
        }

    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = null;

        // Covers a selection that arrives while no event id is known yet.
        if (event_id == 0) {
            event_id = queryRootEvent();
        }

        Bundle args = new Bundle();
        args.putLong("event_id", event_id);
        String itemType = getItemType();
        // For a "BeerFest" event every screen receives itemType "Beer" except FOOD, which
        // overwrites it with "Food" on a VendorListFragment.
        args.putString("itemType", itemType);
        if (position == HOME) {
            fragment = new HomeFragment();
        } else if (position == VENDORS) {
            fragment = new VendorListFragment();
        } else if (position == ITEMS) {
            fragment = new ItemListFragment();
        } else if (position == FOOD) {
            fragment = new VendorListFragment();
            args.putString("itemType", "Food");
        } else if (position == TODO) {
            fragment = new ItemTodoListFragment();
        } else if (position == MAP) {
            fragment = new ImageMapFragment();
        } else if (position == CONTESTS) {
            fragment = new ContestsFragment();
        } else if (position == ABOUT) {
            fragment = new AboutFragment();
        }
        // A position outside 0 to 7 creates no fragment and keeps the current content, though the
        // title and refresh check below still run.
        if (fragment != null) {
            fragment.setArguments(args);
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }

        // Shifted by one because onSectionAttached takes a one-based number and subtracts one
        // again; position 2 passes 3, which selects the ITEMS title.
        onSectionAttached(position + 1);
    }

    /**
     * Sets mTitle for the one-based section number, then refreshes provider data on first use or
     * once at least UPDATE_INTERVAL_SECONDS have passed since the last refresh.
     */
    public void onSectionAttached(int number) {
        switch (number - 1) {
            case HOME:
                mTitle = getString(R.string.title_home);
                break;
            case VENDORS:
                mTitle = getString(R.string.title_vendors);
                break;
            case ITEMS:
                mTitle = getString(R.string.title_items);
                break;
            case FOOD:
                mTitle = getString(R.string.title_food);
                break;
            case TODO:
                mTitle = getString(R.string.title_todo);
                break;
            case MAP:
                mTitle = getString(R.string.title_map);
                break;
            case CONTESTS:
                mTitle = getString(R.string.title_contests);
                break;
            case ABOUT:
                mTitle = getString(R.string.title_about);
                break;
            default:
                break;
        }

        // The first call stamps the time and refreshes at once.
        if (last_update == null) {
            last_update = new Date();
            update();
        } else {
            Date curr = new Date();
            long diff_ms = curr.getTime() - last_update.getTime();
            long diff_sec = TimeUnit.MILLISECONDS.toSeconds(diff_ms);
            // With the 900-second interval, a selection 600 s after the last refresh does nothing,
            // while one at 960 s refreshes; update() restamps last_update.
            if (diff_sec >= UPDATE_INTERVAL_SECONDS) {
                update();
            }
        }
    }

    /**
     * Used to ask the content provider to update its data
     */
    private void update() {
        String provider_name = getString(R.string.provider_authority);
        // The refresh is requested as a delete on the provider's update URI; no selection is given
        // and the returned count is ignored.
        getContentResolver().delete(
                Uri.parse("content://" + provider_name + "/update"), null, null);
        last_update = new Date();
    }

    /**
     * Applies standard navigation and the current mTitle to the action bar, then rechecks the
     * Contests drawer item; onCreateOptionsMenu calls it whenever the drawer is closed.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
        updateContests();
    }

    /**
     * Disable / enable the Contests tab depending on whether there are any contests
     */
    private void updateContests() {
        // Skipped until the drawer fragment exists; with no event id the count stays 0 and
        // Contests is disabled.
        if (mNavigationDrawerFragment != null) {
            int n_contests = 0;
            if (event_id != 0) {
                String provider_name = getString(R.string.provider_authority);
                Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/contests");
                Cursor cursor = getContentResolver().query(uri, new String[] {}, null, null, null);
                if (cursor != null) {
                    // Counts rows by stepping through the cursor; only whether the count is
                    // non-zero matters.
                    while (cursor.moveToNext()) {
                        n_contests++;
                    }
                    cursor.close();
                }
            }
            mNavigationDrawerFragment.setItemEnabled(CONTESTS, n_contests != 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            // Building the menu is where the title and the Contests item state get reapplied.
            restoreActionBar();
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.refresh) {
            // Forces a provider refresh regardless of the update interval.
            update();
            result = true;
        } else if (id == R.id.webSite) {
            String url = FBApplication.getEventData(this, event_id, "web");
            if (url != null) {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
            result = true;
        } else if (id == R.id.contact) {
            // The event name becomes the email subject, the address comes from the contactEmail
            // resource, and the chooser lets the user pick a mail app.
            String name = queryEventName(event_id);
            String email = getString(R.string.contactEmail);
            Intent myIntent = new Intent ( Intent.ACTION_SENDTO, Uri.fromParts( "mailto", email, null));
            myIntent.putExtra(Intent.EXTRA_SUBJECT, name);
            startActivity(Intent.createChooser(myIntent, "Send Email"));
            result = true;
        } else if (id == R.id.export) {
            // Query all items for this event and add them to the text
            // we're going to export.
            String[] projection = { "name", "vendor", "rating", "note" };
            String export_text = "";
            String provider_name = getString(R.string.provider_authority);
            Cursor cur = getContentResolver().query(
                    Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id) + "/export_items"),
                    projection, null, null, null);
            if (cur != null) {
                // Each item adds a "vendor, name" line, a Rating line only for a non-zero rating,
                // a Notes line only for a non-null note, and a blank separator; vendor A, name B,
                // rating 4 and no note give "A, B\nRating: 4\n\n".
                while (cur.moveToNext()) {
                    String name = cur.getString(1);
                    String vendor = cur.getString(2);
                    int rating = cur.getInt(3);
                    String note = cur.getString(4);
                    export_text += vendor + ", " + name + "\n";
                    if (rating != 0) {
                        export_text += "Rating: " + rating + "\n";
                    }
                    if (note != null) {
                        export_text += "Notes: " + note + "\n";
                    }
                    export_text += "\n";
                }
                cur.close();
            }

            // Use an intent share which will allow the user to share the exported data by any
            // means they wish.
            String event_name = queryEventName(event_id);
            String title = event_name + " Notes & Ratings";
            // Shares plain text through a chooser, so any app accepting text/plain can take the
            // export; an event with no items shares empty text.
            ShareCompat.IntentBuilder.from(this)
                    .setText(export_text)
                    .setSubject(title)
                    .setType("text/plain")
                    .setChooserTitle(R.string.export)
                    .startChooser();
            result = true;

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Task called to inform the server that we're alive
     */
    public class PingTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            // ping_url is a format string filled with the event id and then the device's
            // ANDROID_ID.
            String ping_url = getString(R.string.ping_url);
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            ping_url = String.format(ping_url, params[0].toString(), android_id);
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(ping_url);
                HttpResponse resp = httpclient.execute(httpget);
                // Status and body are read but not kept; reading the body consumes the response
                // entity.
                resp.getStatusLine().getStatusCode();
                EntityUtils.toString(resp.getEntity());
            } catch (Exception ex) {
            } finally {
                // Runs in finally so the client's connections are released whether the request
                // succeeded or threw.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
