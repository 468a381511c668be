/*
 * Holds one recorded event: its ids, the mobile location it came from, the geocoded place,
 * free-text description and notes, a subtype, a geometry string and a duration. Records are made
 * from LocationRecords (the LocationRecord constructor and createEventRecords) or from a 26-column
 * CSV row by buildFromCsvArray. That method cuts the row into slices and hands each slice to the
 * nested record's own parser. generateCsvString writes the columns back in the same order. copy()
 * duplicates the nested records. Lists are searched by date through find and
 * matches(LocationRecord), or by the id, then location, then date rule of matches(EventRecord).
 */
package com.cymeno.dmt.types;

import com.cymeno.dmt.DmtDataType;
import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LatLng;
import com.cymeno.dmt.util.LogTranslator;
import com.cymeno.shared.types.LocationRecord;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class EventRecord implements Serializable, DmtDataType<EventRecord>
{
	private static final long serialVersionUID = 4015415712051504266L;
	private static final String TAG = EventRecord.class.getSimpleName();
	private static final LogTranslator Log = new LogTranslator( TAG );

	/**
	 * find returns EMPTY, not null, when nothing matches, so callers can test the result against
	 * this shared instance.
	 */
	public static final EventRecord EMPTY = new EventRecord( "" );
	public static final EventRecord NEW = new EventRecord( "NEW" );

	public static final ArrayList<EventRecord>	EMPTY_LIST	= new ArrayList<EventRecord>();

	/**
	 * Column positions of a flat CSV row: ids at 0 and 1, location data from 2, geocode data,
	 * description at 20, note at 21, type and subtype at 22 and 23, geometry at 24 and duration at
	 * 25.
	 */
	public static final int IDX_EVENT_ID		= 0;
	public static final int IDX_TRIP_ID			= 1;
	public static final int IDX_DATE			= IDX_TRIP_ID + 1;
	public static final int IDX_LATITUDE		= IDX_DATE + 1;
	public static final int IDX_LONGITUDE		= IDX_LATITUDE + 1;
	public static final int IDX_LOC_NAME		= IDX_LONGITUDE + 1;
	public static final int IDX_END_TIME		= IDX_LOC_NAME + 1;
	public static final int IDX_PLACE_ID		= IDX_END_TIME + 1;
	public static final int IDX_STORE			= IDX_PLACE_ID + 1;
	public static final int IDX_ADDRESS			= IDX_STORE + 1;
	public static final int IDX_CITY			= IDX_ADDRESS + 1;
	public static final int IDX_STATE			= IDX_CITY + 1;
	public static final int IDX_ZIP				= IDX_STATE + 1;
	public static final int IDX_COUNTRY			= IDX_ZIP + 1;
	public static final int IDX_COUNTY			= IDX_COUNTRY + 1;
	public static final int IDX_OFFSET			= IDX_COUNTY + 1;
	public static final int IDX_LOCATION_TYPE	= IDX_OFFSET + 1;
	public static final int IDX_GEO_LATITUDE	= IDX_LOCATION_TYPE + 1;
	public static final int IDX_GEO_LONGITUDE	= IDX_GEO_LATITUDE + 1;
	public static final int IDX_RATING			= IDX_GEO_LONGITUDE + 1;
	public static final int IDX_DESCRIPTION		= IDX_RATING + 1;
	public static final int IDX_NOTE			= IDX_DESCRIPTION + 1;
	public static final int IDX_EVENT_TYPE		= IDX_NOTE + 1;
	public static final int IDX_EVENT_SUBTYPE	= IDX_EVENT_TYPE + 1;
	public static final int IDX_GEOMETRY		= IDX_EVENT_SUBTYPE + 1;
	public static final int IDX_DURATION		= IDX_GEOMETRY + 1;

	/**
	 * A CSV row must have exactly this many fields, 26 (indices 0 to 25), or buildFromCsvArray
	 * rejects it.
	 */
	public static final int REQUIRED_FIELDS		= IDX_DURATION + 1;

	/**
	 * getDisplayString cuts its text to this many characters.
	 */
	public static final int MAX_DISPLAY_LEN		= 20;

	protected int			eventId;
	protected int			tripId;
	/**
	 * The field initializer runs before any constructor body, so every constructor starts from a
	 * copy of the empty location and then sets its name.
	 */
	protected LocationRecord	mobileData = LocationRecord.EMPTY.copy();
	protected String		description;
	protected String		notes;
	protected GeocodeRecord geoData;
	protected EventSubType	eventSubType;
	protected String		geom;
	protected double		duration;

	/**
	 * Every other constructor chains here, so no text field or nested record starts out null. Ids
	 * and duration start at 0.
	 */
	protected EventRecord( String name )
	{
		mobileData.setName( name );
		geoData = GeocodeRecord.EMPTY.copy();
		eventSubType = EventSubType.EMPTY;
		description = "";
		notes = "";
		geom = "";
	}

	public EventRecord( int eId, int tId )
	{
		this( "" );
		eventId = eId;
		tripId = tId;
	}

	/**
	 * The name is set on the initial empty copy and then replaced along with it by a copy of lr,
	 * so the record never shares lr itself.
	 */
	public EventRecord( LocationRecord lr )
	{
		this( lr.getName() );
		mobileData = lr.copy();
	}

	/**
	 * The nested location, geocode and subtype records are copied. Strings are shared, which works
	 * because Java strings are immutable.
	 */
	@Override
	public EventRecord copy()
	{
		EventRecord er = new EventRecord( mobileData.getName() );

		er.eventId = eventId;
		er.tripId = tripId;
		er.mobileData = mobileData.copy();
		er.geoData = geoData.copy();
		er.description = description;
		er.notes = notes;
		er.eventSubType = eventSubType.copy();
		er.geom = geom;
		er.duration = duration;

		return er;
	}

	/**
	 * Reports a change unless both the name and the end time equal those of lr.
	 */
	public boolean isLocationModified( LocationRecord lr )
	{
		if ( mobileData.getName().equals( lr.getName() ) &&
			 mobileData.getEndTime().equals( lr.getEndTime() ) )
		{
			return false;
		}

		return true;
	}

	/**
	 * Linear search that returns the first record whose date equals lr's date. For an empty list
	 * or no hit it logs and returns EMPTY.
	 */
	public static EventRecord find( ArrayList<EventRecord> list, LocationRecord lr )
	{
		Log.t( TAG, "find( " + list.size() + ", " + lr + " )" );

		for ( EventRecord er : list )
		{
			if ( er.matches( lr ) )
			{
				return er;
			}
		}

		Log.d( TAG, "Location " + lr + " not found in list!" );
		return EMPTY;
	}

	/**
	 * Makes one record per location, in the same order, with both ids left at 0. An empty input
	 * gives a new empty list.
	 */
	public static ArrayList<EventRecord> createEventRecords( ArrayList<LocationRecord> list )
	{
		Log.t( TAG, "createEventRecords( " + list.size() + " )" );

		ArrayList<EventRecord>newList = new ArrayList<EventRecord>();

		for ( LocationRecord lr : list )
		{
			newList.add( new EventRecord( lr ) );
		}

		Log.d( TAG, "Returning " + list.size() + " event records." );
		return newList;
	}

	public int getEventId()
	{
		return eventId;
	}

	public int getTripId()
	{
		return tripId;
	}

	public LocationRecord getMobileData()
	{
		return mobileData;
	}

	public String getDescription()
	{
		return description;
	}

	public String getNotes()
	{
		return notes;
	}

	public GeocodeRecord getGeoData()
	{
		return geoData;
	}

	public EventSubType getEventSubType()
	{
		return eventSubType;
	}

	public String getGeometry()
	{
		return geom;
	}

	public double getDuration()
	{
		return duration;
	}

	public void setEventId( int eventId )
	{
		this.eventId = eventId;
	}

	public void setTripId( int tripId )
	{
		this.tripId = tripId;
	}

	/**
	 * Stores the given object itself, unlike the LocationRecord constructor, which stores a copy.
	 */
	public void setMobileData( LocationRecord mobilData )
	{
		mobileData = mobilData;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public void setNotes( String notes )
	{
		this.notes = notes;
	}

	public void setGeoData( GeocodeRecord geoData )
	{
		this.geoData = geoData;
	}

	public void setEventSubType( EventSubType eventSubType )
	{
		this.eventSubType = eventSubType;
	}

	public void setGeometry( String geom )
	{
		this.geom = geom;
	}

	public void setDuration( double duration )
	{
		this.duration = duration;
	}

	/**
	 * Rejects any row whose length is not 26 with an IOException. Non-numeric ids or duration
	 * throw NumberFormatException from the parse calls, and the nested parsers may throw on their
	 * own slices.
	 */
	public static EventRecord buildFromCsvArray( String[] data ) throws IOException
	{
		Log.t( TAG, "buildFromCsvArray( " + data.length + " )" );

		if ( data.length != REQUIRED_FIELDS )
		{
			throw new IOException( "Invalid number of parameters (" + data.length + " vs. " + REQUIRED_FIELDS + ")" );
		}

		Log.d( TAG, "Creating record from '" + data[0] + "', (" + data.length + " items )..." );

		// Start offsets of the nested records within the CSV row
		int lrIdxBase	= IDX_DATE;
		// These offsets come from the nested records' own field counts, not from the IDX_
		// constants. Changing a nested count shifts every later column. With EventSubType's 2
		// fields, geometry sits at estIdxBase + 2.
		int grIdxBase	= lrIdxBase + LocationRecord.REQUIRED_FIELDS;
		int dIdxBase	= grIdxBase + GeocodeRecord.REQUIRED_FIELDS;
		int estIdxBase	= dIdxBase + 2;
		int sIdxBase	= estIdxBase + EventSubType.REQUIRED_FIELDS;

		String lrArray[] = new String[LocationRecord.REQUIRED_FIELDS];

		for ( int i = 0 ; i < lrArray.length ; i++ )
		{
			lrArray[ i ] = data[ lrIdxBase + i ];
		}

		String grArray[] = new String[GeocodeRecord.REQUIRED_FIELDS];

		for ( int i = 0 ; i < grArray.length ; i++ )
		{
			grArray[ i ] = data[ grIdxBase + i ];
		}

		String estArray[] = new String[EventSubType.REQUIRED_FIELDS];

		for ( int i = 0 ; i < estArray.length ; i++ )
		{
			estArray[ i ] = data[ estIdxBase + i ];
		}

		// The location slice is parsed before the record is created, so a bad location aborts
		// before the ids are read.
		LocationRecord lr = LocationRecord.buildFromCsvArray( lrArray );
		EventRecord er = new EventRecord( Integer.parseInt( data[ IDX_EVENT_ID ] ), Integer.parseInt( data[ IDX_TRIP_ID ] ) );

		er.setMobileData( lr );
		er.setGeoData( GeocodeRecord.buildFromCsvArray( grArray ) );
		er.setDescription( data[ dIdxBase ] );
		er.setNotes( data[ dIdxBase + 1 ] );
		er.setEventSubType( EventSubType.buildFromCsvArray( estArray ) );
		er.setGeometry( data[ sIdxBase ] );

		// An empty duration column leaves duration at 0; otherwise it is read as written.
		if ( !data[ sIdxBase + 1 ].isEmpty() )
		{
			er.setDuration( Double.parseDouble( data[ sIdxBase + 1 ] ) );
		}

		Log.d( TAG, "EventRecord: " + er );

		return er;
	}

	/**
	 * Uses the description if it is non-empty after FileManager.readString, and the location name
	 * otherwise.
	 */
	public String getDisplayString()
	{
		String name = FileManager.readString( description );

		if ( name.isEmpty() )
		{
			name = FileManager.readString( mobileData.getName() );
		}

		// For example, a 25-character name gives its first 20 characters, and an 8-character name
		// is returned whole.
		int end = name.length() > MAX_DISPLAY_LEN ? MAX_DISPLAY_LEN : name.length();

		return name.substring( 0, end );
	}

	/**
	 * Matches on the date alone. Name, coordinates and end time are ignored.
	 */
	public boolean matches( LocationRecord lr )
	{
		if ( getMobileData().getDate().equals( lr.getDate() ) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Identity by event id when one is set (non-zero), else by location (as stored, six decimals),
	 * else by date.
	 */
	@Override
	public boolean matches( EventRecord t )
	{
		// Only this record's id decides. If this id is 5 and t's id is 0, the result is false.
		if ( eventId != 0 )
		{
			return ( eventId == t.eventId );
		}

		// This compares references, so only the EMPTY instance itself falls through to the date
		// test.
		if ( mobileData.getLocation() != LatLng.EMPTY )
		{
			return ( mobileData.getLocation().getDisplayString().equals( t.getMobileData().getLocation().getDisplayString() ) );
		}

		return ( mobileData.getDate().equals( t.getMobileData().getDate() ) );
	}

	/**
	 * New and updated records are told apart only by the prefix on the location name.
	 */
	public boolean isNew()
	{
		return mobileData.getName().startsWith( DmtUtils.NEW_PREFIX );
	}

	public boolean isUpdated()
	{
		return mobileData.getName().startsWith( DmtUtils.UPDATE_PREFIX );
	}

	/**
	 * The column order mirrors buildFromCsvArray, so the output can be read back. Description,
	 * notes and geometry pass through FileManager.prepareString.
	 */
	@Override
	public String generateCsvString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append( eventId + FileManager.CSV_SEPARATOR );

		sb.append( tripId + FileManager.CSV_SEPARATOR );

		sb.append( mobileData.generateCsvString() + FileManager.CSV_SEPARATOR );

		sb.append( geoData.generateCsvString() + FileManager.CSV_SEPARATOR );

		sb.append( FileManager.prepareString( description ) + FileManager.CSV_SEPARATOR );

		sb.append( FileManager.prepareString( notes ) + FileManager.CSV_SEPARATOR );

		sb.append( eventSubType.generateCsvString() + FileManager.CSV_SEPARATOR );

		sb.append( FileManager.prepareString( geom ) + FileManager.CSV_SEPARATOR );

		// The duration is written as a double, so 0 comes out as "0.0", which Double.parseDouble
		// reads back.
		sb.append( duration );

		return sb.toString();
	}

	/**
	 * Log text only. The nested parts are shown in their CSV form.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append( "EventId=" + eventId + ',' );
		sb.append( "TripId=" + tripId + ',' );
		sb.append( "MobilData=[" + mobileData.generateCsvString() + "]" + ',' );
		sb.append( "GeocodeData=[" + geoData.generateCsvString() + "]" + ',' );
		sb.append( "Description=" + FileManager.prepareString( description ) + ',' );
		sb.append( "Notes=" + FileManager.prepareString( notes ) + ',' );
		sb.append( "EventSubType=[" + eventSubType.generateCsvString() + "]" + ',' );
		sb.append( "Geometry=" + FileManager.prepareString( geom ) );
		sb.append( "Duration=" + duration );

		return sb.toString();
	}
}
