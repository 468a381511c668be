/*
 * An event subtype is a name under a parent EventType. It maps to two CSV columns, the type name
 * then the subtype name, and EventRecord reads them at its subtype offset. EMPTY uses the private
 * constructor, so it has an empty type and an empty name. Two subtypes match when both the type
 * names and the subtype names are equal.
 */
package com.cymeno.dmt.types;

import com.cymeno.dmt.DmtDataType;
import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.util.LogTranslator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class EventSubType implements Serializable, DmtDataType<EventSubType>
{
	private static final long serialVersionUID = -4170090806565260005L;
	public static final String TAG = EventSubType.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator( TAG );

	public static final EventSubType EMPTY = new EventSubType();
	public static final EventSubType NEW = new EventSubType( EventType.NEW, "NEW" );

	public static final ArrayList<EventSubType>	EMPTY_LIST	= new ArrayList<EventSubType>();

	/**
	 * EventRecord uses this count to size its subtype slice and to place the geometry column after
	 * it.
	 */
	public static final int REQUIRED_FIELDS	= 2;

	private EventType	type;
	private String		name;

	private EventSubType()
	{
		type = EventType.EMPTY;
		name = "";
	}

	public EventSubType( EventType e, String n )
	{
		type = e;
		name = n;
	}

	@Override
	public EventSubType copy()
	{
		return new EventSubType( type.copy(), name );
	}

	public EventType getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Takes exactly two values: the type name first, then the subtype name. Any other length
	 * throws IOException.
	 */
	public static EventSubType buildFromCsvArray( String[] data ) throws IOException
	{
		Log.t( TAG, "buildFromCsvArray( " + data.length + " )" );

		if ( data.length != REQUIRED_FIELDS )
		{
			throw new IOException( "Invalid number of parameters (" + data.length + " vs. " + REQUIRED_FIELDS + ")" );
		}

		Log.d( TAG, "Creating record from '" + data[0] + "', '" + data[1] + "'..." );

		return new EventSubType( new EventType( data[0] ), data[1] );
	}

	@Override
	public boolean matches( EventSubType t )
	{
		return ( type.getName().equals( t.type.getName() ) && t.name.equals( name ) );
	}

	/**
	 * The type is written through its toString, which is its bare name, while the subtype name
	 * passes through FileManager.prepareString.
	 */
	@Override
	public String generateCsvString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append( type + FileManager.CSV_SEPARATOR );
		sb.append( FileManager.prepareString( name ) );

		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append( "Type=" + type + "," );
		sb.append( "Name=" + name );

		return sb.toString();
	}
}
