/*
 * Caches the event types and subtypes read from the event_types and event_subtypes tables, and
 * adds rows to those tables. A cached list is reused until an insert marks it stale or until it
 * has never been loaded; it is then rebuilt with a single query. Rebuilding subtypes first
 * refreshes the type cache, because each subtype row's type name is resolved through getEventType.
 * When a query fails, the error goes to DmtController.setError and a shared empty list is
 * returned; the stale flag stays set, so the next call retries.
 */
package com.cymeno.dmt.db;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.types.EventSubType;
import com.cymeno.dmt.types.EventType;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LogTranslator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/***************************************************************************\
**** DMT database event and event sub-type access routines
\***************************************************************************/
public class DbModelTypes {
	public static final String TAG = DbModelTypes.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);
	
	private DbModel db;
	/**
	 * Starts true so that the first getEventTypes call queries the database. Only a complete load
	 * sets it false, and insertEventType sets it true again.
	 */
	private boolean eventTypesChanged = true;
	/**
	 * Same rule as eventTypesChanged, but for the subtype cache, set by getEventSubTypes and
	 * insertEventSubType.
	 */
	private boolean eventSubtypesChanged = true;
	/**
	 * Holds the types in name order. Callers get this cached instance itself, not a copy.
	 */
	private ArrayList<EventType> eventTypes;
	private ArrayList<EventSubType> eventSubTypes;
	
	//*=========================================================================================
	// Constructors
	//*=========================================================================================	
	public DbModelTypes(DbModel db) {
		Log.t(TAG,"DbModelTypes()");
		this.db = db;
	}
	
	//*=========================================================================================
	// Methods
	//*=========================================================================================	
	public ArrayList<EventType> getEventTypes() {
		Log.t(TAG,"getEventTypes()");
		Statement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = db.getDbConnection();
			
			if (isEventTypesValid()) {
				return eventTypes;
			}
			
			Log.d(TAG,"Rebuilding Event Types...");
			stmt = con.createStatement(); 
			rs = stmt.executeQuery("SELECT name FROM event_types order by name");
			// The cache is replaced before any rows are read. If reading fails partway,
			// eventTypesChanged is still true, so the partial list is never treated as valid.
			eventTypes = new ArrayList<EventType>();
			while(rs.next())
			{
				eventTypes.add(new EventType(DmtUtils.getString(rs.getString(1))));
			}
			rs.close();
			stmt.close();
			Log.d(TAG,"Total Number of Types = "+eventTypes.size());
			eventTypesChanged = false;
			return eventTypes;
		} catch (SQLException se) {
			// The success path closes the result set and statement only after reading every row,
			// so this path has to close them itself.
			db.closeQuery(rs, stmt);
			DmtController.setError(TAG,"Failed to get event types - "+se);
			// Returns a shared empty list rather than null, so callers can iterate over the result
			// without checking it.
			return EventType.EMPTY_LIST;
		}

	}
	public EventType getEventType(String name) {
		Log.t(TAG,"getEventType( "+name+" )");
		// An empty name returns EMPTY without loading anything. A null name throws
		// NullPointerException at isEmpty.
		if (name.isEmpty()) return EventType.EMPTY;
		
		// Called for its side effect of filling the eventTypes field when the cache is stale. The
		// loop below reads that field, not the returned value.
		getEventTypes();
		
		// Linear scan with an exact, case-sensitive name comparison; the first match wins.
		for (EventType t: eventTypes) {
			if (t.getName().equals(name)) {
				return t;
			}
		}
		return EventType.EMPTY;
	}

	public boolean isEventTypesValid() {
		if (eventTypesChanged) {
			return false;
		}
		if (eventTypes == null) {
			return false;
		}
		return true;
	}
	
	public boolean isEventSubTypesValid() {
		if (eventSubtypesChanged) {
			return false;
		}
		if (eventSubTypes == null) {
			return false;
		}
		return true;
	}

	public ArrayList<EventSubType> getEventSubTypesByType(EventType type) { 
		Log.t(TAG,"getEventSubTypeByType( "+type.getName()+" )");
		// Identity comparison with the sentinel. An unknown name resolved by getEventType comes
		// back as EMPTY, so it yields an empty list here.
		if (type == EventType.EMPTY) return EventSubType.EMPTY_LIST;
		
		ArrayList<EventSubType> subTypes = getEventSubTypes();
		
		// A new list is built on every call, so callers can change it without touching the subtype
		// cache.
		ArrayList<EventSubType> list = new ArrayList<EventSubType>();
		for (EventSubType s: subTypes) {
			// Compared by name, so a type from a file or from a rebuilt type list still matches
			if (s.getType().matches(type)) {
				list.add(s);
			}
		}
		Log.d(TAG,"Type: "+type+", Number of Subtypes: "+list.size());
		return list;
	}

	public ArrayList<EventSubType> getEventSubTypes(String name) {
		return getEventSubTypesByType(getEventType(name));
	}
	public EventSubType getEventSubType(String typeName, String subtypeName) throws SQLException {
		Log.t(TAG,"getEventSubType( "+typeName+", "+subtypeName+" )");
		// Returns EMPTY without a lookup only when both names are empty. For example, ("Weather",
		// "") still searches Weather's subtypes for one named "".
		if (typeName.isEmpty() && subtypeName.isEmpty()) return EventSubType.EMPTY;
		ArrayList<EventSubType> subList = getEventSubTypes(typeName);
		for (EventSubType st: subList) {
			if (st.getName().equals(subtypeName)) {
				return st;
			}
		}
		return EventSubType.EMPTY;		
	}
	public ArrayList<EventSubType> getEventSubTypes() {
		Log.t(TAG,"getEventSubTypes()");
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (isEventSubTypesValid()) {
				return eventSubTypes;
			}
 
			Log.d(TAG,"Rebuilding Event Subtypes...");
			
			// Types are refreshed first so that each row's type name resolves against the current
			// type list.
			getEventTypes();
			
			Connection con = db.getDbConnection();
			stmt = con.createStatement(); 
			rs = stmt.executeQuery("SELECT event_type, name FROM event_subtypes order by event_type, name");

			//Get all subtypes in one query, parse them ourselves
			eventSubTypes = new ArrayList<EventSubType>();
			while(rs.next())
			{
				// A row whose event_type has no match in event_types gets EventType.EMPTY as its
				// type. getEventSubTypesByType can never return such a row, because EMPTY input
				// returns early; it still appears in this full list.
				EventType type = getEventType(DmtUtils.getString(rs.getString(1)));
				eventSubTypes.add(new EventSubType(type, DmtUtils.getString(rs.getString(2))));
			}
			rs.close();
			stmt.close();
			
			Log.d(TAG,"Total Number of Subtypes: "+eventSubTypes.size());
			eventSubtypesChanged = false;
			return eventSubTypes;
		} catch (SQLException se) {
			db.closeQuery(rs, stmt);
			DmtController.setError(TAG,"Failed to get event subtype list - "+se);
			return EventSubType.EMPTY_LIST;
		}
	}

	public EventType insertEventType(String name) throws SQLException {
		return insertEventType(new EventType(name));
	}
	public EventType insertEventType(EventType e) throws SQLException {
		Log.t(TAG,"insertEventType( "+e+" )");
		Connection con = db.getDbConnection();
		// The name is bound as a parameter. The statement is closed in finally even when the
		// update throws; the exception then propagates and the cache flag is left unchanged.
		PreparedStatement s = con.prepareStatement("insert into event_types values( ? )");
		s.setString(1, e.getName());
		try {
			s.executeUpdate();
		} finally {
			s.close();
		}
		// Set only after a successful insert. The object passed in is returned as is, not reloaded
		// from the table.
		eventTypesChanged = true;
		return e;
	}
	public EventSubType insertEventSubType(EventType type, String name) throws SQLException {
		return insertEventSubType(new EventSubType(type,name));
	}
	public EventSubType insertEventSubType(EventSubType e) throws SQLException {
		Log.t(TAG,"insertEventSubType( "+e+" )");
		Connection con = db.getDbConnection();
		// The columns are listed as name, then event_type, which matches parameter indices 1 and 2
		// below.
		PreparedStatement s = con.prepareStatement("insert into event_subtypes ( name, event_type ) values ( ?, ? )");
		s.setString(1, e.getName());
		// The type is stored as String.valueOf of the type object, that is, its toString result,
		// or "null" when the type is null.
		s.setString(2, String.valueOf(e.getType()));
		try {
			s.executeUpdate();
		} finally {
			s.close();
		}
		eventSubtypesChanged = true;
		return e;
	}
	
}
