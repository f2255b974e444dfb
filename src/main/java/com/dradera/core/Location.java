/*
 * Holds one venue's id, name, address parts, map position and contacts, filled by parseJSON or by
 * the setters. The getters join the non-null parts into display strings, and locations sort by
 * name.
 */
package com.dradera.core;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Comparable<Location> {
	private int id = 0;
	private String name;
	private String street1;
	private String street2;
	private String city;
	private String state;
	private String zip;
	private String country;
	private GeoPoint geo;
	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	
	public final int getId() {
		return id;
	}
	
	public final String getName() {
		return name;
	}
	
	/**
	 * Null parts are skipped, with their separators. For example, "1 Main St", "Springfield", "IL"
	 * and "62701" give "1 Main St, Springfield, IL 62701", and no street gives "Springfield, IL
	 * 62701".
	 */
	public final String getAddress() {
		String address = (street1 != null) ? street1 : "";
		
		if (street2 != null) {
			address += " " + street2;
		}
		
		if (city != null) {
			address += ", " + city;
		}
		
		if (state != null) {
			address += ", " + state;
		}
		
		if (zip != null) {
			address += " " + zip;
		}
		
		if (country != null) {
			address += ", " + country;
		}
		
		// Strips the leading separators left when street1 is missing; for example, ", Springfield"
		// becomes "Springfield".
		return address.replaceFirst("^[ ,]+", "");
	}
	
	/**
	 * Joins city, state and country with commas; with only "IL" and "US" the result is "IL, US".
	 */
	public final String getPlace() {
		String address = (city != null) ? city : "";
		
		if (state != null) {
			address += ", " + state;
		}
		
		if (country != null) {
			address += ", " + country;
		}
		
		return address.replaceFirst("^[ ,]+", "");
	}
	
	public final String getStreet() {
		String address = (street1 != null) ? street1 : "";
		
		if (street2 != null) {
			address += " " + street2;
		}
		// trim drops the leading space left when only street2 is set.
		return address.trim();
	}
	
	public final String getCity() {
		return city;
	}
	
	public final String getState() {
		return state;
	}
	
	public final String getZipCode() {
		return zip;
	}
	
	public final String getCountry() {
		return country;
	}
	
	public final List<Contact> getContacts() {
		// Returns the list itself, so changes made by callers change this location.
		return contacts;
	}
	
	public final GeoPoint geoPoint() {
		return geo;
	}
	
	public final int getLatitudeE6() {
		// -1 is returned when there is no position; the same applies to the longitude below.
		return geo == null ? -1 : geo.getLatitudeE6();
	}
	
	public final int getLongitudeE6() {
		return geo == null ? -1 : geo.getLongitudeE6();
	}

	public Contact getContact() {
		// Adds an empty Contact on the first call when there is none, so the result is never null.
		if (contacts.isEmpty()) {
			contacts.add(new Contact());
		}
		return contacts.get(0);
	}


	@Override
	public final int compareTo(Location other) {
		return getName().compareTo(other.getName());
	}

	public void parseJSON(JSONObject json) throws JSONException {
		
		// id and name are required; getInt and getString throw JSONException when they are
		// missing.
		this.id = json.getInt("id");
		this.name = json.getString("name");
		
		// Absent or null fields are skipped and keep any earlier value. Empty strings become null
		// so getAddress leaves them out, and an address2 of "null" counts as missing.
		if (!json.isNull("address")) {
			this.street1 = json.getString("address");
		}
		if (!json.isNull("address2")) {
			this.street2 = json.getString("address2");
			if (street2.compareTo("null") == 0) street2 = null;
		}
		if (!json.isNull("city")) {
			this.city = json.getString("city");
			if (city.length() == 0) city = null;
		}
		if (!json.isNull("state")) {
			this.state = json.getString("state");
			if (state.length() == 0) state = null;
		}
		if (!json.isNull("zip")) {
			this.zip = json.getString("zip");
			if (zip.length() == 0) zip = null;
		}
		if (!json.isNull("country")) {
			this.country = json.getString("country");
			if (country.length() == 0) country = null;
		}
		
		double lon = json.optDouble("longitude", -1);
		double lat = json.optDouble("latitude", -1);
		// The position is set only when both coordinates are present. Degrees are multiplied by
		// 1e6 and truncated, so 12.5 becomes 12500000.
		if (lon != -1 && lat != -1) {
			geo = new GeoPoint((int)(lat*1e6), (int)(lon*1e6));
		}
		
		// Each call adds a new Contact, so parsing twice leaves two entries.
		if (json.has("contact_methods")) {
			Contact contact = new Contact();
			JSONArray obj = json.getJSONArray("contact_methods");
			contact.parse(obj);
			contacts.add(contact);
		}
	}
	
	public void setStreet(String street) {
		this.street1 = street;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public void setZip(String zip) {
		this.zip = zip;
	}
	
	public void setLatLon(double lat, double lon) {
		// Converts coordinates the same way parseJSON does.
		this.geo = new GeoPoint((int)(lat*1e6), (int)(lon*1e6));
	}
}
