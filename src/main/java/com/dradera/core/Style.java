/*
 * Holds one style record parsed from JSON and tests it against a search pattern. parseJSON fills
 * every field except keywords, and matches is true when the pattern occurs in the name or in a
 * non-null description, keywords or region.
 */
package com.dradera.core;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Style {
    public int id;
    public String type;
    public String name;
    public String description;
    public String keywords;
    public String glass;
    public String region;

    public void parseJSON(JSONObject obj) throws JSONException {
        id = obj.getInt("id");
        type = obj.getString("type");
        name = obj.getString("name");
        description = obj.getString("description");
        // optString yields an empty string, not null, when the key is missing.
        glass = obj.optString("glass");
        region = obj.optString("region");
    }

    public boolean matches(Pattern query) {
        boolean result = false;
        if (query.matcher(name).find() ||
                (description != null && query.matcher(description).find()) ||
                (keywords != null && query.matcher(keywords).find()) ||
                (region != null && query.matcher(region).find())) {
            result = true;
        }
        return result;
    }
}
