package com.cymeno.dmt.types;

import com.cymeno.dmt.DmtDataType;
import com.cymeno.dmt.DmtListType;
import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LogTranslator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Contains a record from the Trip table of the trip database: the trip
 * identifier, name, source and file name, along with the list of event
 * records for the trip.
 * <p>
 * Serializable, including its list of event records.</p>
 *
 */
public class TripDbRecord implements Serializable, DmtDataType<TripDbRecord>, DmtListType<EventRecord> {

  private static final long serialVersionUID = 3577342098538860767L;

  // common fields
  public static final String TAG = TripDbRecord.class.getSimpleName();
  public static final LogTranslator Log = new LogTranslator(TAG);
  
  /**
   * The NEW and EMPTY shared records carry trip ID 0, so matches() compares them by name and
   * isDbDataPresent() returns false for them.
   */
  public static final TripDbRecord EMPTY = new TripDbRecord("");
  public static final TripDbRecord NEW = new TripDbRecord("NEW");
  /**
   * Number of CSV fields buildFromCsvArray accepts: ID, name, source and file name. The event list
   * is never written to CSV.
   */
  public static final int REQUIRED_FIELDS = 4;

  public static final String SOURCE_EVENT = "event";
  public static final String SOURCE_MOBILE = "mobile";
  public static final String SOURCE_LEGACY = "legacy";


  // private class fields
  private int tripId;
  private String tripName;
  private String source;
  private String fileName;

  /**
   * Replaced by reference in setList and returned directly by getEventList and getList, so callers
   * share this list rather than a copy.
   */
  private ArrayList<EventRecord> eventList;
  /**
   * Private constructor, used to initialize the EMPTY and NEW place holder
   * records and for copies.
   *
   * @param name trip indicator name
   */
  private TripDbRecord(String name)  {

    Log.t(TAG, "TripDbRecord( " + name + " )");

    tripId = 0;
    tripName = name;
    source = SOURCE_EVENT;
    fileName = name;
    eventList = new ArrayList<EventRecord>();

    return;
  }

  /**
   * Public constructor, used to initialize a new trip record.
   *
   * @param id trip unique identifier
   * @param name trip human identifier
   */
  public TripDbRecord(int id, String name) {

    Log.t(TAG, "TripDbRecord( " + id + ", " + name + " )");

    tripId = id;
    tripName = name;
    source = SOURCE_EVENT;
    fileName = name;

    eventList = new ArrayList<EventRecord>();

    return;
  }

  @Override
  public TripDbRecord copy() {

    Log.t(TAG, "copy()");

    // The private constructor sets the name and file name. Each field is then overwritten so the
    // copy matches this record.
    TripDbRecord tdr = new TripDbRecord(this.tripName);
    tdr.tripId = this.tripId;
    tdr.source = this.source;
    tdr.fileName = this.fileName;
    // A shallow clone: the copy gets its own list, but both lists hold the same EventRecord
    // objects.
    tdr.eventList = (ArrayList<EventRecord>) eventList.clone();

    return tdr;
  }

  /**
   * Set the trip identifier, a unique, integer id.
   *
   * @param id trip identifier
   */
  public void setTripId(int id) {
    this.tripId = id;
    return;
  }

  /**
   * Set the trip name, a short description string.
   *
   * @param name trip identifier
   */
  public void setTripName(String name) {
    this.tripName = name;
    return;
  }
  /**
   * Set the survey method used.
   *
   * @param value the method (event, mobile, legacy)
   */
  public void setSource(String value) {
    source = value;
    return;
  }

  /**
   * Set the file associated with the mobile data.
   *
   * @param value the name of the file
   */
  public void setFileName(String value) {
    this.fileName = value;
    return;
  }

  /**
   * Sets the list of event records, which may be simply the start and end of a
   * trip.
   *
   * @param list array list of event records
   */
  @Override
  public void setList(ArrayList<EventRecord> list) {
    this.eventList = list;
    return;
  }
  /**
   * Returns the identity of the trip.
   *
   * @return trip identifier
   */
  public int getTripId() {
    return tripId;
  }

  /**
   * Returns the name of the trip.
   *
   * @return trip name
   */
  public String getTripName() {
    return tripName;
  }

  /**
   * Returns the source (method) used to collect the trip data (events or
   * mobile).
   *
   * @return trip collection method
   */
  public String getSource() {
    return source;
  }

  /**
   * Returns the file name used to save / retrieve the mobile data collected
   * with this trip record.
   *
   * @return file name
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * Returns the list of event records.
   *
   * @return event record list
   */
  public ArrayList<EventRecord> getEventList() {
    return eventList;
  }

