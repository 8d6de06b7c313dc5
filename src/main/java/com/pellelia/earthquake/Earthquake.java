/*
 * Holds one earthquake event and builds USGS web addresses for it from its source network code and
 * id. isComplete checks that parsed data is usable, and meetsConstraints filters events by
 * magnitude, date and distance. The class is Parcelable so events can travel in Intents and
 * Bundles; writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.pellelia.earthquake;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

public class Earthquake implements Parcelable {

	public String id;
    public String source;
    public String region;
    public Date date;
    public float latitude;
    public float longitude;
    public float magnitude;
    public float depth; // in kilometres
    /**
     * Compared against maxDistance in meetsConstraints; its unit depends on whoever fills it.
     */
    public float distance;
	
    /**
     * Optional explicit page URL; when null, getLink builds one.
     */
    public String link;
    public String shortLink;
    
    /**
     * Concatenates with no separator, e.g. source "us" and id "2012cmzk" give "us2012cmzk".
     */
    public String getSourceId() {
    	return source + id;
    }
    
    public String getLink() {
    	if (link != null) {
    		return link;
    	}
    	// Construct a link
    	// http://earthquake.usgs.gov/earthquakes/eventpage/us2012cmzk
    	return "http://earthquake.usgs.gov/earthquakes/eventpage/" + Uri.encode(source + id);
    }
    
    public String getDyfiLink() {
    	// http://earthquake.usgs.gov/earthquakes/eventpage/us2012cmzk#dyfi_form
    	return getLink() + "#dyfi_form";
    }
    
    public String getIntensityUrl() {
    	// http://earthquake.usgs.gov/earthquakes/shakemap/global/shake/..../download/tvmap_bare.jpg
    	String location = source;
    	// A few source codes map to a different ShakeMap region; e.g. source "uw" with id "abc"
    	// gives .../shakemap/pn/shake/abc/download/tvmap_bare.jpg, while codes not listed are used
    	// as they are.
    	if (location.equals("us")) {
    		location = "global";
    	} else if (location.equals("uw")) {
    		location = "pn";
    	} else if (location.equals("ci")) {
    		location = "sc";
    	} else if (location.equals("uu")) {
			location = "ut";
		}
    	return "http://earthquake.usgs.gov/earthquakes/shakemap/" + Uri.encode(location) + "/shake/" + Uri.encode(id) + "/download/tvmap_bare.jpg";
    }
    
    /**
     * Return true if all required attributes are set and within range.
     * Required attributes: id, source, region, date, latitude, longitude, magnitude
     */
    public boolean isComplete() {
    	return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(source) && !TextUtils.isEmpty(region) && date != null
    			&& latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
    			&& magnitude > 0;
    }
    
    /**
     * Bounds are inclusive: an event exactly at the magnitude, date or distance limit passes. date
     * must be non-null, which isComplete ensures.
     */
    public boolean meetsConstraints(float magnitude, Date earliestDate, float maxDistance) {
    	return this.magnitude >= magnitude && !this.date.before(earliestDate) && this.distance <= maxDistance;
    }
    
    @Override
    public String toString() {
        return "M " + magnitude + ", depth " + depth + " km, "+ region + " (" + latitude + "," + longitude + "), " + date + " (" + source + ":" + id + ")";
    }
    
    // Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(source);
		dest.writeString(region);
		// A null date is written as 0, so it reads back as a Date at time 0 rather than null. link
		// and shortLink are not written, so on a copy getLink constructs the URL.
		dest.writeLong(date != null ? date.getTime() : 0);
		dest.writeFloat(latitude);
		dest.writeFloat(longitude);
		dest.writeFloat(magnitude);
		dest.writeFloat(depth);
		dest.writeFloat(distance);
	}

	public static final Parcelable.Creator<Earthquake> CREATOR
			= new Parcelable.Creator<Earthquake>() {
		public Earthquake createFromParcel(Parcel in) {
			return new Earthquake(in);
		}

		public Earthquake[] newArray(int size) {
			return new Earthquake[size];
		}
	};

	/**
	 * Reads values in exactly the order writeToParcel wrote them; changing only one side mixes up
	 * the fields.
	 */
	private Earthquake(Parcel in) {
		id = in.readString();
		source = in.readString();
		region = in.readString();
		date = new Date(in.readLong());
		latitude = in.readFloat();
		longitude = in.readFloat();
		magnitude = in.readFloat();
		depth = in.readFloat();
		distance = in.readFloat();
	}

	public Earthquake() {
	}
}
