package com.dradera.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A spirit, with its proof and its age in years; 0 when the data leaves them out.
 */
public class SpiritItem extends Item {
    private long proof = 0;
    private double age = 0;

    public final long getProof() { return proof; }
    public final double getAge() { return age; }

    @Override
    public void parseJSON(JSONObject object) throws JSONException {
        super.parseJSON(object);
        proof = object.optLong("proof", 0);
        age = object.optDouble("age", 0);
    }
}
