/*
 * Holds a contact's name, title and a map from contact-type string to value, filled from JSON
 * records that have contact_type and value fields. parse(JSONArray) passes each element to
 * parse(JSONObject), and a repeated type overwrites the earlier value. The getters look up fixed
 * type keys and return null when a type is absent.
 */
package com.dradera.core;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {

	private HashMap<String, String> methods = new HashMap<String, String>();
	private String firstName, lastName;
	private String title;
	
	public Contact() {		
	}
	
	/**
	 * The key set is a view backed by the map, so removing keys from it removes those contact
	 * methods.
	 */
	public Set<String> methods() {
		return methods.keySet();
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getName() {
		if (firstName != null && lastName != null)
			return firstName + lastName;
		return null;
	}
	
	public String getContactMethod(String type) {
		if (methods.containsKey(type))
			return methods.get(type);
		return null;
	}
	
	public String getPhone() {
		return getContactMethod("phone");
	}
	
	public String getEmail() {
		return getContactMethod("email");
	}
	
	public String getWeb() {
		return getContactMethod("web");
	}
	
	public String getTwitter() {
		return getContactMethod("twitter");
	}
	
	public String getFacebook() {
		return getContactMethod("facebook");
	}
	
	public String getGplus() {
		return getContactMethod("gplus");
	}
	
	public void parse(JSONObject contact) throws JSONException {
		String type, value;
		
		// getString throws JSONException if either key is missing. In an array, entries parsed
		// before the failing one stay in the map.
		type = contact.getString("contact_type");
		value = contact.getString("value");
		methods.put(type, value);
	}
	
	public void parse(JSONArray array)  throws JSONException {
		int n_methods;
		JSONObject method;
		
		n_methods = array.length();
		
		for (int i = 0; i < n_methods; i++) {
			method = array.getJSONObject(i);
			parse(method);
		}
	}
	
}
