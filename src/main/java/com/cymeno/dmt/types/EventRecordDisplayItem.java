/*
 * Pairs an event record with an optional distance for display in a list. Its text is the record's
 * display string, and the distance stays null until setDistance is called.
 */
package com.cymeno.dmt.types;

public class EventRecordDisplayItem
{
	private EventRecord		record;
	private DistanceRecord	distanceRecord;

	public EventRecordDisplayItem( EventRecord er )
	{
		record = er;
	}

	public void setDistance( DistanceRecord dr )
	{
		distanceRecord = dr;
	}

	public EventRecord getRecord()
	{
		return record;
	}

	public DistanceRecord getDistance()
	{
		return distanceRecord;
	}

	@Override
	public String toString()
	{
		return record.getDisplayString();
	}
}
