/*
 * Holds a location record (numeric id, name, latitude, longitude, radius) that can be filled from
 * text through Field.applyValue and passed between Android components as a Parcelable or through
 * Java serialization. writeToParcel and readFromParcel must handle the same fields in the same
 * order. CREATOR rebuilds an instance through the Parcel constructor, which calls readFromParcel.
 * Radius travels in the parcel, but no Field constant sets it.
 */
package com.nortafen.m2m.internal.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortafen.m2m.internal.geofence.utils.StringUtil;
import com.nortafen.m2m.internal.log.Log;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public final class CP_Location implements Parcelable, Serializable, Comparable
{
	private static final long serialVersionUID = 8067554670286070295L;

	public static enum Field
	{
		location_id, chain_name, lat, lon;

		/**
		 * Sets the one field that this constant names. The literal text "null" is turned into null
		 * first, which leaves name null but makes the numeric parses throw, as any non-numeric
		 * text does.
		 */
		public void applyValue(String text, CP_Location location)
		{
			if ("null".equals(text))
				text = null;
			switch (this)
			{
			case location_id:
				location.id = Long.parseLong(text);
				break;
			case lat:
				location.latitude = Double.parseDouble(text);
				break;
			case lon:
				location.longitude = Double.parseDouble(text);
				break;
			case chain_name:
				location.name = text;
				break;
			default:
				break;
			}
		}
	}

    public int compareTo(Object o){
        return compareLocations((CP_Location)o);
    }

    public int compareLocations(CP_Location loc) {
        return 0;
    }

	public static final Set<String> knownNames = new HashSet<String>();

	public long id;

	public String name;

	public double latitude;

	public double longitude;

    /**
     * No Field constant sets this, so a location built from text keeps 0 here unless other code
     * assigns it.
     */
    public int radius;

	/**
	 * Leaves every field at its Java default (0 or null) so that applyValue can fill them one at a
	 * time.
	 */
	public CP_Location()
	{

	}

	@Override
	public String toString() {
		return "CP_Location #" + this.id + " " + StringUtil.quote(this.name) + ", lat/long=" + this.latitude + "," + this.longitude;
	}

    /** ---------------------------------------------------------------
     * Create from parcel
     *  ---------------------------------------------------------------*/
	public CP_Location(final Parcel source)
	{
        readFromParcel(source);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel target, final int flags)
	{
		Log.debug("SERIALIZE", "\n\t" //
				+ "id                   = " + this.id + "\n\t" //
				+ "name                 = " + this.name + "\n\t" //
				+ "latitude             = " + this.latitude + "\n\t" //
				+ "longitude            = " + this.longitude //
		);
		// This order is the parcel layout: long, String, double, double, int. A field change here
		// needs the same change in readFromParcel, or every later value is read from the wrong
		// position.
		target.writeLong(this.id);
		target.writeString(this.name);
		target.writeDouble(this.latitude);
		target.writeDouble(this.longitude);
		target.writeInt(this.radius);
	}

	public void readFromParcel(final Parcel source)
	{
        int type_ordinal = 0;
		// Reads in exactly the order writeToParcel wrote. Nothing is read for type_ordinal; it is
		// only logged.
		this.id = source.readLong();
		this.name = source.readString();
		this.latitude = source.readDouble();
		this.longitude = source.readDouble();
		this.radius = source.readInt();
        Log.debug("SERIALIZE", "type_ordinal         = " + type_ordinal + " (faked for alignment.  No idea why it works)\n\t" //
                + "id                   = " + this.id + "\n\t" //
                + "name                 = " + this.name + "\n\t" //
                + "latitude             = " + this.latitude + "\n\t" //
                + "longitude            = " + this.longitude //
        );
	}

	public static final Parcelable.Creator<CP_Location> CREATOR = new Parcelable.Creator<CP_Location>()
	{

		@Override
		public CP_Location createFromParcel(final Parcel source)
		{
            // Goes through the constructor, which reads the fields writeToParcel writes.
            return new CP_Location(source);
		}

		@Override
		public CP_Location[] newArray(final int size)
		{
			return new CP_Location[size];
		}
	};

}
