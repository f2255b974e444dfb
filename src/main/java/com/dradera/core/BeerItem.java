package com.dradera.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beer. Each measure is negative when the data leaves it out or null.
 */
public class BeerItem extends Item {
    private double abv = -1, ibu = -1, og = -1, srm = -1;

    public final double getABV() { return abv; }
    public final double getIBUs() { return ibu; }
    public final double getOG() { return og; }
    public final double getSRM() { return srm; }

    @Override
    public void parseJSON(JSONObject object) throws JSONException {
        super.parseJSON(object);
        abv = object.optDouble("abv", -1);
        ibu = object.optDouble("ibu", -1);
        og = object.optDouble("og", -1);
        srm = object.optDouble("srm", -1);
    }
}