  /**
   * Indicates if this is the database trip.
   * <p>
   * Trips loaded from a trip file or new trips have an ID of zero (0).</p>
   *
   * @return true if the trip ID is nonzero, false otherwise
   */
  public boolean isDbDataPresent() {

    if(tripId != 0)
      return true;
    else
      return false;
  }

  /**
   * Builds the trip data record from a String array read from a comma separated
   * text file.
   * <p>
   * Each field should begin and end with a double quote and each field is separated by a
   * comma (no spaces).  The expected fields include the trip identifier, name,
   * source, and file reference.</p>
   *
   * @param data String array
   * @return trip data object
   * @throws IOException if the data array does not have the expected elements
   */
  public static TripDbRecord buildFromCsvArray(String[] data) throws IOException {

    Log.t(TAG, "buildFromCsvArray( " + data.length + " )");

    // Any count other than four is rejected before fields are read. This includes an empty array
    // and rows with extra fields.
    if(data.length != REQUIRED_FIELDS)
      throw new IOException("Invalid number of parameters (" + data.length +
              " vs. " + REQUIRED_FIELDS + ")");

    Log.d(TAG, "Creating record from '" + data[0] + "', '" +
            data[1] + "'...");
    
    // A non-numeric first field throws NumberFormatException, not the declared IOException.
    TripDbRecord tdr = new TripDbRecord(Integer.parseInt(data[0]), data[1]);
    tdr.setSource(data[2]);
    tdr.setFileName(data[3]);

    return tdr;
  }

  /**
   * Creates a CSV string representing the current trip data.
   * 
   * @return trip data CSV string
   */
  @Override
  public String generateCsvString() {

    Log.t(TAG, "generateCsvString()");

    StringBuffer sb = new StringBuffer();

    // The ID is written as a plain number. Only the three string fields pass through
    // prepareString, so buildFromCsvArray reads them back in the same order.
    sb.append(tripId); sb.append(FileManager.CSV_SEPARATOR);
    sb.append(FileManager.prepareString(tripName));
    sb.append(FileManager.CSV_SEPARATOR);
    sb.append(FileManager.prepareString(source));
    sb.append(FileManager.CSV_SEPARATOR);
    sb.append(FileManager.prepareString(fileName));

    return sb.toString();

  }
  
  /**
   * Compares two trip records using the ID, if present, or the Name, if not.
   *
   * @param t trip record to compare against
   * @return true if a match, false otherwise
   */
  @Override
  public boolean matches(TripDbRecord t) {

    // A nonzero ID on this record decides the match by ID alone, and the name is ignored. With ID
    // 0 the names are compared, and two null names count as a match.
    if(tripId != 0)
      if(t.tripId == tripId)
            return true;
      else
        return false;
    
    else
      if(Objects.equals(t.tripName, this.tripName))
          return true;
      else
        return false;
  }

  /**
   * Indicates if the trip name indicates the trip has been modified or is new.
   * 
   * @return true if new or updated, false otherwise (not from a file)
   */
  public boolean isChanged() {

    if(!isNew() && !isUpdated())
      return false;
    else
      return true;
  }

  /**
   * Indicates if the trip name indicates the trip is new (not in database).
   *
   * @return true if new, false otherwise (not a new trip from the file)
   */
  public boolean isNew() {

    return tripName.startsWith(DmtUtils.NEW_PREFIX);
  }

  /**
   * Indicates if the trip name indicates the trip has been updated (different).
   *
   * @return true if updated, false otherwise (not updated)
   */
  public boolean isUpdated() {

    return tripName.startsWith(DmtUtils.UPDATE_PREFIX);
  }

  /**
   * Returns a display string representing the trip in a combo.
   *
   * @return trip display string
   */
  public String getDisplayString() {
    return tripName;
  }

  /**
   * Returns a descriptive string including all the trip collected data.
   *
   * @return descriptive string for display or error messages
   */
  @Override
  public String toString() {

    StringBuffer sb = new StringBuffer();

    sb.append("Id=" + tripId + ",");
    sb.append("Name=" + tripName + ",");
    sb.append("Source=" + source + ",");
    sb.append("FileName=" + fileName + ",");
    sb.append("NumEvents=" + eventList.size());

    return sb.toString();
  }

  /* ***************************************************************************
   * DmtListType Methods
   * **************************************************************************/

  @Override
  public ArrayList<EventRecord> getList() {
    return this.eventList;
  }

  @Override
  public int getItemCount() {
    return this.eventList.size();
  }

  @Override
  public EventRecord getFirstRecord() {
    // Throws IndexOutOfBoundsException when the event list is empty.
    return eventList.get(0);
  }

  @Override
  public EventRecord getLastRecord() {
    // With an empty list the index is -1, so this throws IndexOutOfBoundsException.
    return eventList.get(eventList.size() - 1);
  }

}
