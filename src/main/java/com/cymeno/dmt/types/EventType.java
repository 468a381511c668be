/*
 * An event type consists of a name only. Its CSV form, its toString and its matching all use that
 * name. EMPTY has an empty name, and copy() makes a new instance with the same name.
 */
package com.cymeno.dmt.types;

import com.cymeno.dmt.DmtDataType;

import java.io.Serializable;
import java.util.ArrayList;

public class EventType implements Serializable, DmtDataType<EventType>
{
	private static final long serialVersionUID = -3230175436238169467L;

	public static final EventType EMPTY = new EventType();
	public static final EventType NEW = new EventType( "NEW" );

	public static final ArrayList<EventType>	EMPTY_LIST	= new ArrayList<EventType>();

	private String		name;

	private EventType()
	{
		name = "";
	}

	public EventType( String n )
	{
		name = n;
	}

	@Override
	public EventType copy()
	{
		return new EventType( name );
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the name without FileManager.prepareString, unlike the text fields of EventSubType
	 * and EventRecord.
	 */
	@Override
	public String generateCsvString()
	{
		return name;
	}

	@Override
	public boolean matches( EventType t )
	{
		return t.name.equals( name );
	}

	@Override
	public String toString()
	{
		return name;
	}
}
