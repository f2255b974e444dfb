/*
 * Shows one vendor's details and its items for an event, reading everything from the content
 * provider named by provider_authority. onResume does the work each time the screen resumes. It
 * takes vendor_id and event_id from the launching intent's extras, fills the header views from a
 * single vendor row, then rebuilds the Beer, Spirit and Food item lists from scratch. Taps on item
 * rows go through onSelectItem to a detail screen, and tag buttons write a tagged flag back
 * through insert. share depends on vendor_booth and vendor_twitter, which onResume sets from the
 * vendor row.
 */
package com.dradera.core;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class VendorDetailActivity extends Activity
{
    /**
     * Country from resources; a vendor whose country equals it shows no country in its place line.
     */
    private String          local_country;
    /**
     * Raw booth value from the last vendor row read, kept before label formatting and used in the
     * share text.
     */
    private String          vendor_booth = null;
    /**
     * Twitter value from the last vendor row read; it is appended to the share text when not null.
     */
    private String          vendor_twitter = null;

    /**
     * Returns the vendor_id extra, or 0 when the intent has no extras; Bundle.getLong also yields
     * 0 for a missing key, and onResume treats 0 as no vendor to show.
     */
    private long getVendorId( )
    {
        Long vendor_id;
        Bundle extras = getIntent().getExtras( );
        if ( extras != null )
            vendor_id = extras.getLong("vendor_id");
        else
            vendor_id = 0L;
        return( vendor_id );
    }

    /**
     * Same pattern as getVendorId for event_id: 0 when absent, and that 0 is still placed into the
     * provider URIs.
     */
    private long getEventId( )
    {
        Long event_id;
        Bundle extras = getIntent().getExtras( );
        if ( extras != null )
            event_id = extras.getLong("event_id");
        else
            event_id = 0L;
        return( event_id );
    }

    /**
     * Looks up one item's type through the provider's items/<id> URI. Returns null when the query
     * gives no cursor or no row.
     */
    String getItemType( long item_id )
    {
        String providerName = getString(R.string.provider_authority);
        Uri uri = Uri.parse( "content://" + providerName + "/items/" + Long.toString( item_id ) );
        String[] fields = { "item_type" };

        Cursor cursor = getContentResolver().query( uri, fields, null, null, null );

        String  item_type = null;
        if ( cursor != null )
        {
            if ( cursor.moveToNext() )
                item_type = cursor.getString( 1 );

            cursor.close();
        }
        return( item_type );
    }

    /**
     * An id of 0 is ignored. Beer and Spirit items open the item detail screen, Food items the food
     * detail screen.
     */
    protected void onSelectItem( long id )
    {
        if ( id != 0 )
        {
            String item_type = getItemType( id );
            Intent intent = null;

            // Beer and Spirit share one screen; a type other than these three leaves intent null,
            // so nothing opens.
            if ( item_type.equals( "Beer" ) || item_type.equals( "Spirit" ) )
                intent = new Intent( this, ItemDetailActivity.class );
            else if ( item_type.equals( "Food" ) )
                intent = new Intent( this, FoodDetailActivity.class );

            if ( intent != null )
            {
                // The new screen receives all of this screen's extras, so vendor_id and event_id
                // travel with it, plus the item id, the caller value "vendor-detail" and the item
                // type.
                intent.putExtras( getIntent().getExtras() );
                intent.putExtra( "item_id", id );
                intent.putExtra( "caller", "vendor-detail" );
                intent.putExtra( "item_type", item_type );
                startActivity( intent );
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.vendor_detail );

        // Read once here and compared against each vendor's country in onResume.
        local_country = getString( R.string.local_country );
    
        // Shows the up arrow; onOptionsItemSelected handles its tap as a back press.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
    }

    /**
     * Share (menu id 1) is added unconditionally. Pin (id 2) is added only when the map_type
     * resource is not "none" and the caller extra is not "map". For example, opened from the map
     * with map_type "png" the menu shows only Share; opened from elsewhere with "png" it shows
     * both.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        final int SHOW_MENU = MenuItem.SHOW_AS_ACTION_ALWAYS;
        boolean                show_pinned = false;
        boolean                show_map = false;

        menu.add(0, 1, 0, R.string.action_label_share).setIcon( R.drawable.ic_action_share).setShowAsAction( SHOW_MENU );

        show_map = getString( R.string.map_type ).compareTo( "none" ) != 0;

        Bundle          extras = getIntent().getExtras();
        if ( extras != null )
        {
            String          caller = extras.getString( "caller" );
            if (caller != null)
                show_pinned = caller.compareTo( "map" ) == 0;
        }
        if ( !show_pinned && show_map )
            menu.add(0, 2, 0, R.string.action_label_pin ).setIcon( R.drawable.ic_action_pin).setShowAsAction( SHOW_MENU );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Ids 1 and 2 are the items added in onCreateOptionsMenu. Home is consumed here, while
        // Share and Pin run their action and then still pass the item on to the superclass.
        switch ( item.getItemId( ) )
        {
        case    android.R.id.home:
            this.onBackPressed();
            return( true );
            
        case    1:
            share( );
            break;
            
        case    2:
            showOnMap( );
            break;
        }
        
        return( super.onOptionsItemSelected( item ) );
    }

    private void showOnMap( )
    {
        // Only the "png" map type has a screen to open here.
        String map_type = getString( R.string.map_type );
        Intent  intent = null;
        
        if ( map_type.compareTo( "png" ) == 0 )
            intent = new Intent( this, ImageMapActivity.class );
        
        // Copies every extra of this screen's intent, so the map receives the vendor and event
        // ids. Any other map type opens nothing.
        if ( intent != null ) {
            intent.putExtras( getIntent() );
            startActivity( intent );
        }
    }

    /**
    * Share some vendor details.
    */
    public void share( )
    {
        String  subject = null;
        String  body = null;

        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );

        // The text comes from the share_vendor format, filled with the name currently shown and
        // vendor_booth, so it reflects whatever onResume loaded last.
        TextView vendor_name = (TextView) findViewById( R.id.name );
        body = String.format( getString( R.string.share_vendor ), vendor_name.getText(), vendor_booth );
        if ( vendor_twitter != null )
            body += " " + vendor_twitter;
            
        if ( subject != null )
            intent.putExtra( Intent.EXTRA_SUBJECT, subject );

        if ( body != null )
            intent.putExtra( Intent.EXTRA_TEXT, body );

        // Wraps the send intent in a chooser so the user picks the receiving app.
        startActivity( Intent.createChooser( intent, "Share via" ) );
    }

    /**
     * Respond to tag button being clicked.
     */
    public void onTag( View view )
    {
        // Flips the button's selected state first, then stores the new state as the vendor's
        // tagged value through insert on vendors/<vendor_id>. This path expects the launch extras
        // to be present.
        Button  button = (Button) view;
        boolean checked = !button.isSelected();

        button.setSelected( checked );
        
        Bundle  extras = getIntent().getExtras( );
        long    vendor_id = extras.getLong( "vendor_id" );

        String providerName = getString(R.string.provider_authority);
        Uri uri = Uri.parse( "content://" + providerName + "/vendors/" + Long.toString( vendor_id ) );
        ContentValues values = new ContentValues();

        values.put( "tagged", checked );
        getContentResolver().insert( uri, values );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        TextView nameView = (TextView) findViewById( R.id.name );
        TextView descView = (TextView) findViewById( R.id.description );
        TextView boothView = (TextView) findViewById( R.id.booth );
        TextView boothDescView = (TextView) findViewById( R.id.booth_description );
        ImageView logoView = (ImageView) findViewById( R.id.logo );
        TextView placeView = (TextView) findViewById( R.id.place );
        Button  tagButton = (Button) findViewById( R.id.tagged );

        // Both ids come from the launch extras; without a vendor id nothing is loaded and the
        // views keep their layout defaults.
        final long vendor_id = this.getVendorId();
        long event_id = this.getEventId();

        if ( vendor_id == 0 )
            return;

        String name = null;
        String desc = null;
        String logo = null;
        String city = null;
        String state = null;
        String country = null;
        String booth = null;
        String booth_description = null;
        String web = null;
        String phone = null;
        String email = null;
        String classification = null;
        boolean tagged = false;
        Cursor cursor;
        boolean voting = false;
        
        // Columns requested for the vendor row. The reads below take each field at its position in
        // this array plus one, from name at 1 through booth_description at 15.
        String[] fields = { "name", "description", "logo", "booth", "city", "state", "country", "web", "phone", "email", "tagged", "classification", "twitter", "voting", "booth_description" };
        String provider_name = getString( R.string.provider_authority );
        // The vendor row is scoped to the event through the events/<event_id>/vendors/<vendor_id>
        // path.
        Uri uri = Uri.parse( "content://" + provider_name + "/events/" + Long.toString( event_id ) + "/vendors/" + Long.toString( vendor_id ) );
    
        cursor = getContentResolver().query( uri, fields, null, null, null );
    
        if (cursor != null)
        {
            if (cursor.moveToNext())
            {
                name = cursor.getString(1);
                desc = cursor.getString(2);
                logo = cursor.getString(3);
                booth = cursor.getString(4);
                city = cursor.getString(5);
                state = cursor.getString(6);
                country = cursor.getString(7);
                web = cursor.getString(8);
                phone = cursor.getString(9);
                email = cursor.getString(10);
                tagged = (cursor.getInt(11) != 0);
                classification = cursor.getString(12);
                vendor_twitter = cursor.getString(13);
                voting = cursor.getInt(14) != 0;
                booth_description = cursor.getString(15);
            
                // Builds the place line from the non-null parts joined by ", ". For example, city
                // "Austin", state "TX" and a country equal to local_country give "Austin, TX".
                // Only a foreign country with no city or state gives just that country.
                if ( country != null && country.compareTo( local_country ) == 0 )
                    country = null;
                String location = city;
                if ( state != null )
                {
                    if ( location != null )
                        location += ", " + state;
                    else
                        location = state;
                }
                if ( country != null )
                {
                    if ( location != null )
                        location += ", " + country;
                    else
                        location = country;
                }
                // vendor_booth keeps the raw value, and the displayed booth is wrapped in the
                // label_booth format only when non-empty.
                vendor_booth = booth;
                if ( booth != null && booth.length() > 0 )
                    booth = String.format( getString(R.string.label_booth ), booth );
        
                nameView.setText( name );
                descView.setText( desc );
                if ( booth_description != null )
                    boothDescView.setText( booth_description );
                // The booth description view is hidden when that value is null, and the booth view
                // is likewise hidden only when booth is null.
                boothDescView.setVisibility( booth_description == null ? View.GONE : View.VISIBLE );
                // Loads the logo value into the view through the shared ImageLoader instance.
                ImageLoader.getInstance().displayImage( logo, logoView );
                boothView.setText( booth );
                boothView.setVisibility( booth == null ? View.GONE : View.VISIBLE );
                placeView.setText( location );
                tagButton.setSelected( tagged );

                Button voteButton = (Button) findViewById( R.id.vote );
                // Shown only when the voting column is nonzero, though the listener is attached
                // either way.
                voteButton.setVisibility( voting ? View.VISIBLE : View.GONE );
                voteButton.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            // The dialog receives the type "Vendor", the event id and this vendor
                            // as the candidate.
                            VoteDialogFragment dialog = new VoteDialogFragment( );
                            Bundle args = new Bundle( );

                            args.putString( "type", "Vendor" );
                            args.putLong( "event_id", event_id );
                            args.putLong( "candidate_id", vendor_id );
                            dialog.setArguments( args );
                            dialog.show( getFragmentManager( ), "vote_dialog" );
                        }
                    }
                );
        
                // Each optional detail row below (classification, web, email, phone) is made
                // visible only when its value is non-null, and its text is set only in that case.
                LinearLayout container = (LinearLayout) findViewById( R.id.classification_layout );
                container.setVisibility( classification != null ? View.VISIBLE : View.GONE );
                if ( classification != null )
                {
                    TextView classificationView =(TextView) findViewById( R.id.classification );

                    classificationView.setText( classification );
                }

                container = (LinearLayout) findViewById( R.id.web_layout );
                container.setVisibility( web != null ? View.VISIBLE : View.GONE );
                if ( web != null )
                {
                    TextView webView =(TextView) findViewById( R.id.web );

                    webView.setText( web );
                }
        
                container = (LinearLayout) findViewById( R.id.email_layout );
                container.setVisibility( email != null ? View.VISIBLE : View.GONE );
                if ( email != null )
                {
                    TextView emailView =(TextView) findViewById( R.id.email );

                    emailView.setText( email );
                }
        
                container = (LinearLayout) findViewById( R.id.phone_layout );
                container.setVisibility( phone != null ? View.VISIBLE : View.GONE );
                if ( phone != null )
                {
                    TextView phoneView =(TextView) findViewById( R.id.phone );

                    phoneView.setText( phone );
                    phoneView.setOnClickListener
                    (
                        new View.OnClickListener( )
                        {
                            @Override
                            public void onClick( View v )
                            {
                                TextView tv = (TextView)v;
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                // Opens the dialer rather than placing a call, with "tel:+"
                                // followed by the trimmed displayed text, so the number always
                                // gets a leading plus.
                                callIntent.setData(Uri.parse("tel:+" + tv.getText( ).toString( ).trim( )));
                                startActivity( callIntent );
                            }
                        }
                     );
                }
            }

            cursor.close();
        }

        // Three parallel arrays read with the same index: the item type, its list container and
        // its header label.
        final String[] beerCatTypes =
        {
            "Beer", "Spirit"
        };

        final int[] beerCatLayouts =
        {
            R.id.beer_items, R.id.spirit_items
        };
    
        final int[] beerCatLabels =
        {
            R.id.beer_items_label, R.id.spirits_items_label
        };
        
        for ( int i = 0; i < beerCatTypes.length; ++i )
        {
            // Queries the event's items, filtered through the two selection arguments to this
            // vendor and the current type.
            uri = Uri.parse( "content://" + provider_name + "/events/" + Long.toString( event_id ) + "/items" );
    
            String selection = "vendor_id=?,item_type=?";
            String sortOrder = getString( R.string.sort_tag );
    
            // A non-empty sort_tag resource becomes the sort order "tag=<value>"; an empty
            // resource is passed on unchanged as an empty string.
            if ( sortOrder.length() != 0 )
                sortOrder = "tag=" + sortOrder;
    
            String[] args = { Long.toString( vendor_id ), beerCatTypes[i] };
            String[] item_fields = { "name", "style", "glass", "srm", "rating", "tagged", "releaseTime", "tags" };
            cursor = getContentResolver().query( uri, item_fields, selection, args, sortOrder );
    
            LinearLayout container = (LinearLayout) findViewById( beerCatLayouts[i] );
            // Clearing first keeps repeated onResume calls from stacking duplicate rows.
            container.removeAllViews( );

            // One listener is shared by the rows of this list. It reads the item id stored as the
            // row's tag and passes it to onSelectItem, ignoring views that have no tag.
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    Long tag = (Long) view.getTag( );

                    if ( tag != null )
                    {
                        long item_id = tag;

                        onSelectItem( item_id );
                    }
                }
            };

            if ( cursor != null )
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                while ( cursor.moveToNext() )
                {
                    // Column 0 is read as the item id, and each requested field is read at its
                    // array position plus one.
                    long    item_id = cursor.getLong( 0 );
                    name = cursor.getString( 1 );
                    String style = cursor.getString( 2 );
                    String glass = cursor.getString( 3 );
                    int srm = cursor.getInt( 4 );
                    int rating = cursor.getInt( 5 );
                    tagged = cursor.getInt( 6 ) != 0;
                    long tapTime = cursor.getLong( 7 );
                    String tags = cursor.getString( 8 );
        
                    View view = inflater.inflate( R.layout.vendor_detail_beer, container, false );
                    view.setClickable( true );
            
                    nameView = (TextView) view.findViewById( R.id.name );
                    TextView styleView = (TextView) view.findViewById( R.id.style );
                    GlassView glassView = (GlassView) view.findViewById( R.id.logo );
                    RatingView ratingView = (RatingView) view.findViewById( R.id.rating );
                    TextView tapTimeView = (TextView) view.findViewById( R.id.tapTime );
            
                    ratingView.setRating( rating );

                    // A zero release time leaves the text empty; any other value shows only the
                    // time of day.
                    if ( tapTime != 0 )
                    {
                        String  str = DateUtils.formatDateTime( this, tapTime, DateUtils.FORMAT_SHOW_TIME );
                        tapTimeView.setText( str );
                    }
                    else
                        tapTimeView.setText( "" );

                    // The row's tag button carries the item id as its own tag, so its listener
                    // toggles and writes that item's tagged flag through insert on items/<id>,
                    // separately from the row tap.
                    tagButton = (Button) view.findViewById( R.id.tagged );
                    tagButton.setTag( item_id );
                    tagButton.setSelected( tagged );
                    tagButton.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View view )
                            {
                                Button  button = (Button) view;
                                boolean checked = !button.isSelected();

                                button.setSelected( checked );
                    
                                long    item_id = (long) button.getTag();

                                String providerName = getString(R.string.provider_authority);
                                Uri uri = Uri.parse( "content://" + providerName + "/items/" + Long.toString( item_id ) );
                                ContentValues values = new ContentValues();

                                values.put( "tagged", checked );
                                getContentResolver().insert( uri, values );
                            }
                        }
                    );

                    nameView.setText( name );
                    styleView.setText( style );
                    // Draws the glass from its name, the srm value and the tags string.
                    glassView.setGlass( glass, srm, tags );
        
                    container.addView( view );
                    // The row tag is set here and read back as a Long by the shared listener at
                    // click time.
                    view.setTag( item_id );
                    view.setOnClickListener( listener );
                }

                cursor.close();
            }

            View    header = findViewById( beerCatLabels[i] );
            
            // Hides the type's header when it ended with no rows.
            header.setVisibility( container.getChildCount() == 0 ? View.GONE : View.VISIBLE );
        }
    
        // Food list: the same query pattern with the fixed type "Food" and no sort order; its rows
        // show only the name and rating.
        uri = Uri.parse( "content://" + provider_name + "/events/" + Long.toString( event_id ) + "/items" );

        String selection = "vendor_id=?,item_type=?";
        String[] args = { Long.toString( vendor_id ), "Food" };
        String[] food_fields = { "name", "price", "calories", "rating", "tags" };

        cursor = getContentResolver().query( uri, food_fields, selection, args, null );

        LinearLayout container = (LinearLayout) findViewById( R.id.food_items );
        container.removeAllViews( );

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                Long tag = (Long) view.getTag( );

                if ( tag != null )
                {
                    long item_id = tag;

                    onSelectItem( item_id );
                }
            }
        };

        if ( cursor != null )
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            while ( cursor.moveToNext() )
            {
                long    item_id = cursor.getLong( 0 );
                name = cursor.getString( 1 );
                String price = cursor.getString( 2 );
                String calories = cursor.getString( 3 );
                int rating = cursor.getInt( 4 );
                String tags = cursor.getString( 5 );
    
                View view = inflater.inflate( R.layout.vendor_detail_food, container, false );
                view.setClickable( true );
        
                nameView = (TextView) view.findViewById( R.id.name );
                RatingView ratingView = (RatingView) view.findViewById( R.id.rating );
        
                ratingView.setRating( rating );
                nameView.setText( name );
    
                container.addView( view );
                view.setTag( item_id );
                view.setOnClickListener( listener );
            }

            cursor.close();
        }

        View    foodHeader = findViewById( R.id.food_items_label );
        
        // Hides the food header when no food rows were added.
        foodHeader.setVisibility( container.getChildCount() == 0 ? View.GONE : View.VISIBLE );

        container = (LinearLayout) findViewById( R.id.events );
        container.removeAllViews();
        View    eventsHeader = findViewById( R.id.events_label );
        
        eventsHeader.setVisibility( container.getChildCount() == 0 ? View.GONE : View.VISIBLE );
    }
}
