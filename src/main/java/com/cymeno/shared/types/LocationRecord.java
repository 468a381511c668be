/*
 * Holds one recorded trip location (a start Date, a LatLng, a name and an optional end Date) and
 * converts it to and from CSV fields and display text. Dates go to CSV as epoch milliseconds and
 * come back through parseDate, which also accepts three text layouts using shared UTC
 * SimpleDateFormat instances built lazily by getSdfInstance. buildFromCsvArray reads fields in the
 * order generateCsvString writes them: start, two coordinate fields, name, end time. For the
 * matches contract, records count as the same when their start dates are equal.
 */
package com.cymeno.shared.types;

import com.cymeno.dmt.DmtDataType;
import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.util.LatLng;
import com.cymeno.dmt.util.LogTranslator;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

/**
 * A shared data object that represents a recorded location in a trip.
 * 
 * @see TripRecord
 */
public class LocationRecord implements Serializable, DmtDataType<LocationRecord>
{
	private static final long serialVersionUID = 4594231092988059651L;

	public static final String TAG = LocationRecord.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);

	/**
	 * Shared sentinel; getSqlDateString compares against this exact instance by reference, so only
	 * it, not another Date(0), formats as an empty string.
	 */
	public static final Date EMPTY_DATE = new Date(0);

	public static final LocationRecord EMPTY =
			new LocationRecord(EMPTY_DATE, LatLng.EMPTY, "", null);

	public static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
	public static final String DATE_FORMAT_2 = "yyyy-MM-dd HH:mm:ss z";
	public static final String DATE_FORMAT_3 = "MM/dd/yy HH:mm";

	private Date date;
	private LatLng location;
	private String name;
	private Date endTime;

	/**
	 * All three formatters are created together on first use, and each is set to UTC.
	 */
	private static SimpleDateFormat _SDF_INSTANCE;
	private static SimpleDateFormat _SDF_INSTANCE_2;
	private static SimpleDateFormat _SDF_INSTANCE_3;

	/**
	 * Used internally when copying or parsing records.
	 */
	private LocationRecord()
	{
	}

	/**
	 * Defines a new LocationRecord object.
	 *
	 * @param _date the time the location was recorded
	 * @param _location the location latitude/longitude
	 * @param _name the human provided name of the location
	 * @param _endTime the time the user left the location.
	 */
	public LocationRecord(Date _date, LatLng _location, String _name, Date _endTime)
	{
		Log.d(TAG, "LocationRecord( " +_date+ ", " +_location+ ", " + _name + ", " +_endTime+" ) ");
		date = _date;
		location = _location;
		name = _name;
		endTime = _endTime;
	}

	@Override
	public LocationRecord copy()
	{
		Log.t(TAG, "copy() = " + this);
		LocationRecord lr = new LocationRecord();
		lr.date = date;
		lr.location = location;
		lr.name = name;
		lr.endTime = endTime;
		return lr;
	}

	private static SimpleDateFormat getSdfInstance()
	{
		// Only the first field is tested because the other two are always assigned in the same
		// block.
		if(_SDF_INSTANCE == null)
		{
			_SDF_INSTANCE = new SimpleDateFormat(DATE_FORMAT);
			_SDF_INSTANCE.setTimeZone(TimeZone.getTimeZone("UTC"));
			_SDF_INSTANCE_2 = new SimpleDateFormat(DATE_FORMAT_2);
			_SDF_INSTANCE_2.setTimeZone(TimeZone.getTimeZone("UTC"));
			_SDF_INSTANCE_3 = new SimpleDateFormat(DATE_FORMAT_3);
			_SDF_INSTANCE_3.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return _SDF_INSTANCE;
	}

	public static Date parseDate(String date) throws ParseException
	{
		try
		{
			getSdfInstance();
			// Patterns are tried in order: "12/05/2021 10:00:00" hits the first, "2021-05-12
			// 10:00:00 UTC" the second, "05/12/21 10:00" the third, since its year has two digits
			// and the first pattern needs four.
			if(date.matches("\\d{2}/\\d{2}/\\d{4}.+"))
			{
				return parseDate(_SDF_INSTANCE, date);
			}
			else if(date.matches("\\d{4}-\\d{2}-\\d{2}.+"))
			{
				return parseDate(_SDF_INSTANCE_2, date);
			}
			else if(date.matches("\\d{2}/\\d{2}/\\d{2}.+"))
			{
				return parseDate(_SDF_INSTANCE_3, date);
			}
			else
			{
				// Any other text is read as epoch milliseconds, the form generateCsvString writes,
				// so "1620813600000" round-trips unchanged.
				return new Date(Long.valueOf(date));
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	private static Date parseDate(SimpleDateFormat sdf, String date) throws ParseException
	{
		// With the second layout the string splits into three space-separated parts, the third
		// being the zone name such as "UTC", which the formatter is switched to for this parse.
		String[] dateParts = date.split(" ");
		TimeZone tz = sdf.getTimeZone();
		if(dateParts.length == 3)
		{
			sdf.setTimeZone(TimeZone.getTimeZone(dateParts[2]));
		}
		Date d = new Date(sdf.parse(date).getTime());
		// Restores the previous zone so later parses and getDateString keep using UTC.
		sdf.setTimeZone(tz);
		return d;
	}

	public static Date getCurrentTime()
	{
		// The Date holds an absolute millisecond count, so the UTC calendar does not change the
		// value returned.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return new Date(cal.getTime().getTime());
	}

	public static String getDateString(Date date)
	{
		getSdfInstance();
		if(date != null)
			return _SDF_INSTANCE.format(date);
		else
			return "";
	}
	
	public static String getSqlDateString(Date date)
	{
		getSdfInstance();
		if(date != null && date != EMPTY_DATE)
			return _SDF_INSTANCE_2.format(date);
		else
			return "";
	}
	
	public Date getDate()
	{
		return date;
	}

	public LatLng getLocation()
	{
		return location;
	}

	public String getName()
	{
		return name;
	}

	public Date getEndTime()
	{
		return endTime;
	}
	
	public void setDate(Date d)
	{
		date = d;
	}
	
	public void setLocation(String s)
	{
		location = new LatLng(s);
	}

	public void setName(String n)
	{
		name = n;
	}
	
	public void setEndTime(Date d)
	{
		endTime = d;
	}

	public static LocationRecord buildFromCsvArray(String[] split) throws IOException
	{
		Log.t(TAG, "buildFromCsvArray( "+ split.length+" )");
		// Five fields are expected, but four are also accepted, and then endTime stays null.
		if(split.length != REQUIRED_FIELDS)
		{
			// records without an end time are still accepted
			if(split.length == REQUIRED_FIELDS - 1)
			{
				Log.w(TAG, "String[] only has 4 items, adding endtime");
			}
			else
			{
				for(int i = 0; i < split.length; i++)
				{
					Log.e(TAG, "String["+ i +"] = " + split[i]);
				}
				throw new IOException("Invalid number of parameters (" + split.length 
						+ " vs. " + REQUIRED_FIELDS + ")");
			}
		}
		LocationRecord record;
		Log.d(TAG, "Creating record from '"+ split[0] + "', '" + split[1] + "','"+split[2]+"','"+split[3]+"'...");
		try
		{
			record = new LocationRecord();
			// A start date in any form parseDate accepts is allowed; a ParseException is rethrown
			// below as an IOException.
			record.date = parseDate(split[0]);
			record.location = new LatLng(Double.parseDouble(split[1]), Double.parseDouble(split[2]));
			record.name = split[3];
			// An empty fifth field, which generateCsvString produces when endTime is null, also
			// leaves endTime null.
			if(split.length > REQUIRED_FIELDS-1 && !split[4].equals(""))
			{
				record.endTime = parseDate(split[4]);
			}
		}
		catch(ParseException e)
		{
			throw new IOException("Failed to parse data - " + e);
		}
		return record;
	}

	/**
	 * Creates a readable string of the location data, separated by
	 * {@link FileManager#CSV_SEPARATOR}.
	 */
	public String toDisplayString()
	{
		StringBuffer sb = new StringBuffer();
		// The start time uses the zoned "yyyy-MM-dd" layout while the end time uses "dd/MM/yyyy";
		// parseDate accepts both.
		sb.append(getSqlDateString(date));
		sb.append(FileManager.CSV_SEPARATOR);
		sb.append(location.getDisplayString());
		sb.append(FileManager.CSV_SEPARATOR);
		sb.append(FileManager.readString(getName()));
		if(getEndTime() != null)
		{
			sb.append(FileManager.CSV_SEPARATOR);
			sb.append(getDateString(endTime));
		}
		return sb.toString();
	}

	@Override
	public boolean matches(LocationRecord t)
	{
		// Only start dates are compared; location, name and end time are ignored.
		if(Objects.equals(t.date, date))
			return true;
		return false;
	}

	@Override
	public String generateCsvString()
	{
		StringBuffer sb = new StringBuffer();
		// Raw milliseconds keep full precision and are read back by parseDate's numeric branch.
		sb.append(date.getTime());
		sb.append(FileManager.CSV_SEPARATOR);
		sb.append(location.getDisplayString());
		sb.append(FileManager.CSV_SEPARATOR);
		sb.append(FileManager.prepareString(name));
		sb.append(FileManager.CSV_SEPARATOR);
		// The separator before this is always written, so a record without an end time ends in an
		// empty fifth field.
		if(endTime != null)
		{
			sb.append(endTime.getTime());
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Date=" + getSqlDateString(date) + ",");
		sb.append("Location=[" + location + "],");
		sb.append("Name=" + name + ",");
		sb.append("EndTime=");
		if(endTime != null)
		{
			sb.append(getSqlDateString(endTime));
		}
		return sb.toString();
	}

	/**
	 * Number of CSV fields a record requires.
	 */
	public static final int REQUIRED_FIELDS = 5;
	/**
	 * Total number of CSV fields a record has.
	 */
	public static final int TOTAL_NUM_FIELDS = REQUIRED_FIELDS;
}
