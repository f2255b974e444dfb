/*
 * Parcelable filter that turns a column name and a comparison operator into one placeholder clause
 * of a selection string, with the compared value kept in arg. It is written to and restored from a
 * Parcel field by field in a fixed order, so writeToParcel and the Parcel constructor must change
 * together.
 */
package com.dradera.core;

import android.os.Parcel;
import android.os.Parcelable;

public class Filter implements Parcelable {
	/**
	 * Neither constructor sets this, so every new filter starts disabled and contributes no
	 * clause.
	 */
	boolean enabled = false;
	
	int id = 0;

	String name = null;
	String arg = null;
	
	int op = 0;
	
	public Filter(int id, String name) {
		this.id = id;
		this.name = name;
		op = OPERATOR_NONE;
		arg = null;
	}
	public Filter(int id, String name, int op, String arg) {
		this.id = id;
		this.name = name;
		this.op = op;
		this.arg = arg;
	}
	
	/**
	 * Fields are read in the order writeToParcel writes them: id, name, enabled, op, then arg.
	 */
	private Filter(Parcel in) {
		id = in.readInt();
		name = in.readString();
		enabled = (in.readInt() == 0 ? false : true);
		op = in.readInt();
		
		// arg is always written, so a filter reads back the same wherever it lies in the parcel.
		arg = in.readString(); /* null is allowed here */
	}
	
    @Override
    public int describeContents() {
        return 0;
    }
   @Override
    public void writeToParcel(Parcel out, int flags) {
    	assert(name != null);
    	out.writeInt(id);
        out.writeString(name);
        out.writeInt(enabled ? 1 : 0);
        out.writeInt(op);
        out.writeString(arg);
    }
    
    public String getQueryString() {
    	// Returns null when disabled or when op is none of the four operators; OPERATOR_NONE acts
    	// as equality, so name abv with OPERATOR_LESS gives abv<? and with OPERATOR_NONE gives
    	// abv=?.
    	if (enabled == false) {
    		return null;
    	}
    	switch (op) {
    	case OPERATOR_NONE:
    	case OPERATOR_EQUAL:
    		return name + "=?";
    	case OPERATOR_LESS:
    		return name + "<?";
    	case OPERATOR_GREATER:
    		return name + ">?";
    	}
    	return null;
    }
    
    public static final int OPERATOR_NONE = 0;
    public static final int OPERATOR_EQUAL = 1;
    public static final int OPERATOR_LESS = 2;
    public static final int OPERATOR_GREATER = 3;
    
    public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
    	public Filter createFromParcel(Parcel in) {
    		return new Filter(in);
    	}
    	
    	public Filter[] newArray(int size) {
    		return new Filter[size];
    	}
    };
}
