/*
 * Keeps the trips table as an in-memory list of TripDbRecord and inserts or updates trips matched
 * by name. getTrips reloads that list into the trips field, which getTripById and getTripByName
 * then scan in order. insertTrip and updateTrip hand off to each other on the trip id in the same
 * way as the event methods, and an insert whose name is already stored becomes an update. Both
 * write paths set tripsChanged after their statement runs.
 */
package com.cymeno.dmt.db;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.util.LogTranslator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DbModelTrips {
	public static final String TAG = DbModelTrips.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);
	
	private DbModel db;
	
	/**
	 * Null until getTrips first runs, so isTripsValid needs getTrips to have been called first.
	 */
	private ArrayList<TripDbRecord> trips;
	/**
	 * Set true by inserts and updates and never reset in this class.
	 */
	private boolean tripsChanged;
	
	public DbModelTrips(DbModel db) {
		Log.t(TAG, "DbModelTrips()");
		this.db = db;
	}
	
	/**
	 * False once a write has flagged a change or while the cached list is empty.
	 */
	public boolean isTripsValid() {
		Log.d(TAG, "tripsChange=" + tripsChanged + ", size=" + trips.size());
		if ((tripsChanged == true) || (trips.size() <= 0))
	      return false;
		else
		  return true;
	}
	
	/**
	 * Rows come ordered by name. source is read with plain getString while name and file go
	 * through getRsString. On SQLException the error is reported through DmtController.setError
	 * and whatever rows were read before it are returned.
	 */
	public ArrayList<TripDbRecord> getTrips() {
		Log.t(TAG, "getTrips()");
		trips = new ArrayList<TripDbRecord>();
		Statement st = null;
		ResultSet rs = null;
		
		try {
	      Connection conn = db.getDbConnection();
	      

	      if (isTripsValid()) {
			  return trips;
		  }
	      
	      st = conn.createStatement();	      

	      // Next, execute a query. This will return the data we  
	      // asked for. 
	      rs = st.executeQuery( "SELECT trip_id, name, source, file FROM trips order by name");
		  
		  while(rs.next() ) { 
		    TripDbRecord trip = new TripDbRecord(rs.getInt(1), db.getRsString(rs, 2));
		    trip.setSource( rs.getString(3) );
		    trip.setFileName( db.getRsString(rs, 4));
		    trips.add(trip);
		  }
		   
		  db.closeQuery( rs, st);
		  
		  Log.d(TAG, "Number of Trips = " + trips.size());		  
		}
		catch( SQLException e ) {
			db.closeQuery( rs, st );
			DmtController.setError( TAG, "Failed to get trip list - " + e );
		}
		
		return trips;
 
	}
	
	/**
	 * Refreshes through getTrips and returns the first trip with this id, or TripDbRecord.EMPTY.
	 */
	public TripDbRecord getTripById( int id ) {
		Log.t(TAG, "getTripById( " + id + " )");
		getTrips();
		
		for (TripDbRecord trip : trips) {	
			if (trip.getTripId() == id)
			  return trip;
		}
		
		Log.d(TAG, "Trip " + id + " not found!");
		return TripDbRecord.EMPTY;
	}
	
	/**
	 * Uses case-sensitive equals. Returns the EMPTY constant on no match, which insertTrip tests
	 * by identity.
	 */
	public TripDbRecord getTripByName( final String name ) {
		Log.t(TAG, "getTripByName( " + name + " )");		
		getTrips();
		
		for (TripDbRecord trip : trips) {
			Log.d(TAG, "comparing " + trip.getTripName() + " to " + name);
			if (trip.getTripName().equals(name))
			  return trip;
		}
		
		Log.d(TAG, "Trip " + name + " not found!");
		return TripDbRecord.EMPTY;
	}

	
	public TripDbRecord insertTrip( final String name ) throws SQLException {
		// Copying EMPTY keeps the shared constant unchanged. The name serves as both trip name and
		// file name.
		TripDbRecord tr = TripDbRecord.EMPTY.copy();
		tr.setTripName(name);
		tr.setFileName(name);
		return insertTrip( tr );
	}

	/**
	 * A nonzero id goes to updateTrip, and a name already stored takes over that trip's id and
	 * updates it. Otherwise a row is inserted and its new id is set on tr, which is then returned.
	 */
	private TripDbRecord insertTrip( TripDbRecord tr ) throws SQLException {
		Log.t(TAG, "insertTrip( " + tr + " )");
		String sql;
		
		if (tr.getTripId() != 0) {
			// updateTrip will insert if necessary
			return updateTrip( tr );
		}

		// check to see if the trip exists!
		TripDbRecord dbTrip = getTripByName(tr.getTripName());
		if (dbTrip != TripDbRecord.EMPTY) {
			Log.d(TAG, "matched name '" + dbTrip.getTripName() + "'!");
			tr.setTripId(dbTrip.getTripId());
			return updateTrip(tr);
		}
		
		sql = "insert into trips ( " + getFields() + " ) values( " +
		         getInsertText(tr) + " )";
		
		// do the insert
		Statement stmt = db.executeStatement( sql );
		
		stmt.close();
		tripsChanged = true;
		
		// the new trip keeps its events and takes its id
		tr.setTripId( db.getLastRecordId("trips", "trip_id") );
		return tr;
	}
	
	/**
	 * The order must match the values built by getInsertText.
	 */
	public String getFields() {
		return "name, source, file";
	}

	public String getInsertText(TripDbRecord tr) {
		StringBuffer sb = new StringBuffer();
		
		sb.append( db.toSqlString( tr.getTripName() ) + ", " );
		sb.append( db.toSqlString( tr.getSource()) + ", ");
		sb.append( db.toSqlString( tr.getFileName()) );
		
		return sb.toString();
	}
	
	public TripDbRecord updateTrip( TripDbRecord tr ) throws SQLException {
		Log.t(TAG, "updateTrip( " + tr + " )");
		
		if (tr.getTripId() == 0) {
			// insert the record
			return insertTrip(tr);
		}
		
		String sql = "update trips set " + 
		  getUpdateText( tr ) + " where trip_id = " + tr.getTripId();
		
		Statement stmt = db.executeStatement( sql );
		stmt.close();
		tripsChanged = true;
		
		return tr;
	}

	/**
	 * Overwrites all three columns, including with whatever toSqlString makes of null fields.
	 */
	public String getUpdateText(TripDbRecord tr) {
		StringBuffer sb = new StringBuffer();
		
		sb.append( "name=" + db.toSqlString( tr.getTripName() ) + ", " );
		sb.append( "source=" + db.toSqlString( tr.getSource()) + ", ");
		sb.append( "file=" + db.toSqlString( tr.getFileName()) );
		
		return sb.toString();

	}
	
	
}
