/*
 * Wraps a subtype for display in a list, showing only its name.
 */
package com.cymeno.dmt.types;

public class EventSubTypeDisplayItem
{
	private EventSubType type;

	public EventSubTypeDisplayItem( EventSubType t )
	{
		type = t;
	}

	/**
	 * Tests reference identity, not matches(), so an equal copy is not counted as wrapped.
	 */
	public boolean wraps( EventSubType t )
	{
		return type == t;
	}

	public EventSubType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return type.getName();
	}
}
