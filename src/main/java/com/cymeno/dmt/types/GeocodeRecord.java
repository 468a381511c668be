/*
 * Holds one geocoded place (ids, store, address parts, county, UTC offset, location type,
 * coordinates, rating) and converts it to and from text. Records come from buildFromCsvArray,
 * which reads a CSV row of 13 or 8 columns, or from parseAddress, which splits a comma-separated
 * address, and generateCsvString writes a CSV row back out. Every String setter except
 * setGeoLocation passes its value through DmtUtils.storeString with a per-field length, while the
 * constructors and copy assign fields directly. getFormattedAddress and getDisplayString build
 * readable forms, and matches treats two records as one place when their place ids are equal.
 */
package com.cymeno.dmt.types;

import com.cymeno.dmt.DmtDataType;
import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LatLng;
import com.cymeno.dmt.util.LogTranslator;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

public class GeocodeRecord implements Serializable, DmtDataType<GeocodeRecord>
{
	private static final long serialVersionUID = 3130336617205342472L;

	public static final String TAG = GeocodeRecord.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);

	/**
	 * The two column counts buildFromCsvArray accepts; an 8-column row is padded with empty
	 * strings up to 13.
	 */
	public static final int MINIMUM_FIELDS = 8;
	public static final int REQUIRED_FIELDS = 13;

	/**
	 * Shared record built by the private constructor, so every string field is empty and the
	 * location is LatLng.EMPTY.
	 */
	public static GeocodeRecord EMPTY = new GeocodeRecord();

	private String placeId;
	private String store;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String country;
	private String county;
	private String utcOffset;

	private String locationType;
	private LatLng geoLocation;
	private String rating;

	//==============================================================================================
	// Constructors
	//==============================================================================================

	private GeocodeRecord()
	{
		// Every field starts as an empty string or LatLng.EMPTY so that the isEmpty checks in
		// getFormattedAddress and getDisplayString, and the getDisplayString call on geoLocation,
		// do not meet null on a fresh record.
		Log.t( TAG, "GeocodeRecord()" );

		this.placeId = "";
		this.store = "";
		this.address = "";
		this.city = "";
		this.state = "";
		this.zip = "";
		this.country = "";
		this.county = "";
		this.utcOffset = "";
		this.locationType = "";
		this.geoLocation = LatLng.EMPTY;
		this.rating = "";
	}

	/**
	 * Place id and location type are assigned directly, without DmtUtils.storeString, after the
	 * no-argument constructor has emptied every other field.
	 */
	public GeocodeRecord( String pid, String locType )
	{
		this();
		Log.t( TAG, "GeocodeRecord( " + pid + ", " + locType + " )" );
		this.placeId = pid;
		this.locationType = locType;
		this.rating = "";
	}

	/**
	 * Copies field by field into a fresh record; geoLocation is assigned by reference, so the copy
	 * and this record share one LatLng object.
	 */
	@Override
	public GeocodeRecord copy()
	{
		Log.t( TAG, "copy() = " + this );
		GeocodeRecord gr = new GeocodeRecord();

		gr.placeId = this.placeId;
		gr.store = this.store;
		gr.address = this.address;
		gr.city = this.city;
		gr.state = this.state;
		gr.zip = this.zip;
		gr.country = this.country;
		gr.county = this.county;
		gr.utcOffset = this.utcOffset;
		gr.locationType = this.locationType;
		gr.geoLocation = this.geoLocation;
		gr.rating = this.rating;

		return gr;
	}

	//==============================================================================================
	// Getter methods
	//==============================================================================================

    public String getPlaceId()
    {
    	return this.placeId;
    }

    public String getStore()
    {
        return this.store;
    }

    public String getAddress()
    {
    	return this.address;
    }

    public String getCity()
    {
    	return this.city;
    }

    public String getState()
    {
    	return this.state;
    }

    public String getZip()
    {
    	return this.zip;
    }

    public String getCountry()
    {
    	return this.country;
    }

    public String getCounty()
    {
    	return this.county;
    }

    public String getUtcOffset()
	{
		return this.utcOffset;
	}

    public String getLocationType()
    {
    	return this.locationType;
    }

    public LatLng getGeoLocation()
    {
    	return this.geoLocation;
    }

	public String getRating()
	{
		return this.rating;
	}

    //==============================================================================================
    // Setter methods
    //==============================================================================================

	public void setPlaceId( String placeId )
	{
		// The second argument to DmtUtils.storeString is a per-field length: 32 for the text
		// fields, 8 for zip and UTC offset, 4 for rating.
		this.placeId = DmtUtils.storeString( placeId, 32 );
	}

    public void setStore( String store )
    {
        this.store = DmtUtils.storeString( store, 32 );
    }

    public void setAddress( String address )
    {
		this.address = DmtUtils.storeString( address, 32 );
    }

    public void setCity( String city )
    {
		this.city = DmtUtils.storeString( city, 32 );
    }

    public void setState( String state )
    {
        this.state = DmtUtils.storeString( state, 32 );
    }

    public void setZip( String zip )
    {
        this.zip = DmtUtils.storeString( zip, 8 );
    }

    public void setCountry( String country )
    {
        this.country = DmtUtils.storeString( country, 32 );
    }

    public void setCounty( String county )
    {
		this.county = DmtUtils.storeString( county, 32 );
    }

    public void setUtcOffset( String offset )
	{
		this.utcOffset = DmtUtils.storeString( offset, 8 );
	}

    public void setLocationType( String locationType )
    {
		this.locationType = DmtUtils.storeString( locationType, 32 );
    }

    /**
     * The reference is kept as given with no check, unlike the String overload below, which maps
     * empty text to LatLng.EMPTY.
     */
    public void setGeoLocation( LatLng latLng )
    {
    	this.geoLocation = latLng;
    }

	public void setRating( String rating )
	{
		this.rating = DmtUtils.storeString( rating, 4 );
	}

    /**
     * Empty text clears the location to LatLng.EMPTY and any other text goes to the LatLng(String)
     * constructor; a null argument throws NullPointerException at isEmpty.
     */
    public void setGeoLocation( String geom )
    {
    	if( !geom.isEmpty() )
    	{
    		this.geoLocation = new LatLng( geom );
    	}
    	else
    	{
    		this.geoLocation = LatLng.EMPTY;
    	}
    }

	//==============================================================================================
	// CSV string methods
	//==============================================================================================

    public static GeocodeRecord parseAddress( String addressString )
    {
    	// Splits on commas, dropping whitespace around each, and fills fields from the end: the
    	// last four parts are address, city, state-and-zip and country, and anything before them
    	// becomes the store. 'Acme, 12 Main St, Springfield, IL 62701, USA' gives store Acme,
    	// address 12 Main St, city Springfield, state IL, zip 62701 and country USA. Four parts
    	// leave the store empty, and three also leave the country empty.
    	Log.t( TAG, "parseAddress( " + addressString + " )" );
    	String[] parts = addressString.split( "\\s*,\\s*" );
    	String[] pieces;
    	GeocodeRecord gr;
    	int idx = 0;

    	gr = new GeocodeRecord();

    	// Only five or more parts yield a store; the loop leaves idx at parts.length - 4, the
    	// first of the last four parts.
    	if( parts.length > 4 )
    	{
        	String store = parts[ idx ];

        	// With more than four parts, every part before the last four is joined into the store
        	// name with no separator, so five parts give a store from part 0 and leave idx at 1.
        	while( ++idx < parts.length - 4 )
        	{
        		store += parts[ idx ];
        	}

        	Log.d( TAG, "Store=" + store );
    		gr.setStore( store );
		}

		// Each following field is taken only while unread parts remain, advancing idx after each,
		// so short input leaves the later fields empty.
		if( parts.length - idx > 0 )
		{
			gr.setAddress( parts[ idx++ ] );
			Log.d( TAG, "Address=" + gr.getAddress() );
		}

    	if( parts.length - idx > 0 )
    	{
    		gr.setCity( parts[ idx++ ] );
    		Log.d( TAG, "City=" + gr.getCity() );
    	}

    	if( parts.length - idx > 0 )
    	{
    		// The state part holds a state and, after whitespace, a zip; without one the zip stays
    		// empty.
    		pieces = ( parts[ idx ] + " " ).split( "\\s+", -1 );
    		// The added space makes the split with limit -1 give at least two pieces, so pieces[1]
    		// exists without a zip: 'IL' gives state IL and an empty zip. Only the first two words
    		// are used, so 'New York 10001' gives state New and zip York.
    		Log.d( TAG, "State=" + pieces[ 0 ] + ", Zip=" + pieces[ 1 ] );
    		gr.setState( pieces[ 0 ] );
    		gr.setZip( pieces[ 1 ] );
    		++idx;
    	}

    	// Country is the last field read; county, UTC offset, location type, coordinates and
    	// rating stay empty in a parsed record.
    	if( parts.length - idx > 0 )
    	{
    		Log.d( TAG, "Country=" + parts[ idx ] );
    		gr.setCountry( parts[ idx ] );
    	}

    	Log.d( TAG, "Returning " + gr );
    	return( gr );
    }

    /**
     * Joins the non-empty store, address, city, state and zip with ', ' and strips the final ', ';
     * country and county are left out. Empty store and zip with address 12 Main St, city
     * Springfield and state IL give '12 Main St, Springfield, IL'; all empty gives an empty
     * string.
     */
    public String getFormattedAddress()
    {
    	StringBuffer sb = new StringBuffer();

    	if( !this.store.isEmpty() )
    		sb.append( this.store + ", " );

    	if( !this.address.isEmpty() )
	        sb.append( this.address + ", " );

    	if( !this.city.isEmpty() )
    		sb.append( this.city + ", " );

    	if( !this.state.isEmpty() )
    		sb.append( this.state + ", " );

    	if( !this.zip.isEmpty() )
    		sb.append( this.zip + ", " );

    	String formatted = sb.toString();
    	formatted = formatted.replaceAll( ",\\s$", "" );
    	return( formatted );
    }

	/**
	 * Columns are place id, store, address, city, state, zip, country, county, UTC offset,
	 * location type, latitude, longitude and rating. Any count other than 13 or 8 throws
	 * IOException.
	 */
	public static GeocodeRecord buildFromCsvArray( String[] args ) throws IOException
	{
		Log.t( TAG, "buildFromCsvArray( " + args.length + " )" );

		if( (args.length != REQUIRED_FIELDS) && (args.length != MINIMUM_FIELDS) )
			throw( new IOException( "Invalid number of parameters (" + args.length + " vs. " + REQUIRED_FIELDS + ")" ) );

		Log.d( TAG, "Creating record from '" + args[ 0 ] + "', (" + args.length + " items )..." );

		if( args.length == MINIMUM_FIELDS )
		{
			// Short records lack the trailing fields; treat them as empty
			String[] padded = Arrays.copyOf( args, REQUIRED_FIELDS );
			Arrays.fill( padded, MINIMUM_FIELDS, REQUIRED_FIELDS, "" );
			args = padded;
		}

		// Column 0 is the place id and column 9 the location type, as generateCsvString writes them.
		GeocodeRecord gr = new GeocodeRecord( args[ 0 ], args[ 9 ] );

		gr.setStore( args[ 1 ] );
		gr.setAddress( args[ 2 ] );
		gr.setCity( args[ 3 ] );
		gr.setState( args[ 4 ] );
		gr.setZip( args[ 5 ] );
		gr.setCountry( args[ 6 ] );
		gr.setCounty( args[ 7 ] );
		gr.setUtcOffset( args[ 8 ] );

		// The location is set only when both coordinates are non-empty, otherwise it stays
		// LatLng.EMPTY; non-numeric text makes Double.parseDouble throw NumberFormatException,
		// which is not an IOException.
		if( !args[ 10 ].isEmpty() && !args[ 11 ].isEmpty() )
		{
			gr.setGeoLocation( new LatLng( Double.parseDouble( args[ 10 ] ), Double.parseDouble( args[ 11 ] ) ) );
		}

		gr.setRating( args[ 12 ] );
		return( gr );
	}

	/**
	 * Two records are the same place when their place ids are equal, whatever the other fields
	 * hold; other must not be null.
	 */
	@Override
	public boolean matches( GeocodeRecord other )
	{
		return( other.placeId.equals( this.placeId ) );
	}

	/**
	 * Fields are written in the order buildFromCsvArray reads them, the coordinates as
	 * LatLng.getDisplayString returns them; UTC offset, coordinates and rating are appended
	 * without FileManager.prepareString.
	 */
	@Override
	public String generateCsvString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append( FileManager.prepareString( this.placeId ) + FileManager.CSV_SEPARATOR );
		sb.append( FileManager.prepareString( this.store ) + FileManager.CSV_SEPARATOR );
		sb.append( FileManager.prepareString( this.address ) + FileManager.CSV_SEPARATOR );
		sb.append( FileManager.prepareString( this.city ) + FileManager.CSV_SEPARATOR );
		sb.append( FileManager.prepareString( this.state ) + FileManager.CSV_SEPARATOR );
		sb.append( FileManager.prepareString( this.zip ) + FileManager.CSV_SEPARATOR );
		sb.append( FileManager.prepareString( this.country ) + FileManager.CSV_SEPARATOR );
		sb.append( FileManager.prepareString( this.county ) + FileManager.CSV_SEPARATOR );
		sb.append( this.utcOffset + FileManager.CSV_SEPARATOR );
		sb.append( FileManager.prepareString( this.locationType ) + FileManager.CSV_SEPARATOR );
		sb.append( this.geoLocation.getDisplayString() + FileManager.CSV_SEPARATOR );
		sb.append( this.rating );

		return( sb.toString() );
	}

	/**
	 * Unlike getFormattedAddress, the address is always written, and state, zip and country appear
	 * only with a non-empty city, even when they are empty. The bracketed tail holds county and
	 * location type when country is non-empty, else type alone: address 12 Main St, type T and all
	 * else empty give '12 Main St, [T]'.
	 */
	public String getDisplayString()
	{
		StringBuffer sb = new StringBuffer();

		if( !this.store.isEmpty() )
		{
			sb.append( this.store + ", " );
		}

		sb.append( this.address + ", " );

		if( !this.city.isEmpty() )
		{
			sb.append( this.city + ", " + this.state + ", " + this.zip + ", " + this.country + ", " );
		}

		if( !this.country.isEmpty() )
			sb.append( "[" + this.county + ", " + this.locationType + "]" );
		else
			sb.append( "[" + this.locationType + "]" );

		return( sb.toString() );
	}

	/**
	 * Labels every field, location included, in one comma-separated line; the log calls in copy
	 * and parseAddress print records this way.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

        sb.append( "PlaceId=" + this.placeId + "," );
		sb.append( "Store=" + this.store + "," );
		sb.append( "Address=" + this.address + "," );
		sb.append( "City=" + this.city + "," );
		sb.append( "State=" + this.state + "," );
		sb.append( "Zip=" + this.zip + "," );
		sb.append( "Country=" + this.country + "," );
		sb.append( "County=" + this.county + "," );
		sb.append( "UtcOffset=" + this.utcOffset + "," );
		sb.append( "Type=" + this.locationType + "," );
		sb.append( "GeoLocation=[" + this.geoLocation + "]," );
		sb.append( "Rating=" + this.rating );

		return( sb.toString() );
	}
}
