/*
 * Holds one vendor record built from a JSON object and orders vendors by name. parseJSON sets the
 * scalar strings and looks up the venue through the passed object. It also fills the item types, a
 * map of contact methods keyed by type, and a sorted list of Item subclasses chosen by each
 * entry's item_type. The list getters return the vendor's own list instances, so changes made
 * through them alter the vendor. compareTo needs name to be set, so vendors should be sorted only
 * after parsing.
 */
package com.dradera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vendor implements Comparable<Vendor>
{
    /**
     * Characters dropped from both names before comparing: #, single and double quotes, period and
     * comma.
     */
    private static Pattern remove_regex = Pattern.compile( "[#'\".,]" );
    
    /**
     * Unique ID for vendor.
     */
    private int id = 0;
    
    /**
     * Event location booth assignment.
     */
    private String booth = null;
    
    /**
     * Name of vendor
     */
    private String name;

    /**
     * Vendor description.
     */
    private String description;

    /**
     * Vendor booth description.
     */
    private String booth_description = null;

    /**
     * List of contacts.
     */
    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    
    /**
     * Vendor classification. May be null.
     */
    private String classification;

    /**
     * Items offered by this vendor.
     */
    private ArrayList<Item> items = new ArrayList<Item>();

    /**
     * Item types offered by this vendor.
     */
    private ArrayList<String> itemTypes = new ArrayList<String>();

    /**
     * Location of the vendor.
     */
    private Location location;

    /**
     * Vendor contact methods.
     * 
     * Key is the type of contact.
     */
    private HashMap<String, String> contact_methods = new HashMap<String, String>();

    public final int getId( )
    {
        return id;
    }

    public final String getBooth( )
    {
        return booth;
    }
    
    public final String getName()
    {
        return( name );
    }

    public final String getDescription()
    {
        return( description );
    }

    public final String getBoothDescription()
    {
        return( booth_description );
    }

    /**
     * Logo image. May be null.
     */
    private String  logo = null;

    public final String getLogo()
    {
        return( logo );
    }

    public final String getClassification()
    {
        return( classification );
    }

    public final Location getLocation()
    {
        return( location );
    }

    public final List<Contact> getContacts()
    {
        return( contacts );
    }

    public final List<Item> getItems()
    {
        return( items );
    }

    public final List<String> getItemTypes()
    {
        return( itemTypes );
    }

    /**
     * Decimal text of id, kept in step with id by setID and null until setID runs; for example,
     * setID(42) gives "42".
     */
    private String key = null;

    public void setID( int id )
    {
        this.id = id;
        this.key = Integer.toString( id );
    }

    public String getKey()
    {
        return( this.key );
    }
    
    /**
     * Compares the names with the characters above removed and case ignored, so "St. Mary's" and
     * "st marys" both become "St Marys"/"st marys" and compare equal. A null name on either side
     * makes the matcher throw NullPointerException.
     */
    @Override
    public final int compareTo(Vendor other) 
    {
        String n1 = remove_regex.matcher(this.name).replaceAll("");
        String n2 = remove_regex.matcher(other.name).replaceAll("");
        return n1.compareToIgnoreCase( n2 );
    }
    
    /**
     * Exact, case-sensitive match against the list that parseJSON filled, including any default
     * type it added there.
     */
    public final boolean hasItemType( String type )
    {
        return( getItemTypes( ).contains( type ) );
    }

    /**
     * Get specified contact method.
     * 
     * @param type      the contact method
     * @return String defining contact information.
     *         Returns null if the type was not found.
     */
    public String getContactMethod( String type )
    {
        return( contact_methods.containsKey( type ) ? contact_methods.get( type ) : null );
    }

    /**
     * Get vendor website.
     * 
     * @return String containing website string.
     */
    public final String getWebSite()
    {
        // Walks contacts in list order and returns the first non-null web value; returns null for
        // an empty list or when no contact has one.
        ListIterator<Contact> iter = contacts.listIterator();
        while ( iter.hasNext( ) )
        {
            Contact c = iter.next( );
            String  web = c.getWeb();

            if ( web != null )
                return( web );
        }
        return( null );
    }

    /**
     * Read JSONObject from the optional element.
     * 
     * If the string is null then returns null for the string value.
     * 
     * @param object        top object
     * @param key           member name
     * @return String
     */
    private String optString( JSONObject object, String key )
    {
        // isNull is true both for a missing key and for a JSON null, so either case yields null
        // here instead of the empty string that org.json's optString returns for a missing key.
        return( (object.isNull( key )) ? null : object.optString( key ) );
    }
    
    /**
     * Requires id, name, location_id, item_types, contact_methods and items; when one is absent
     * the get calls throw JSONException, leaving the fields set so far in place. The lists and the
     * contact map are appended to, never cleared, so a second call adds to the first call's data.
     */
    public void parseJSON( JSONObject object, DradeRa fb ) throws JSONException
    {
        int id = object.getInt( "id" );

        // Runs first so that key matches id and the items parsed below receive this id.
        setID( id );

        this.description 		= optString( object, "description" );
        this.booth_description = optString( object, "booth_description" );
        this.classification 	= optString( object, "classification" );
        this.name               = object.getString( "name" );
        this.logo               = optString( object, "logo_url" );

        int location_id         = object.getInt( "location_id" );
        this.location           = fb.getVenueById( location_id );

        this.booth              = optString( object, "booth" );

		if ( this.booth != null )
			this.booth_description 	= optString( object, "booth_description" );

        JSONArray itemTypes_array = object.getJSONArray("item_types");
        int n_types = itemTypes_array.length();

        for ( int i = 0; i < n_types; i++ )
        {
            String type = itemTypes_array.getString(i);
            this.itemTypes.add( type );
        }
        // Gives a booth vendor with no listed item types one default: "Spirit" when classification
        // contains "Distillery" (case-sensitive), otherwise "Beer". For example, classification
        // "Craft Distillery" with an empty item_types array yields ["Spirit"]; a vendor without a
        // booth keeps an empty list.
        if ( this.itemTypes.isEmpty() && this.booth != null )
        {
            if ( this.classification != null && this.classification.contains("Distillery") )
                this.itemTypes.add( "Spirit" );
            else
                this.itemTypes.add( "Beer" );
        }
        
        JSONArray methods_array = object.getJSONArray( "contact_methods" );
        int n_methods = methods_array.length();

        for ( int i = 0; i < n_methods; i++ )
        {
            JSONObject method   = methods_array.getJSONObject( i );

            String type         = method.getString( "contact_type" );
            String value        = method.getString( "value" );

            // A repeated contact_type overwrites the earlier value, so the last one in the array
            // wins.
            contact_methods.put( type, value );
        }

        JSONArray item_array = object.getJSONArray( "items" );
        int n_items = item_array.length();
        
        for ( int i = 0; i < n_items; i++ )
        {
            JSONObject item_object  = item_array.getJSONObject( i );

            String type = item_object.getString( "item_type" );
            Item item = null;
            
            // Only the exact, case-sensitive strings Beer, Food and Spirit map to Item subclasses.
            if ( type.equals( "Beer" ) )
                item = new BeerItem();
            else if ( type.equals( "Food" ) )
                item = new FoodItem();
            else if ( type.equals( "Spirit" ) )
                item = new SpiritItem();

            // Skip item types that have no item class
            if ( item == null )
                continue;
            
            // The vendor id is set before the item parses its own JSON.
            item.setVendorId( this.id );
            item.parseJSON( item_object );
            items.add( item );
        }
        
        // Orders the items by Item's natural ordering once all of them are added.
        Collections.sort( this.items );
    }
}
