/*
 * Reads and writes rows of the events table, turning each row into an EventRecord that holds its
 * mobile location, geocode and subtype data. Every read goes through getEventsWhere, which adds
 * the select column list and an order by date, so the public finders only supply a where fragment.
 * Inserts and updates hand off to each other on the event id: a zero id means insert, a nonzero
 * one means update. An insert first looks for an event in the same trip with the same date and
 * updates that instead. The DbModel given to the constructor is kept in a static field, so every
 * instance uses the one most recently passed in.
 */
package com.cymeno.dmt.db;

import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.EventSubType;
import com.cymeno.dmt.types.EventType;
import com.cymeno.dmt.types.GeocodeRecord;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LatLng;
import com.cymeno.dmt.util.LogTranslator;
import com.cymeno.shared.types.LocationRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DbModelEvents {
	public static final String TAG = DbModelEvents.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);
	
	
	/**
	 * The IDX_ constants are 1-based JDBC column positions in the order built by getSelectFields:
	 * the 22 insert fields, then event_id at 23. Reordering that field list means renumbering
	 * these.
	 */
	private static final int IDX_DATE = 1;
	private static final int IDX_LATLNG = 2;
	private static final int IDX_TRIP_ID = 3;
	private static final int IDX_DESCRIPTION = 4;
	private static final int IDX_NOTES = 5;
	private static final int IDX_PLACE_ID = 6;
	private static final int IDX_EVENT_TYPE = 7;
	private static final int IDX_EVENT_SUBTYPE = 8;
	private static final int IDX_STORE = 9;
	private static final int IDX_ADDRESS = 10;
	private static final int IDX_CITY = 11;
	private static final int IDX_STATE = 12;
	private static final int IDX_ZIP = 13;
	private static final int IDX_COUNTRY = 14;
	private static final int IDX_COUNTY = 15;
	private static final int IDX_LOCATION_TYPE = 16;
	private static final int IDX_GEOMETRY = 17;
	private static final int IDX_END_TIME = 18;	
	private static final int IDX_GEO_LATLNG = 19;
	private static final int IDX_UTC_OFFSET = 20;
	private static final int IDX_RATING = 21;
	private static final int IDX_DURATION = 22;
	private static final int IDX_EVENT_ID = 23;
	public static final int DEFAULT_DURATION = 1;
	
	private static DbModel db;

	
	/**
	 * Meters in one mile; HALF_MILE is half of that, given in meters like the radius of
	 * getEventsWithinRange.
	 */
	public static final double MI_TO_M = 1609.34;
	public static final double HALF_MILE = 804.67;
	
	public DbModelEvents(DbModel db) {
		Log.t(TAG, "DbModelEvents()");
		DbModelEvents.db  = db;
	}
		
	/**
	 * Ids of zero or less skip the query and return the shared EventRecord.EMPTY_LIST rather than
	 * a new list.
	 */
	public ArrayList<EventRecord> getEventsByTripId( int tripId ) {
		Log.t(TAG, "getEventsByTripId( " + tripId + " )");
		if (tripId > 0)
		  return getEventsWhere( "trip_id=" + tripId );
		else
		  return EventRecord.EMPTY_LIST;
	}
	
	/**
	 * Maps the row the cursor is on, using the IDX_ positions; the caller advances the cursor.
	 * With non-null notes the title is description, CSV separator, notes, so "Lunch" and "tacos"
	 * give "Lunch" + separator + "tacos". Otherwise the title is the description alone and notes
	 * stays "".
	 */
	private EventRecord buildEventRecord( ResultSet rs ) throws SQLException {
		LatLng ll = new LatLng(DmtUtils.getString(rs.getString(IDX_LATLNG)));
		String description = db.getRsString( rs, IDX_DESCRIPTION );
		String notes = "";
		String title = description;
		if (rs.getString(IDX_NOTES) != null) {
			notes = db.getRsString(rs, IDX_NOTES);
			title = title + FileManager.CSV_SEPARATOR + notes;
		}
		Log.d(TAG, "EventId: " + rs.getInt(IDX_EVENT_ID) + ", Date: " + rs.getTimestamp(IDX_DATE));
		LocationRecord lr = new LocationRecord(db.getRsDate(rs, IDX_DATE), ll, title, db.getRsDate(rs, IDX_END_TIME));
		GeocodeRecord gr = new GeocodeRecord( db.getRsString(rs, IDX_PLACE_ID), db.getRsString(rs, IDX_LOCATION_TYPE) );
		gr.setStore( db.getRsString(rs, IDX_STORE) );
		gr.setAddress( db.getRsString(rs, IDX_ADDRESS) );
		gr.setCity( db.getRsString(rs, IDX_CITY) );
		gr.setState( db.getRsString(rs, IDX_STATE) );
		gr.setZip( db.getRsString(rs, IDX_ZIP) );
		gr.setCountry( db.getRsString(rs, IDX_COUNTRY) );
		gr.setCounty( db.getRsString(rs, IDX_COUNTY) );
		gr.setGeoLocation( db.getRsString(rs, IDX_GEO_LATLNG) );
		gr.setUtcOffset( db.getRsString(rs, IDX_UTC_OFFSET) );
		gr.setRating( db.getRsString(rs, IDX_RATING) );
		EventRecord er = new EventRecord( rs.getInt(IDX_EVENT_ID), rs.getInt(IDX_TRIP_ID) );
		er.setMobileData(lr);
		er.setGeoData(gr);
		er.setDescription(description);
		er.setNotes(notes);
		// The EventSubType object is looked up through db.getTypes() from the stored pair of type
		// and subtype names.
		er.setEventSubType( db.getTypes().getEventSubType( db.getRsString(rs, IDX_EVENT_TYPE), db.getRsString(rs, IDX_EVENT_SUBTYPE) ) );
		er.setGeometry( DmtUtils.getString(rs.getString(IDX_GEOMETRY)));
		er.setDuration( rs.getDouble(IDX_DURATION));
		
		return er;
	}

	/**
	 * date must already be a SQL date string, as LocationRecord.getSqlDateString gives; it is
	 * quoted through toSqlString and matched for equality. Returns the EventRecord.EMPTY constant
	 * itself when nothing matches, which insertEvent relies on.
	 */
	public EventRecord getEventByDate( int tripId, String date ) {
		Log.t(TAG, "getEventByDate(" + tripId + ", " + date + " )");
		ArrayList<EventRecord> list = getEventsWhere( "trip_id=" + tripId + " and date = " + db.toSqlString(String.valueOf(date)) );
		
		// Only return the first one.
		if (list.size() > 0)
		  return list.get(0);
		else
		  return EventRecord.EMPTY;
	}
	
	/**
	 * An id of 0 returns EMPTY without querying; an id with no row also yields EMPTY.
	 */
	public EventRecord getEventById( int id ) {
		Log.t(TAG, "getEventById(" + id + " )");
		EventRecord ret = EventRecord.EMPTY;
		
		if (id == 0)
		  return ret;
		else {
		  ArrayList<EventRecord> list = getEventsWhere( "event_id=" + id );
		  if (list.size() > 0)
		    ret = list.get(0);
		}
		  
		return ret;		
	}
	
	/**
	 * Matches the type column against et.getName() within one trip.
	 */
	public ArrayList<EventRecord> getEventsByType( int tripId, EventType et ) {
		Log.t(TAG, "getEventsByType(" + tripId + ", " + et + " )");
		
		return getEventsWhere( "trip_id=" + tripId + " and type=" + db.toSqlString(String.valueOf(et.getName())) );
	}  
	
	public ArrayList<EventRecord> getEventsBySubType( int tripId, EventSubType est ) {
		Log.t(TAG, "getEventsBySubType(" + tripId + ", " + est + " )");
		
		return getEventsWhere( "trip_id=" + tripId + " and subtype=" + db.toSqlString(String.valueOf(est.getName())) );
	} 	
	
	/**
	 * sql is a where fragment placed as-is after "where", and results come back ordered by date.
	 * On SQLException the result set and statement are closed, the error is logged and EMPTY_LIST
	 * is returned, so an empty result may mean no rows or a failed query.
	 */
	private ArrayList<EventRecord> getEventsWhere( String sql ) {
		Log.t(TAG, "getEventsWhere( " + sql + " )");
		Statement st = null;
		ResultSet rs = null;
		
		try {
	      Connection conn = db.getDbConnection();
		      
	      st = conn.createStatement();	      

	      // Next, execute a query. This will return the data we  
	      // asked for. 
	      rs = st.executeQuery( "SELECT " + getSelectFields() + " FROM events where " + sql + " order by date" );
		  
	      ArrayList<EventRecord> events = new ArrayList<EventRecord>();
		  while(rs.next() ) { 
		    events.add( buildEventRecord( rs ) );
		  }
		  Log.d(TAG, "Number of Events = " + events.size());					
		  db.closeQuery( rs, st );
		  return events;
		}
		catch( SQLException e ) {
			db.closeQuery( rs, st );	
			Log.e(TAG, "Failed to get event - " + e );
			return EventRecord.EMPTY_LIST;
		}
	}
	
	/**
	 * Builds a record with id 0, stamped with the current time, whose name serves as both location
	 * name and description. An event already in this trip at that exact time is updated instead of
	 * duplicated.
	 */
	public EventRecord insertEvent( final int tripId, final String name ) throws SQLException {
		EventRecord er = new EventRecord( 0, tripId );
		er.getMobileData().setName(name);
		er.getMobileData().setDate(LocationRecord.getCurrentTime());
		er.setDescription(name);
		return insertEvent( er );
	}
	
	/**
	 * A nonzero id goes to updateEvent. Otherwise a same-trip, same-date match takes over that
	 * row's id and is updated; only with no match is a row inserted. Because updateEvent sends
	 * only zero ids back here, the two methods do not loop.
	 */
	private EventRecord insertEvent( EventRecord er ) throws SQLException {
		Log.t(TAG, "insertEvent( " + er + " )");
		EventRecord ret = EventRecord.EMPTY;
		String sql;
		
		if (er.getEventId() != 0) {
			// updateEvent will insert if necessary
			return updateEvent( er );
		}

		// check to see if the event exists!
		String date = LocationRecord.getSqlDateString(er.getMobileData().getDate());
		EventRecord dbEvent = getEventByDate( er.getTripId(), date );
		// The identity test works because getEventByDate returns the EMPTY constant when no row
		// matches.
		if (dbEvent != EventRecord.EMPTY) {
			Log.d(TAG, "matched date '" + date + "'!");
			er.setEventId( dbEvent.getEventId() );
			return updateEvent(er);
		}
		
		sql = "insert into events (" + getInsertFields() + ") " +
		  "values ( " + getInsertText( er ) + " )";
		
		// do the insert
		Statement stmt = db.executeStatement( sql );
		
		// reload the new event by its id, which the given record takes as well
		stmt.close();
		// The new row is reloaded by the id from getLastRecordId, and that id is copied into er so
		// the caller's record carries it too. The reloaded record, not er, is returned.
		ret = getEventById( db.getLastRecordId("events", "event_id") );
		er.setEventId( ret.getEventId() );
 		
	    return ret;		
	}
	
	/**
	 * event_id goes last so it lands at IDX_EVENT_ID, position 23, after the 22 insert columns.
	 */
	private String getSelectFields() {
		return getInsertFields() + ", event_id";
	}
	
	private String getInsertFields() {
		return "date, latlng, trip_id, description, notes, place_id, type, subtype, " +
		       "store, address, city, state, zip, country, county, location_type, geom, " +
		       "end_time, geolatlng, utc_offset, rating, duration";
	}

	/**
	 * Values must follow the column order of getInsertFields. The point is built x then y, that is
	 * longitude then latitude, with SRID 4326, and a null end time becomes SQL null. Date, latlng,
	 * geolatlng and duration are wrapped in quotes here instead of passing through toSqlString.
	 */
	private String getInsertText( EventRecord er ) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("'" + LocationRecord.getSqlDateString( er.getMobileData().getDate() ) + "', " );
		sb.append("'" + er.getMobileData().getLocation().getDisplayString() + "', " );
		sb.append( er.getTripId() + ", " );
		sb.append( db.toSqlString(er.getDescription()) + ", " );
		sb.append( db.toSqlString(er.getNotes()) + ", " );
		sb.append( db.toSqlString(er.getGeoData().getPlaceId()) + ", " );
		sb.append( db.toSqlString(er.getEventSubType().getType().getName()) + ", " );
		sb.append( db.toSqlString(er.getEventSubType().getName()) + ", " );
		sb.append( db.toSqlString(er.getGeoData().getStore()) + ", " );
		sb.append( db.toSqlString(er.getGeoData().getAddress()) + ", " );
		sb.append( db.toSqlString(er.getGeoData().getCity()) + ", " );
		sb.append( db.toSqlString(er.getGeoData().getState()) + ", " );
		sb.append( db.toSqlString(er.getGeoData().getZip()) + ", " );
		sb.append( db.toSqlString(er.getGeoData().getCountry()) + ", " );
		sb.append( db.toSqlString(er.getGeoData().getCounty()) + ", " );
		sb.append( db.toSqlString(er.getGeoData().getLocationType()) + ", " );
		sb.append( "ST_SetSRID(ST_MakePoint(" +  
			       er.getMobileData().getLocation().getLongitudeString() + 
			       "," + er.getMobileData().getLocation().getLatitudeString() + 
			       "), 4326), " );
		if (er.getMobileData().getEndTime() != null)
		  sb.append( "'" + LocationRecord.getSqlDateString( er.getMobileData().getEndTime() ) + "', " );
		else
		  sb.append( "null, " );
		sb.append( "'" + er.getGeoData().getGeoLocation().getDisplayString() + "', " );
		// utc_offset and rating pass through String.valueOf before toSqlString.
		sb.append( db.toSqlString(String.valueOf(er.getGeoData().getUtcOffset())) + ", " );
		sb.append( db.toSqlString(String.valueOf(er.getGeoData().getRating())) + ", " );
		sb.append( "'" + er.getDuration() + "'" );
		
		return sb.toString();
	}
	
	/**
	 * A zero id goes to insertEvent, which may still match an existing event by date. Otherwise
	 * every listed column of that event_id is overwritten, and er is returned as given, without
	 * reloading.
	 */
	public EventRecord updateEvent( EventRecord er ) throws SQLException {
		Log.t(TAG, "updateEvent( " + er + " )");
		
		if (er.getEventId() == 0) {
			// insert the record
			return insertEvent(er);
		}
		
		String sql = "update events set " + 
		  getUpdateText( er ) + " where event_id = " + er.getEventId();
		
		Statement stmt = db.executeStatement( sql );
		stmt.close();
		
		return er;
	}
	
	private String getUpdateText( EventRecord er ) {
		StringBuffer sb = new StringBuffer();
	
		sb.append( "date='" + LocationRecord.getSqlDateString( er.getMobileData().getDate() ) + "', " );
		sb.append( "latlng='" + er.getMobileData().getLocation().getDisplayString() + "', " );
		sb.append( "trip_id=" + er.getTripId() + ", " );
		sb.append( "description=" + db.toSqlString( er.getDescription()) + ", " );
		sb.append( "notes=" + db.toSqlString( er.getNotes() ) + ", " );
		sb.append( "place_id=" + db.toSqlString( er.getGeoData().getPlaceId() ) + ", " );
		sb.append( "type=" + db.toSqlString( er.getEventSubType().getType().toString() ) + ", " );
		sb.append( "subtype=" + db.toSqlString( er.getEventSubType().getName() ) + ", " );
		sb.append( "store=" + db.toSqlString( er.getGeoData().getStore() ) + ", " );
		sb.append( "address=" + db.toSqlString( er.getGeoData().getAddress() ) + ", " );
		sb.append( "city=" + db.toSqlString( er.getGeoData().getCity()) + ", " );
		sb.append( "state=" + db.toSqlString( er.getGeoData().getState() ) + ", " );
		sb.append( "zip=" + db.toSqlString( er.getGeoData().getZip()) + ", " );
		sb.append( "country=" + db.toSqlString( er.getGeoData().getCountry()) + ", " );
		sb.append( "county=" + db.toSqlString( er.getGeoData().getCounty() ) + ", " );
		sb.append( "location_type=" + db.toSqlString( er.getGeoData().getLocationType() ) + ", " );
		sb.append( "geom=ST_SetSRID(ST_MakePoint(" +  
			       er.getMobileData().getLocation().getLongitudeString() + 
			       "," + er.getMobileData().getLocation().getLatitudeString() + 
			       "), 4326), " );
		
		// With a null end time the end_time column keeps its stored value, whereas an insert
		// writes null.
		if (er.getMobileData().getEndTime() != null)
		  sb.append( "end_time='" + LocationRecord.getSqlDateString( er.getMobileData().getEndTime() ) + "', " );
		
		sb.append( "geolatlng='" + er.getGeoData().getGeoLocation().getDisplayString() + "', " );
		sb.append( "utc_offset=" + db.toSqlString(String.valueOf(er.getGeoData().getUtcOffset())) + ", " );
		sb.append( "rating=" + db.toSqlString(String.valueOf(er.getGeoData().getRating())) + ", " );
		sb.append( "duration=" + er.getDuration() );

		return sb.toString();
	}
		
	/**
	 * Ids of zero or less throw before any statement runs. A positive id still returns true when
	 * no row matched, because the delete count is not read.
	 */
	public boolean removeEvent( int eventId ) throws SQLException {
		Log.t(TAG, "removeEvent( " + eventId + " )");
		boolean ret = false;
		
		if (eventId <= 0)
		  throw new SQLException( "Event " + eventId + " does not exist!" );
		else {
		  String sql = "delete from events where event_id = " + eventId;		
		  Statement stmt = db.executeStatement( sql );
		  stmt.close();
		  ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Each event's duration is recomputed as DmtUtils.getDuration of start and end time divided by
	 * 60.0, so a getDuration result of 90 stores 1.5. Each row is a separate statement, so on a
	 * failure the earlier rows stay updated, and the rethrown message starts with the 1-based
	 * position of the failing event.
	 */
	private int updateEvents(ArrayList<EventRecord> list) throws SQLException {
		Log.t(TAG, "updateEvent( " + list.size() + " )");
		int count = 0;
		
		for( EventRecord event : list ) {
			// update duration
			double durValue = DmtUtils.getDuration( event.getMobileData().getDate(), event.getMobileData().getEndTime()) / 60.0;
			String sql = "update events set duration=" + durValue + 
					     " where event_id=" + event.getEventId();
			try {
				Statement stmt = db.executeStatement( sql );
				stmt.close();
				count++;
			} 
			catch (SQLException e) {
				throw new SQLException( (1+count) + ": Failed to update event[" + event.getEventId() + "] - " + e );
			}
		}
		
		Log.d(TAG, "Items affected: " + count);
		return count;
	}
	
	/**
	 * Returns the number of rows updated. A trip id of zero or less gives an empty list and so 0.
	 */
	public int  updateDuration( int tripId ) throws SQLException {
		Log.t(TAG, "updateDuration( " + tripId + " )");
		ArrayList<EventRecord> list = getEventsByTripId(tripId);
		
		return updateEvents( list );
	}
	
	/*
	 *   returns: list of event records within the "radius" of a trip point
	 *   
	 *   Inputs: tripId - a trip id to use.
	 *           point - the latitude / longitude point to use
	 *           radius - the radius of the desired circle. (specified in meters)
	 */
	public ArrayList<EventRecord> getEventsWithinRange( int tripId, LatLng point, double radius) throws SQLException {
		Log.t(TAG, "getEventsWithinRange(" + tripId + ", " + point + ", " + radius + " )");
		
		// Every geometry is reduced to the point at its centroid, so point and polygon rows are
		// measured from one position. ST_Distance_Sphere returns meters to match radius, and
		// ST_MakePoint takes longitude first.
		String geom = "ST_Point(ST_X(ST_Centroid(geom)), ST_Y(ST_Centroid(geom)))";
		// Make the query work across both geom values and polygon geometries
		String whereClause = "trip_id = " + tripId + 
				             " and GeometryType(ST_Centroid(geom)) = 'POINT' AND " + 
		                     "ST_Distance_Sphere( " + geom + ", " +
                             "(ST_MakePoint(" + point.longitude + "," + point.latitude + "))) <=" + radius;
		
		return getEventsWhere(whereClause);
	} 

	/**
	 * Centers the search on the event's own trip id and mobile location.
	 */
	public ArrayList<EventRecord> getEventsWithinRange( EventRecord event, double radius) throws SQLException {
		return getEventsWithinRange( event.getTripId(), event.getMobileData().getLocation(), radius);
	}

}
