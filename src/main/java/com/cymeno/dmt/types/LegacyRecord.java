/*
 * Reads rows of a legacy CSV layout, whose columns are named by a header row, into EventRecord
 * objects and writes records back out in that layout. buildHeaderFromCsvArray must run first on
 * the header row, mapping each lower-cased column name to its index; buildFromCsvArray then uses
 * that map to rearrange each data row into EventRecord's own column layout and hands it to
 * EventRecord.buildFromCsvArray. generateCsvString takes the same map to emit columns in the
 * header's order, and legacyToEventRecords passes a list on as plain EventRecords.
 */
package com.cymeno.dmt.types;

import com.cymeno.dmt.DmtDataType;
import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LogTranslator;
import com.cymeno.shared.types.LocationRecord;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class LegacyRecord extends EventRecord implements Serializable, DmtDataType<EventRecord>
{
	private static final long serialVersionUID = 4015415712051504266L;
	private static final String TAG = LegacyRecord.class.getSimpleName();
	private static final LogTranslator Log = new LogTranslator( TAG );

	private LegacyRecord( String text )
	{
		super( text );
	}

	public LegacyRecord( int eId, int tId )
	{
		super( eId, tId );
	}

	/**
	 * Runs the String constructor with an empty string, then overwrites the fields from er; mobile
	 * data, geo data and event subtype are duplicated with copy(), while description, notes, geom
	 * and duration are assigned directly.
	 */
	public LegacyRecord( EventRecord er )
	{
		super( "" );
		Log.t( TAG, "LegacyRecord( " + er + " )" );

		eventId = er.eventId;
		tripId = er.tripId;

		mobileData = er.mobileData.copy();
		geoData = er.geoData.copy();

		description = er.description;
		notes = er.notes;

		eventSubType = er.eventSubType.copy();
		geom = er.geom;
		duration = er.duration;
	}

	/**
	 * Returns a new list holding the same record objects, upcast to EventRecord; nothing is
	 * copied, so a change to an element shows in both lists.
	 */
	public static ArrayList<EventRecord> legacyToEventRecords( ArrayList<LegacyRecord> list )
	{
		Log.t( TAG, "createEventRecords( " + list.size() + " )" );
		ArrayList<EventRecord> newList = new ArrayList<EventRecord>();
		
		for( LegacyRecord record : list )
		{
			newList.add( record );
		}
		
		Log.d( TAG, "Returning " + list.size() + " event records." );
		return( newList );
	}
	
	/**
	 * A repeated header name keeps the index of its last occurrence, since put overwrites; a null
	 * array throws IOException, while an empty one gives an empty map.
	 */
	public static HashMap<String, Integer> buildHeaderFromCsvArray( String[] args ) throws IOException
	{
		if( args == null )
			throw( new IOException( "Header line empty" ) );

		Log.t( TAG, "buildFromCsvArray( " + args.length + " )" );
		HashMap<String, Integer> map;
		
		map = new HashMap<String, Integer>();
		for( int i = 0; i < args.length; i++ )
		{
			String field = args[ i ].toLowerCase();
			
			Log.d( TAG, "Adding Field " + field + ": " + i );
			map.put( field, i );
		}
		
		Log.d( TAG, "Number of fields: " + map.size() );
		return( map );
	}

	// Column index of an optional field, 0 when the header lacks it
	private static int getFieldIndex( HashMap<String, Integer> map, String key )
	{
		Integer idx = map.get( key );
		return( idx != null ? idx : 0 );
	}
	
	/**
	 * args is one data row and map the header map from buildHeaderFromCsvArray; a mapped index
	 * past the row's length throws ArrayIndexOutOfBoundsException.
	 */
	public static LegacyRecord buildFromCsvArray( HashMap<String, Integer> map, String[] args ) throws IOException
	{
		Log.t( TAG, "buildFromCsvArray( " + args.length + " )" );
		LegacyRecord lr;
		// Builds a row for EventRecord.buildFromCsvArray, with unset slots empty and the ids and
		// coordinates defaulting to "0".
		String[] edata = new String[ EventRecord.REQUIRED_FIELDS ];
				
    	for( int i = 0; i < edata.length; i++ )
    		edata[ i ] = "";
    	
    	edata[ EventRecord.IDX_EVENT_ID ] = "0";
    	edata[ EventRecord.IDX_TRIP_ID ] = "0";
    	edata[ EventRecord.IDX_LATITUDE ] = "0";
    	edata[ EventRecord.IDX_LONGITUDE ] = "0";
    	
    	// Check for required fields
    	String[] required = { "date", "start" };
    	String missing = "";
    	for( String f : required )
    	{
    		if( map.get( f ) == null )
    			missing += f + ", ";
    	}
    	
    	// Both names are collected before throwing, so a header lacking both reports 'date, start'
    	// once the trailing ', ' is stripped.
    	if( !missing.isEmpty() )
    	{
    		missing = missing.replaceAll( ",\\s$", "" );
    		throw( new IOException( "Input file missing required field(s) - " + missing ) );
    	}

    	// With the date at column 0, no other name can map to index 0, which is what lets
    	// getFieldIndex use 0 for an absent field.
    	int date_idx = map.get( "date" );
    	if( date_idx != 0 )
    		throw( new IOException( "First column must be date field" ) );
    	
    	int start_idx = map.get( "start" );
    	int end_idx = getFieldIndex( map, "end" );
    	int zone_idx = getFieldIndex( map, "zone" );
    	int location_idx = getFieldIndex( map, "location" );
    	int store_idx = getFieldIndex( map, "store" );
    	int address_idx = getFieldIndex( map, "address" );
    	int city_idx = getFieldIndex( map, "city" );
    	int state_idx = getFieldIndex( map, "state" );
    	int event_idx = getFieldIndex( map, "event" );
    	int subtype_idx = getFieldIndex( map, "subtype" );
    	int note_idx = getFieldIndex( map, "notes" );

    	// Start time and, if present, zone follow the date with single spaces, so date D, start S
    	// and zone Z give 'D S Z'; the text is then normalised through LocationRecord.parseDate
    	// and getDateString, and a ParseException becomes an IOException quoting the joined text.
    	if( (start_idx != 0) && (zone_idx != 0) )
    	{
    		edata[ EventRecord.IDX_DATE ] = args[ date_idx ] + " " + args[ start_idx ] + " " + args[ zone_idx ];
    	}
    	else if( start_idx != 0 )
    	{
    		edata[ EventRecord.IDX_DATE ] = args[ date_idx ] + " " + args[ start_idx ];
    	}
		
		try
		{
			edata[ EventRecord.IDX_DATE ] = LocationRecord.getDateString( LocationRecord.parseDate( edata[ EventRecord.IDX_DATE ] ) );
		}
		catch( ParseException e )
		{
			throw( new IOException( "Failed to parse date '" + edata[ EventRecord.IDX_DATE ] + "'" ) );
		}
    		
    	// The location name joins location and notes with a space when both columns exist, else
    	// takes whichever exists, else stays empty.
    	if( (location_idx != 0) && (note_idx != 0) )
    	{
    		edata[ EventRecord.IDX_LOC_NAME ] = args[ location_idx ] + " " + args[ note_idx ];
    	}
        else if( location_idx != 0 )
        {
        	edata[ EventRecord.IDX_LOC_NAME ] = args[ location_idx ];
        }
        else if( note_idx != 0 )
        {
        	edata[ EventRecord.IDX_LOC_NAME ] = args[ note_idx ];
        }
    	
    	// When the header has no end column, end_idx is 0 and this tests the date column instead,
    	// so the end time stays empty whenever the date is present.
    	if( !args[ end_idx ].isEmpty() )
		{
	   		if( (end_idx != 0) && (zone_idx != 0) )
	    	{
	    		// The end time is built like the start, from the same date and zone columns.
	    		edata[ EventRecord.IDX_END_TIME ] = args[ date_idx ] + " " + args[ end_idx ] + " " + args[ zone_idx ];
	    	}
	        else if( end_idx != 0 )
	    	{
	        	edata[ EventRecord.IDX_END_TIME ] = args[ date_idx ] + " " + args[ end_idx ];
	    	}
		}

    	// The store slot combines location and store the same way the location name combines
    	// location and notes.
    	if( (location_idx != 0) && (store_idx != 0) )
    	{
    		edata[ EventRecord.IDX_STORE ] = args[ location_idx ] + " " + args[ store_idx ];
    	}
        else if( location_idx != 0 )
        {
        	edata[ EventRecord.IDX_STORE ] = args[ location_idx ];
        }
        else if( store_idx != 0 )
        {
        	edata[ EventRecord.IDX_STORE ] = args[ store_idx ];
        }

        if( address_idx != 0 )
    	{
        	edata[ EventRecord.IDX_ADDRESS ] = args[ address_idx ];
     	}

        if( city_idx != 0 )
    	{
        	edata[ EventRecord.IDX_CITY ] = args[ city_idx ];
    	}

        if( state_idx != 0 )
    	{
        	// TODO - testing, state .length > 2 could be a country?
        	if( args[ state_idx ].length() > 2 )
        		edata[ EventRecord.IDX_COUNTRY ] = args[ state_idx ]; // Country
        	else
        		edata[ EventRecord.IDX_STATE ] = args[ state_idx ]; // State
    	}

        if( event_idx != 0 )
    	{
        	edata[ EventRecord.IDX_EVENT_TYPE ] = args[ event_idx ];
    	}

        if( subtype_idx != 0 )
    	{
        	edata[ EventRecord.IDX_EVENT_SUBTYPE ] = args[ subtype_idx ];
    	}

        if( note_idx != 0 )
    	{
        	edata[ EventRecord.IDX_NOTE ] = args[ note_idx ];
    	}

    	// EventRecord.buildFromCsvArray parses the rearranged row, with '0' for the ids and
    	// coordinates this method never fills from the row; the copy constructor then wraps the
    	// result as a LegacyRecord.
    	lr = new LegacyRecord( EventRecord.buildFromCsvArray( edata ) );
		return( lr );
	}
	
	/**
	 * Each known header name writes one value plus a separator; a name with no case writes
	 * nothing, so that column is dropped from the row.
	 */
	public String generateCsvString( HashMap<String, Integer> headerMap )
	{
		StringBuffer sb = new StringBuffer();
		
		// Columns follow the column indexes stored as values, the order of the header read in.
		for( String s : headerMap.keySet().stream().sorted( Comparator.comparing( headerMap::get ) ).toList() )
		{
			switch( s )
			{
				case "start":
					sb.append( DmtUtils.getTimeString( this.getMobileData().getDate() ) + FileManager.CSV_SEPARATOR );
					break;
					
				case "end":
					sb.append( ( this.getMobileData().getEndTime() == null ? "" : DmtUtils.getTimeString( this.getMobileData().getEndTime() ) ) + FileManager.CSV_SEPARATOR );
					break;
					
				case "date":
					sb.append( DmtUtils.getDateString( this.getMobileData().getDate() ) + FileManager.CSV_SEPARATOR );
					break;
					
				case "zone":
					sb.append( DmtUtils.getTimeZone( this.getMobileData().getDate() ) + FileManager.CSV_SEPARATOR );
					break;
					
				// The location column takes the stored store name, which on reading may hold
				// location and store joined, and the store column is written empty.
				case "location":
					sb.append( FileManager.prepareString( this.getGeoData().getStore() ) + FileManager.CSV_SEPARATOR );
					break;
					
				case "store":
					sb.append( FileManager.CSV_SEPARATOR );
					break;
					
				case "address":
					sb.append( FileManager.prepareString( this.getGeoData().getAddress() ) + FileManager.CSV_SEPARATOR );
					break;
					
				case "city":
					sb.append( FileManager.prepareString( this.getGeoData().getCity() ) + FileManager.CSV_SEPARATOR );
					break;
					
				case "state":
					sb.append( FileManager.prepareString( this.getGeoData().getState() ) + FileManager.CSV_SEPARATOR );
					break;
					
				case "event":
					sb.append( FileManager.prepareString( this.eventSubType.getType().getName() ) + FileManager.CSV_SEPARATOR );
					break;
					
				case "subtype":
					sb.append( FileManager.prepareString( this.eventSubType.getName() ) + FileManager.CSV_SEPARATOR );
					break;
					
				// The description goes in brackets ahead of the notes text: description X and
				// notes Y give '[X]Y'.
				case "notes":
					sb.append( FileManager.prepareString( "[" + this.description + "]" + this.notes ) + FileManager.CSV_SEPARATOR );
					break;
			}
		}
		
		// Every written column ends with a separator, so the last one is the trailing separator
		// and is cut; with nothing written the buffer stays empty.
		int last = sb.lastIndexOf( FileManager.CSV_SEPARATOR );
		if( last >= 0 )
			sb.replace( last, last + FileManager.CSV_SEPARATOR.length(), "" );
		return( sb.toString() );
	}

}
