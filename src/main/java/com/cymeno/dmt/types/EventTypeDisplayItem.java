/*
 * Wraps an event type for display in a list, showing its name.
 */
package com.cymeno.dmt.types;

public class EventTypeDisplayItem
{
	private EventType type;

	public EventTypeDisplayItem( EventType t )
	{
		type = t;
	}

	/**
	 * Compares references, so only the same instance counts.
	 */
	public boolean wraps( EventType t )
	{
		return type == t;
	}

	public EventType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return type.getName();
	}
}
