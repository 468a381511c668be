package com.cymeno.dmt;

import com.cymeno.dmt.db.DbModel;
import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.geocode.Geocoder;
import com.cymeno.dmt.geocode.TripStatistics;
import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.EventSubType;
import com.cymeno.dmt.types.EventType;
import com.cymeno.dmt.types.GeocodeRecord;
import com.cymeno.dmt.types.MatchRecord;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.ui.AnalysisForm;
import com.cymeno.dmt.ui.EventForm;
import com.cymeno.dmt.ui.SecurePanel;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LatLng;
import com.cymeno.dmt.util.LogTranslator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * Controller Class for the Data Management Tool. This is a singleton class that
 * controls all interaction between the GUI classes, DirtFarmer and Geocoder methods.
 * This class is invoked from main() which initializes the class, db file and UI
 */
public class DmtController {
	//Class Declarations
	private static DmtController instance = null;	//The current instance of this object
	private EventForm gui;						//The main GUI window
	private DbModel db;							//Database model
	private Geocoder geocoder;					//Geocoder
	private DirtFarmer dfm;						//Current selected file
	
	//Logging Declarations
	public static final String TAG = DmtController.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);
	
    /**
     * Singleton implementation. Only create Controller once.
     * 
     * @return the instance of this object
     */
	public static DmtController getInstance() {
        // Lazy creation with no locking, so this relies on every caller running on the Swing event
        // thread, as main() arranges.
        if (instance == null) {
            Log.d(TAG, "Creating " + TAG + " object");
            // The constructor sets instance itself, so a setError it calls finds this controller.
            new DmtController();
        }
        
        return instance;
    }

	//Main Constructor
	private DmtController() {
		Log.t(TAG, "DmtController()");
		instance = this;
		gui = new EventForm();
		
		//Establish connection to the database
		try {
			// If getInstance() fails to connect, db keeps the disconnected model for a later connect.
			geocoder = Geocoder.getInstance();
			db = DbModel.getInstance();
		} catch (SQLException e) {
			db = DbModel.singleton;
			setError(TAG, "Failed to connect to db - " + e);
		}
	}
	
	/**
	 * Initializes the UI and populates all JComboBoxes
	 */
	public void initialize() {
		Log.t(TAG, "initialize()");
		
		//Initialize UI
		gui.initialize();
		
		// Lists are only filled while connected, so a disconnected start shows empty combo boxes
		// until a later connect.
		if(db.isConnected()) {
			//Populate UI
			gui.setMessage(TAG, "DB Connected - Populating GUI");
			updateEventTypeList();
			// EventType.EMPTY loads the sub-type list for no selected type, so the sub-type box is
			// never left holding stale entries.
			updateEventSubTypeList(EventType.EMPTY);
			updateTripList();
		}
		
		// Checked a second time because gui.enableOnDbConnect() must run whether or not the lists
		// were populated above.
		if(db.isConnected()) {
			gui.enableOnDbConnect();
		} else {
			gui.enableOnDbDisconnect();
		}
		
		gui.setMessage(TAG, "GUI Initialized");
	}
	
	/**
	 * Updates the TripList box on the UI with list of all trips in the database
	 */
	public void updateTripList() {
		Log.t(TAG, "updateEventTypeList()");
		gui.setTripList(db.getTripList());
	}
	
	/**
	 * Updates the EventList box on the UI with the events of the given trip in the database
	 */
	public void updateEventList(int tripId) {
		Log.t(TAG, "updateEventTypeList( " + tripId + " )");
		gui.setEventList(db.getEventsByTripId(tripId));
	}
	
	/**
	 * Updates the UI with the current list of all EventTypes in the database
	 */
	public void updateEventTypeList() {
		Log.t(TAG, "updateEventTypeList()");
		gui.setEventTypeList(db.getEventTypes());
	}
	
	/**
	 * Updates the UI with the current list of all EventSubTypes for the given type
	 * from in the database
	 * 
	 * @param type the event type to filter by
	 */
	public void updateEventSubTypeList(EventType type) {
		Log.t(TAG, "updateEventSubTypeList( " + type + " )");
		gui.setEventSubTypeList(db.getEventSubTypesByType(type));
	}
	
	/**
	 * Opens the selected trip to prepare DirtFarmer for modifications
	 * 
	 * @param tdr the TripTbl that has been selected in the UI
	 * @return true if successful, false otherwise
	 */
	public boolean openTrip(TripDbRecord tdr) {
		Log.t(TAG, "openTrip( " + tdr + " )");
		
		try {
			//Query for the EventRecords if not already set
			int tripId = tdr.getTripId();
			// A tripId of 0 marks a trip that is not yet in the database (openFile creates such
			// records), so there are no stored events to query and the list set earlier is kept.
			if(tripId != 0) {
				tdr.setList(db.getEventsByTripId(tripId));
			}
			
			//Initialize the DirtFarmer with the current list
			dfm = new DirtFarmer(tdr);
			
			//Make sure that DirtFarmer's list was populated, else error
			if(dfm.getList() == null) {
				setError(TAG, dfm.getFileManager().getLastError());
				return false;
			}
			
			//Print FileManager Info
			Log.d(TAG, "DIRTY: " + dfm); 
			Log.d(TAG, "Original: " + dfm.getFileManager().getOriginalFile());
			Log.d(TAG, "Working: " + dfm.getFileManager().getWorkingFile());
			
			//Return Success
			if(tdr.getItemCount() > 0) {
				return true; //EventList is already set
			} else {
				return false; //EventList was empty
			}
		} catch (IOException e) {
			setError(TAG, "Failed to open file - " + e);
			return false;
		}
	}
	
	/**
	 * Displays the frame
	 */
	public void display() {
		gui.enableListeners(true);
		gui.display();
	}
	
	/**
	 * Closes all processes and exits the program
	 */
	public void exitProgram() {
		Log.t(TAG, "exitProgram()");
		if(gui.exitApplication()) {
			try {
				db.disconnect();
			} catch (SQLException e) {
				setError(TAG, "Failed to disconnect from db - " + e);
			}
			System.exit(0);
		}
	}
	
	/**
	 * Opens the given file and creates a FileManager for this session.
	 * 
	 * @param file Mobile SD Trip file
	 * @return the TripTbl Object the file represents
	 */
	public TripDbRecord openFile(File file) {
		Log.t(TAG, "openFile( " + file + " )");
		
		try {
			//Initialize the DirtFarmer
			dfm = new DirtFarmer(file);
			
			//Print FileManager Info
			Log.d(TAG, "DIRTY: " + dfm); 
			Log.d(TAG, "Original: " + dfm.getFileManager().getOriginalFile());
			Log.d(TAG, "Working: " + dfm.getFileManager().getWorkingFile());
			
			//Check db for the current tripName
			String name = dfm.getTripName();
			Log.d(TAG, "Opened file for trip '" + name + "' Locations: " + dfm.getList().size());
			TripDbRecord trip = db.getTripByName(name);
			ArrayList<EventRecord> events = new ArrayList<EventRecord>();
			
			// Compared by reference, so getTripByName must return the shared EMPTY instance when
			// nothing matches.
			if(trip != TripDbRecord.EMPTY) {
				//Trip was found
				Log.d(TAG, "Found trip '" + trip.getTripName() + "' in db, id: " + trip.getTripId());
				events = db.getEventsByTripId(trip.getTripId());
				// The trip name gets the updated prefix only when merging added events to the
				// stored list, and the list is changed in place.
				if(mergeFileAndDbLists(events, dfm.getList())) {
					trip.setTripName( DmtUtils.setUpdPrefix(trip.getTripName()) );
				}
			} else {
				//No trips by that name were found
				Log.d(TAG, "Trip '" + name + "' is new!");
				// Id 0 is how the rest of the controller recognises a trip that still has to be
				// inserted; see saveEvent and openTrip.
				trip = new TripDbRecord(0, DmtUtils.setNewPrefix(name));
				trip.setSource(dfm.getSource());
				trip.setFileName(dfm.getFileName());
				events = dfm.getList();
			}
			Log.d(TAG, "Total Events: " + events.size());
			trip.setList(events);
			
			ArrayList<TripDbRecord> trips = db.getTripList();
			// The new or merged record is appended to a freshly fetched list, so a trip already in
			// the database shows up twice in the UI: once as stored and once as opened.
			trips.add(trip);
			gui.setTripList(trips);
			
			return trip;
		} catch (IOException e) {
			setError(TAG, "Failed to open file - " + e);
			return null;
		}
	}
	
	/**
	 * Merges the file list into the db list. The names of the file events get the
	 * updated prefix and the db list is modified in place.
	 * 
	 * @param db List of the EventRecords stored in the database
	 * @param file List of the EventRecords parsed from the file
	 * @return true if the size of the db list changed, false otherwise
	 */
	private boolean mergeFileAndDbLists(ArrayList<EventRecord> db, ArrayList<EventRecord> file) {
		Log.t(TAG, "mergeFileAndDbLists( " + db.size() + ", " + file.size() + " )");
	
		//Set Updated Prefixes
		for(EventRecord er : file) {
			// Every file event is renamed before the merge, including events that the merge may
			// later treat as duplicates.
			er.getMobileData().setName( DmtUtils.setUpdPrefix(er.getMobileData().getName()) );
		}

		//Merge the two lists
		int size = db.size();
		TripStatistics.mergeLists(db, file);
		Log.d(TAG, "Original Size: " + size + ", New: " + db.size());
		
		// Only a change in list size counts, so a merge that edits existing records but adds none
		// returns false.
		if(size != db.size()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Closes the currently selected file and returns the updated trip list
	 * 
	 * @return a list of the current trips stored in the database
	 */
	public ArrayList<TripDbRecord> closeFile() {
		Log.t(TAG, "closeFile()");
		
		//There are no modified files, just delete the working file
		if(dfm != null) {
			// Deletes the working file and its timestamped copies (flag true); dfm is not reset, so
			// later saves still act on this DirtFarmer.
			dfm.getFileManager().deleteFile(true);
		}
		
		//Return Success
		return db.getTripList();
	}
	
	/**
	 * Saves the file. If bookmark is set, the current file is saved, otherwise the
	 * working file is updated as well
	 * 
	 * @param bookmark the flag to determine if this save is a bookmark or Ctrl+S
	 * @return true if successful, false otherwise
	 */
	public boolean saveFile(boolean bookmark) {
		Log.t(TAG, "saveFile( " + bookmark + " )");
		
		try {
			// Both the selected trip and the form record are read before branching, so a bookmark
			// save still needs a trip to be selected.
			TripDbRecord tdr = gui.getSelectedTrip();
			
			//Get the current Event Record from the UI
			EventRecord er = gui.getEventDataFromForm();
			Log.d(TAG, "Form Event Record: " + er);
			
			if(bookmark) {
				Log.d(TAG, "Creating new bookmark...");
				// A bookmark writes the current state and leaves the form's record out of the
				// list.
				if(!dfm.createBookmark()) {
					setError(TAG, "Failed to save bookmark: " + dfm.getLastError());
					return false;
				}
				gui.setMessage(TAG, "Trip [" + tdr.getTripId() + 
						"] Saved to " + dfm.getWorkingFile());
			} else {
				//Update the newEventList with the modified EventRecord
				if(dfm.updateList(er)) {
					gui.setMessage(TAG, "Trip [" + tdr.getTripId() + "] " + 
							tdr.getTripName() + " saved");
				} else {
					setError(TAG, "Failed to update file: " + dfm.getLastError());
					return false;
				}
			}
			
			//Return Success
			gui.setChanged(false);
			return true;
		} catch (IOException e) {
			setError(TAG, "Failed to save data - " + e);
			return false;
		}
	}
	
	/**
	 * Saves the working file to the given location. If a file exists with the given
	 * name, user is prompted to overwrite, otherwise the file is just saved.
	 * 
	 * @param file the new file location
	 * @return true if successful, false otherwise
	 */
	public boolean saveAsFile(File file) {
		Log.t(TAG, "saveAsFile( " + file + " )");
		
		try {
			//Check if saving file over another
			if(FileManager.isFileCreated(file.getName())) {
				if(!yesNoDialog("File exists. Overwrite?", "File Exists!")) {
					gui.setMessage(TAG, "Operation cancelled");
					return false;
				}
			}
			
			//This is the Save As command!
			if(!dfm.saveAs(file, true)) {
				setError(TAG, "Failed to save as " + file + ": " + dfm.getLastError());
				return false;
			}
			
			//Update the newEventList with the modified EventRecord
			EventRecord er = gui.getEventDataFromForm();
			if(!dfm.updateList(er)) {
				setError(TAG, "Failed to save as " + file + ": " + dfm.getLastError());
				return false;
			}
			
			//Return Success
			gui.setMessage(TAG, "Trip Saved as " + dfm.getWorkingFile());
			gui.setChanged(false);
			return true;
		} catch (IOException e) {
			setError(TAG, "Failed to save as " + file + ": " + e);
			return false;
		}
	}
	
	/**
	 * Removes the given event from the database.
	 * 
	 * @param er the EventRecord to remove
	 * @return a boolean indicating success
	 */
	public boolean removeEvent(EventRecord er) {
		Log.t(TAG, "removeEvent( " + er + " )");
		
		try {
			//Remove the event from tblEvent
			return db.getEvents().removeEvent(er.getEventId());
		} catch (SQLException e) {
			setError(TAG, "SQL: Failed to remove event '" + 
					er.getMobileData().getName() + "' - " + e);
		}
		
		return false;
	}
	
	/**
	 * Inserts a new trip into the database with the given name
	 * 
	 * @param name the tripName to insert
	 * @return the newly created trip
	 */
	public TripDbRecord createTrip(String name) {
		Log.t(TAG, "createTrip( " + name + " )");
		
		try {
			//Add the trip to db, and its event file (header only) that openTrip reads
			TripDbRecord tdr = db.getTrips().insertTrip(name);
			Files.write(new File(FileManager.getAlbumStorageDir(), tdr.getFileName() + ".bmk").toPath(),
					(tdr.generateCsvString() + "\n").getBytes());
			return tdr;
		} catch (SQLException | IOException e) {
			setError(TAG, "Failed to create trip '" + name + "' - " + e);
			return TripDbRecord.EMPTY;
		} 
		
	}
	
	/**
	 * Creates a new event in the file with the given name
	 * 
	 * @param name the name of new event
	 * @return the newly created event
	 */
	public EventRecord createEvent(String name) {
		Log.t(TAG, "createEvent( " + name + " )");
		
		try {
			//Add the event to db
			EventRecord er = db.getEvents().insertEvent(gui.getSelectedTrip().getTripId(), name);
			
			//Add the event to file, if a trip file is open
			if(dfm == null || dfm.updateList(er)) {
				setMessage(TAG, "Event " + er.getDescription() + " created!");
				return er;
			} else {
				setError(TAG, "Failed to create event '" + name + "' - " + dfm.getLastError());
			}
		} catch (IOException e) {
			setError(TAG, "Failed to create event '" + name + "' - " + e);
		} catch (SQLException e) {
			setError(TAG, "SQL: Failed to create event '" + name + "' - " + e);
		} 
		
		//Unsucessful at adding event, return empty object
		return EventRecord.EMPTY;
	}
	
	/**
	 * Inserts a new EventType into the database
	 * 
	 * @param name the eventType to insert
	 * @return the newly inserted EventType
	 */
	public EventType createEventType(String name) {
		Log.t(TAG, "createEventType( " + name + " )");
		
		try {
			//Add the eventType to db
			return db.getTypes().insertEventType(name);
		} catch (SQLException e) {
			setError(TAG, "Failed to create EventType '" + name + "' - " + e);
			return EventType.EMPTY;
		} 
		
	}
	
	/**
	 * Inserts a new EventSubType for the given EventType into the database
	 * 
	 * @param type the parent EventType
	 * @param name the eventSubType to insert
	 * @return the newly inserted EventSubType
	 */
	public EventSubType createEventSubType(EventType type, String name) {
		Log.t(TAG, "createEventSubType( " + name + " )");
		
		try {
			//Add the eventSubType to db
			return db.getTypes().insertEventSubType(type, name);
		} catch (SQLException e) {
			setError(TAG, "Failed to create EventSubType '" + name + "' (" + type + ") - " + e);
			return EventSubType.EMPTY;
		} 
		
	}
	
	/**
	 * Connects to the database using connect() or disconnect().
	 * 
	 * @param connect whether to connect or disconnect
	 * @return success truth of request
	 */
	public boolean connectToDb(boolean connect) {
		Log.t(TAG, "connectToDb()");
		
		// Also used in error text, giving messages such as "Failed to Connect to the database".
		String action = (connect) ? "Connect to" : "Disconnect from";
		
		try {
			if(connect) {
				db.connect();
			} else {
				db.disconnect();
			}
			gui.setMessage(TAG, action + " the database");
			return true;
		} catch (SQLException e) {
			setError(TAG, "Failed to " + action + " the database - " + e);
			return false;
		}
	}
	
	/**
	 * Saves the given event to the database
	 * 
	 * @param event the event to save to tblEvent
	 * @return the refreshed list of events for the trip, or null if failed
	 */
	public ArrayList<EventRecord> saveEvent(EventRecord event) {
		Log.t(TAG, "saveEvent( " + event + " )");
		
		try {
			//Check if TripTbl is in DB yet
			if(dfm.getTripId() == 0) {
				Log.d(TAG, "Trip " + dfm.getTripName() + " not in DB, adding...");
				
				//Add the entire list to the database
				if(commitChanges() == TripDbRecord.EMPTY) {
					return null;
				}
			} else {
				//Commit the event changes for DB
				db.getEvents().updateEvent(event);
			}
			
			//Return the refreshed list
			return db.getEvents().getEventsByTripId(dfm.getTripId());
		} catch (SQLException e) {
			setError(TAG, "SQL: Failed to commit changes - " + e);
		}
		
		return null;
	}
	
	/**
	 * Updates the database with the changes made to the file. If the file does not 
	 * yet exist in the database, add the file contents to the database.
	 * 
	 * @return TripTbl of events that were modified and committed
	 */
	public TripDbRecord commitChanges() {
		Log.t(TAG, "commitChanges()");
		
		try {
			//Update the newEventList with the modified EventRecord
			EventRecord er = gui.getEventDataFromForm();
			TripDbRecord tdr = gui.getSelectedTrip();
			// The form record must merge into the file list before the trip row is updated; on
			// failure EMPTY is returned.
			if(dfm.updateList(er)) {
				//Update the DirtFarmer and DB TripTbl tables, storing the plain trip name
				tdr.setTripName(tdr.getTripName().replaceFirst("^(NEW: |UPD: )", ""));
				tdr = db.getTrips().updateTrip(tdr);
			} else {
				setError(TAG, "Failed to update event - " + dfm.getLastError());
				return TripDbRecord.EMPTY;
			}
			
			// Reference check against the shared EMPTY instance that updateTrip returns when the
			// trip is missing.
			if(tdr == TripDbRecord.EMPTY) {
				throw new SQLException("Could not find '" + dfm.getTripName());
			}
			Log.d(TAG, "Committing changes for " + tdr.getList().size() + 
					" events (TripId: " + tdr.getTripId() + ")");
			
			//Commit the list the form shows: the file's, merged into the stored one when reopened
			for(EventRecord event : tdr.getList()) {
				event.setTripId(tdr.getTripId());
				// Stored names, like files, carry no NEW:/UPD: marker
				event.getMobileData().setName(event.getMobileData().getName().replaceFirst("^(NEW: |UPD: )", ""));
				
				// Blank descriptions fall back to the display string, and blank notes to the
				// mobile name, so no event is stored with these empty.
				if(event.getDescription().isEmpty()) {
					event.setDescription(event.getDisplayString());
				}
				if(event.getNotes().isEmpty()) {
					event.setNotes(event.getMobileData().getName());
				}
				
				db.getEvents().updateEvent(event);
			}
			setMessage(TAG, "Changes committed to DB!");
			
			//Return the newly updated trip
			return tdr;
		} catch (IOException e) {
			setError(TAG, "WRITE: Failed to commit changes - " + e);
		} catch (SQLException e) {
			setError(TAG, "SQL: Failed to commit changes - " + e);
		} 

		return TripDbRecord.EMPTY;
	}
	
	/**
	 * Exports the database to a file.
	 * 
	 * @param file defines the file the create using extension
	 * @return success truth of request
	 */
	public boolean exportDb(File file) {
		Log.t(TAG, "exportDb( " + file + " )");
		
		String result = "Successful";
		
		// Short-circuits: the overwrite prompt appears only when the target already exists.
		if(file.exists() && !yesNoDialog("File " + file.getName() +" exists! Overwrite?", "Overwrite SQL")) {
			result = "Cancelled";
		} else {
			setMessage(TAG, "Exporting Database to " + file.getName() + "...");
			if(!getDb().exportDatabase(file)) {
				result = "Failed";
			}
		}
		
		gui.setMessage(TAG, "Export Database " + result + "!");
		
		// Success is encoded in the result string, so it must match the literal set at the start
		// of the method.
		return result.equals("Successful");
	}
	
	/**
	 * Imports the given file and runs the statements in the file on the database.
	 * 
	 * @param file the file containing statements to perform on the database
	 * @return success truth of request
	 */
	public boolean importDb(File file) {
		Log.t(TAG, "importDb( " + file + " )");
		
		String result = "Successful";
		
		// The user must confirm before any statements run; cancelling reports "Cancelled" and
		// returns false.
		if( yesNoDialog("Do you wish to continue building database from " + file.getName() + "?", 
				"Rebuild Database") ) {
			gui.setMessage(TAG, "Importing Database from " + file.getName() + "...");
			if(!getDb().importDatabase(file)) {
				result = "Failed";
			} else {
				updateTripList();
			}
		} else {
			result = "Cancelled";
		}
		
		gui.setMessage(TAG, "Import Database " + result + "!");
		return result.equals("Successful");
	}
	
	/**
	 * Updates the associated placeId and geoData fields in the event record. 
	 * If a PlaceId is set, its details are used, otherwise the location is
	 * reverse geocoded and a single match is taken.
	 * 
	 * @param er the EventRecord to save
	 * @return the event with the new association or null if failed
	 */
	public EventRecord updateAssociation(EventRecord er) {
		Log.t(TAG, "updateAssociation()");
		
		try {
			//Check if PlaceId is set
			if(!er.getGeoData().getPlaceId().isEmpty()) {
				//Call Place Details with the placeId provided
				er.setGeoData(geocoder.detail( er.getGeoData().getPlaceId() ));
				Log.d(TAG, "Detail matched place id!");
				return er;
			} else {
				//PlaceId is empty, Lat/Lng search
				ArrayList<MatchRecord> list = geocoder.reverseGeocode( er.getMobileData().getLocation() );
				// Zero or several matches both give null, so the caller cannot tell "no place"
				// from "ambiguous" and must offer a choice.
				if(list.size() == 1) {
					//Reverse Geocode with lat/lng given, only take if single
					Log.d(TAG, "Geocode returned 1 result, using it!");
					er.setGeoData(list.get(0).getRecord());
					return er;
				} else {
					//There are two locations or more in the area, prompt for selection
					Log.d(TAG, "PlaceId empty and multiple places match Lat/Lng");
				}
			}
		} catch (IOException e) {
			setError(TAG, "Failed to update association - " + e);
		}
		
		//Return Unsuccessful otherwise
		return null;
	}
	
	/**
	 * Sets the associated placeId from the selected record and returns
	 * this information to the UI.
	 * 
	 * @param mr the selected place to set as association
	 * @return the event with the new association or null if failed
	 */
	public EventRecord setAssociation(MatchRecord mr) {
		Log.t(TAG, "setAssociation( " + mr + " )");
		
		//Check if selected placeId is empty
		if(mr == null || mr.getRecord() == GeocodeRecord.EMPTY) {
			setError(TAG, "No association selected!");
			return null;
		} 
		
		//Update event with the new geocode information
		EventRecord er = gui.getEventDataFromForm();
		er.setGeoData(mr.getRecord());
		return er;
	}
	
	/**
	 * Radius is passed as text, without parsing or range checks; the keyword is encoded through
	 * getParameterString first.
	 */
	public ArrayList<MatchRecord> searchNearby(LatLng location, String radius, 
			String keyword) {
		Log.t(TAG, "searchNearby( " + radius + ", " + keyword + " )");
		
		try { 
			//Build the additional parameters
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("radius", radius);
			params.put("keyword", Geocoder.getParameterString(keyword));
			
			//Find places within given radius and name of event
			return geocoder.nearbySearch(location, params);
		} catch (IOException e) {
			setError(TAG, "Failed to search nearby - " + e);
			return null;
		}
	}

	/**
	 * Provides Geocode information of the given address
	 * 
	 * @param address the address to geocode
	 * @return a list of gecoding information that matches the address
	 */
	public ArrayList<MatchRecord> geocode(String address) {
		Log.t(TAG, "geocode( " + address + " )");
		
		try {
			//Geocode String user entered 
			return geocoder.geocode(address);
		} catch (IOException e) {
			setError(TAG, "Failed to geocode - " + e);
			return null;
		}
	}
	
	/**
	 * Updates the durations for the events in the selected trip
	 */
	public void updateDurations() {
		Log.t(TAG, "updateDurations()");
		
		try { 
			//Update the durations of the selected trip
			int tripId = gui.getSelectedTrip().getTripId();
			int count = db.getEvents().updateDuration(tripId);
			setMessage(TAG, "Updated " + count + " durations!");
		} catch (SQLException e) {
			setError(TAG, e.toString());
		}
	}
	
	/**
	 * Provides statistics about the current trip
	 * 
	 * @return the trip statistics object 
	 * @see calculateGapStats()
	 */
	public TripStatistics generateStatistics() {
		Log.t(TAG, "generateStatistics()");
		
		// Built fresh on every call, so no statistics are cached between calls.
		TripStatistics ts = new TripStatistics(this);
		ts.generate();
		return ts;
	}
	
	/**
	 * Provides statistics about the missing data between the two events
	 * 
	 * @param start the event to start missing data 
	 * @param end the event to end missing data
	 * @return the trip statistics object 
	 * @see calculateGapStats()
	 */
	public TripStatistics generateGapStatistics(EventRecord start, EventRecord end) {
		Log.t(TAG, "generateGapStatistics( " + start.getMobileData().getDate() + 
				", " + end.getMobileData().getDate() + " )");
		
		TripStatistics ts = new TripStatistics(this);
		// A new instance will normally not be generated yet, so this check effectively always runs
		// generate() before the gap calculation.
		if(!ts.isGenerated()) {
			ts.generate();
		}
		ts.calculateGapStats(start, end);
		return ts;
	}
	
	/**
	 * Method for secondary forms to notify Controller they are closing
	 * 
	 * @param form the object that is closing
	 */
	public void closeForm(Object form) {
		Log.t(TAG, "closeForm( " + form + " )");
		
		if(form instanceof AnalysisForm) {
			Log.d(TAG, "Analysis Window Closed");
			gui.enableOnAnalyzeClose();
		}
	}
	
	/**
	 * Returns the GUI Object
	 * 
	 * @return the current instance of the EventForm Object
	 */
	public static EventForm getDisplay() {
		return getInstance().gui;
	}
	
	/**
	 * Returns the DB Object
	 * 
	 * @return the current instance of the DbModel Object
	 */
	public static DbModel getDb() {
		return getInstance().db;
	}
	
	/**
	 * Returns the Geocoder Object
	 * 
	 * @return the current instance of the Geocoder Object
	 */
	public static Geocoder getGeocoder() {
		return getInstance().geocoder;
	}
	
	public boolean notify(String text, String title) {
		return getInstance().gui.getDialogs().notifyDialog(text, title);
	}
	
	public boolean yesNoDialog(String text, String title) {
		return getInstance().gui.getDialogs().yesNoDialog(text, title);
	}
	
	public String promptOkCancel(String text, String title) {
		return getInstance().gui.getDialogs().textDialog(text, title);
	}
	
	public String promptOkCancelSecure(String text, String title) {
		// A new panel is built for each prompt, and no dialog state is reused.
		return (new SecurePanel(text, title)).promptOkCancelSecure();
	}
	
	public static void setMessage(String tag, String message) {
		getInstance().gui.setMessage(tag, message);
	}
	
	/**
	 * Static so that helpers can report errors; it calls getInstance(), which creates the
	 * controller if none exists yet.
	 */
	public static void setError(String tag, String message) {
		Log.e(TAG, message);
		getInstance().notify(message, "ERROR!");
	}
	
	/**
	 * Launches EDT for Swing and returns after initialization has executed
	 * 
	 * @param args: Parameters from main
	 */
	public static void main(String[] args) {
		//Run the application in EDT
        SwingUtilities.invokeLater(new Runnable() {
			// All controller work starts on the event dispatch thread, which the unsynchronized
			// singleton depends on.
			@Override
			public void run() {
				//Create the Controller, initialize, and display the GUI
				DmtController.getInstance().initialize();
				DmtController.getInstance().display();
			}
		});
	}
}
