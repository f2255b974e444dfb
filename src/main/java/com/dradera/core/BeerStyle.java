package com.dradera.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beer style, which also carries the style's colour on the SRM scale; -1 when the data has none.
 */
public class BeerStyle extends Style {
    public int srm;

    @Override
    public void parseJSON(JSONObject obj) throws JSONException {
        super.parseJSON(obj);
        srm = obj.optInt("srm", -1);
    }
}
