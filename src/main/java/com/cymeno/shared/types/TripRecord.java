package com.cymeno.shared.types;

import com.cymeno.dmt.DmtDataType;
import com.cymeno.dmt.DmtListType;
import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.util.LogTranslator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A shared data object that contains a list of recorded locations within a single trip.
 * 
 * @see LocationRecord
 */
public class TripRecord implements Serializable, 
		DmtDataType<TripRecord>, DmtListType<LocationRecord>
{
	private static final long serialVersionUID = 569376206613300388L;

	public static final String TAG = TripRecord.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);

	public static final TripRecord EMPTY = new TripRecord("");

	private String tripName;
	private String fileName;
	private ArrayList<LocationRecord> savedLocations;

	/**
	 * Creates a new TripRecord whose trip name and file name are both the given name.
	 * 
	 * @param tripName the human provided name of the trip.
	 */
	public TripRecord(String tripName)
	{
		Log.d(TAG, "TripRecord( " +tripName+" )");
		this.tripName = tripName;
		fileName = tripName;
		savedLocations = new ArrayList<LocationRecord>();
	}

	@Override
	public TripRecord copy()
	{
		Log.t(TAG, "copy() = " + this);
		TripRecord tr = new TripRecord(tripName);
		tr.fileName = fileName;
		// Shallow clone: the copy gets its own list, but the LocationRecord objects in it are
		// shared with the original.
		tr.savedLocations = (ArrayList<LocationRecord>) savedLocations.clone();
		return tr;
	}

	public String getStartTime()
	{
		LocationRecord lr = getFirstRecord();
		if(lr != null)
		{
			return LocationRecord.getDateString(lr.getDate());
		}
		else
		{
			return "";
		}
	}

	public String getEndTime()
	{
		LocationRecord lr = getLastRecord();
		if(lr != null)
		{
			// getDateString returns "" for a null end time, so a last record without one falls
			// back to its start date.
			String time = LocationRecord.getDateString(lr.getEndTime());
			if(time.equals(""))
			{
				return LocationRecord.getDateString(lr.getDate());
			}
			return time;
		}
		return "";
	}

	public void setTripName(String n)
	{
		tripName = n;
	}

	public void setFileName(String n)
	{
		fileName = n;
	}

	public String getTripName()
	{
		return tripName;
	}

	public String getFileName()
	{
		return fileName;
	}

	@Override
	public LocationRecord getFirstRecord()
	{
		if(savedLocations.isEmpty())
		{
			return null;
		}
		return savedLocations.get(0);
	}

	@Override
	public LocationRecord getLastRecord()
	{
		if(savedLocations.isEmpty())
		{
			return null;
		}
		return savedLocations.get(savedLocations.size()-1);
	}

	@Override
	public int getItemCount()
	{
		return savedLocations.size();
	}

	public static TripRecord buildFromCsvArray(String[] split) throws IOException
	{
		Log.t(TAG, "buildFromCsvArray( "+split.length+" )");
		if(split.length != REQUIRED_FIELDS)
		{
			// Rows must have exactly REQUIRED_FIELDS part; only the trip name is read, so both
			// names come from it and the location list starts empty.
			throw new IOException("Invalid number of parameters (" + split.length + " vs. " + REQUIRED_FIELDS + ")");
		}
		TripRecord record;
		Log.d(TAG, "Creating record from '"+ split[0] + "'...");
		record = new TripRecord(split[0]);
		return record;
	}

	/**
	 * Constructs a list of the data in a CSV file sep via {@link FileManager#CSV_SEPARATOR}.
	 * 
	 * @return a list of data in order and in the format:
	 * <pre>
	 * Trip Name
	 * </pre>
	 * 
	 * @see FileManager#CSV_SEPARATOR
	 */
	@Override
	public String generateCsvString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getTripName());
		return sb.toString();
	}

	@Override
	public boolean matches(TripRecord t)
	{
		// Matches on tripName only; a null tripName on the argument throws.
		return t.tripName.equals(tripName);
	}

	/**
	 * Creates a string with the trip's names and the number of locations recorded.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("TripName=" + tripName + ",");
		sb.append("FileName=" + fileName + ",");
		sb.append("NumLocations=" + savedLocations.size());
		return sb.toString();
	}

	/**
	 * Number of CSV fields a record requires.
	 */
	public static final int REQUIRED_FIELDS = 1;
	/**
	 * Total number of CSV fields a record has.
	 */
	public static final int TOTAL_NUM_FIELDS = REQUIRED_FIELDS;

	@Override
	public void setList(ArrayList<LocationRecord> newList)
	{
		// Keeps the caller's list itself, not a copy, so later changes to it show in this record;
		// a null list throws in the log call below.
		savedLocations = newList;
		Log.d(TAG, "setList( " +newList.size()+ " ) = " + savedLocations.size());
		Log.d(TAG, "OBJ: " + this);
	}

	@Override
	public ArrayList<LocationRecord> getList()
	{
		Log.d(TAG, "getList() = " + savedLocations.size());
		// Returns the live list, so callers that change it change this record.
		return savedLocations;
	}

}
