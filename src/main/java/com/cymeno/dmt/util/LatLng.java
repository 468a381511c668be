/*
 * Holds a latitude/longitude pair in public mutable doubles, built from numbers or parsed from
 * text like "(1.0,-1.0)", with formatted and debug string output. The per-coordinate getters split
 * the display string on its comma.
 */
package com.cymeno.dmt.util;

import java.io.Serializable;
import java.util.Locale;

public class LatLng implements Serializable {
	private static final long serialVersionUID = 8754272445563088660L;

	public static final String TAG = LatLng.class.getSimpleName();
    public static final LogTranslator Log = new LogTranslator(TAG);

    /**
     * isValid returns false for this shared instance because both coordinates are zero.
     */
    public static final LatLng EMPTY = new LatLng(0.0, 0.0);
	
    public double latitude = 0.0;
    public double longitude = 0.0;
    
    public LatLng(final double lat, final double lon) {
    	latitude = lat;
    	longitude = lon;
    }
	// Example input String: (1.000000,-1.000000)
    public LatLng(final String latlng) {
    	Log.t(TAG, "LatLng( " + latlng + " )");
    	if(latlng.isEmpty()) {
    		this.latitude = 0.0;
    		this.longitude = 0.0;
    		return;
    	}
    	// Tracing "(1.5,-2.25)": start 0, mid 4, end 10, giving "1.5" and "-2.25"; without
    	// parentheses start is -1, so parsing begins at index 0 and end falls back to the length.
    	// Text with no comma makes mid -1 and the substring call throws.
    	int start = latlng.indexOf('(');
    	int mid = latlng.indexOf(',');
    	int end = latlng.indexOf(')');
    	if(end < 0)
    		end = latlng.length();
    	this.latitude = Double.parseDouble(latlng.substring(start+1, mid));
    	this.longitude = Double.parseDouble(latlng.substring(mid+1, end));
    	Log.d(TAG, "Lat: " + this.latitude + ", Long: " + this.longitude);
    }

    
    /**
     * Return copy of current location
     */
    public LatLng copy() {
    	return new LatLng(latitude, longitude);
    }

    /**
     * Is the current LatLng valid
     * @return true if neither coordinate is zero
     */
    public boolean isValid() {
    	// Either coordinate at exactly zero counts as invalid, so (0.0, 12.5) is rejected.
    	if(latitude == 0.0 || longitude == 0.0)
    		return false;
    	else
    		return true;
    }

    /**
     * Index 0 of the split is the latitude, index 1 the longitude.
     */
    public String getLatitudeString() {
    	return getDisplayString().split(",")[0];
    }
    public String getLongitudeString() {
    	return getDisplayString().split(",")[1];
    }
    /**
     * Get displayable lat/long with 6 digits precision
     * @return string
     */
    public String getDisplayString() {
    	// Locale.US forces a dot decimal separator, so the comma split always yields two parts;
    	// width is a minimum, so 45.1 becomes "45.100000".
    	String lat = String.format(Locale.US, "%2.6f", latitude);
    	String lon = String.format(Locale.US, "%3.6f", longitude);
    	return (lat + "," + lon);
    }
    /**
     * String representation of lat/long
     * @return string
     */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Lat=" + latitude + ",");
		sb.append("Long=" + longitude);
		return sb.toString();
	}
}
