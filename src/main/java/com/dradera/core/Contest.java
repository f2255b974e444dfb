/*
 * Models one voting contest read from JSON, with an id, a trimmed title, a candidate type and a
 * voting window. parseJSON fills the fields, compareTo orders contests by title, and isActive
 * checks whether the current time falls inside the window.
 */
package com.dradera.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Contest implements Comparable<Contest> {

	private long id = 0;
	private String title, type;
	private Date start = null;
	private Date end = null;
	
	/**
	 * The pattern requires milliseconds and a numeric zone offset such as +0000.
	 */
	private static final DateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	
	public final long getId() {
		return id;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final String getType() {
		return type;
	}
	
	public final Date getStart() {
		return start;
	}
	
	public final Date getEnd() {
		return end;
	}
	
	@Override
	public final int compareTo(Contest another) {
		// Uses case-sensitive String ordering of the titles, which parseJSON has already trimmed.
		return title.compareTo(another.title);
	}

	public boolean isActive() {
		Date now = new Date();
		// Both bounds are exclusive: at exactly the start or end instant the contest is not
		// active. A bound that did not parse leaves the contest inactive.
		if (start != null && end != null && start.before(now) && end.after(now))
			return true;
		return false;
	}
	
	public void parseJSON(JSONObject contest, DradeRa fb) throws JSONException {
		String start_str, end_str;
		
		id = contest.getInt("id");
		title = contest.getString("title").trim();
		type = contest.getString("candidate_type");
				
		try {
			// A trailing "Z" is turned into "+0000" because the Z pattern letter parses only
			// numeric offsets, so a value ending ".000Z" becomes ".000+0000".
			start_str = contest.getString("voting_starts_at").replaceAll("Z$", "+0000");
			end_str = contest.getString("voting_ends_at").replaceAll("Z$", "+0000");
			start = date_format.parse(start_str);
			end = date_format.parse(end_str);
		} catch (ParseException e) {
			e.printStackTrace();
		}		
	}
	
}
