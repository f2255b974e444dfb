package com.dradera.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item implements Comparable<Item> {
    private long         id = 0;
    private long     vendor_id = 0;
    private String      name;
    private String      description;
    private String      tags = null;
    private String      type = null;
    /**
     * Stays -1 until setRating is called.
     */
    private int         rating = -1;
    private int         styleID;
    private Date        releaseTime = null;
    private String      key = null;    // Cached string version of ID for lookups
    /**
     * Characters dropped from names before sorting, so "St. Bernardus" and "St Bernardus" sort as
     * equal.
     */
    private static Pattern remove_regex = Pattern.compile("[#'\".,]");

    // NOTE: since this is called often, its better to create 1 simple formatter one time.
    private static final DateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    public final long  getId()      { return id; }
    public final String getName()        { return name; }
    public final String getType()        { return type; }
    public final String getDescription() { return description; }
    public final String getTags()        { return tags; }
    public final int    getStyleID()     { return styleID; }
    public final Date   getReleaseTime()   { return releaseTime; }
    public final boolean hasTag(String tag_check) { return tags!=null ? tags.contains(tag_check) : false; }
    public final long  getVendorId()      { return vendor_id; }
    public void setVendorId(long id) { vendor_id = id; }
    public final int    getRating()        { return rating; }
    public void setRating(int value)        { rating = value; }

    /**
     * Sets the cached string key with the ID, so the two never differ.
     */
    public void  setID(long id)     { this.id = id; this.key = Long.toString(id); }
    public String getKey() { return key; }   // String version of ID, cached for efficiency

    // IMPORTANT: Implicit default ordering for interface sorting
    public final int compareTo(Item rhs) {
        // Case-insensitive name ordering, ignoring punctuation
        String n1 = remove_regex.matcher(this.name).replaceAll("");
        String n2 = remove_regex.matcher(rhs.name).replaceAll("");
        return n1.compareToIgnoreCase(n2);
    }

    public Item() {
    }

    public void parseJSON(JSONObject object) throws JSONException
    {
        // Change a number to a string for local SQL ID compatibility
        int id = object.getInt("id");
        this.setID(id);

        if (!object.isNull("description")) {
            this.description = object.getString("description");
            if (this.description.contains("\n")) {
                // Flatten line breaks into spaces
                this.description = this.description.replace("\n", " ");
            }
        }

        this.name = object.getString("name");
        this.type = object.getString("item_type");
        // styleID stays 0 when "style_id" is absent or null.
        if (!object.isNull("style_id"))
        {
            this.styleID = object.getInt("style_id");
        }

        // Tokenize delimited string for easier filtering
        JSONArray tag_list = object.getJSONArray("tag_list");
        int t, n_tags = tag_list.length();
        for (t = 0; t < n_tags; ++t)
        {
            String tag = tag_list.getString(t).toLowerCase();
            if (this.tags != null) {
                tag = this.tags + "," + tag;
            }
            this.tags = tag;
        }

        // A trailing 'Z' is treated as UTC
        if (!object.isNull("release_time"))
        {
            // The pattern's Z expects a numeric offset, so a trailing "Z" is rewritten to "+0000"
            // before parsing.
            String date = object.getString("release_time").replaceAll("Z$", "+0000");
            try {
                // When parsing fails, releaseTime keeps its previous value.
                this.releaseTime = date_format.parse(date);
            } catch (ParseException e)
            {
                // No date if can't parse properly
                ;
            }
        }
    };
}
