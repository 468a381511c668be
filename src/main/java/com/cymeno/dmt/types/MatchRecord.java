/*
 * Pairs a GeocodeRecord with its place id and display text, both taken once at construction;
 * toString gives that text.
 */
package com.cymeno.dmt.types;

public class MatchRecord
{
	/**
	 * Placeholder with empty id and text and a null record.
	 */
	public static final MatchRecord EMPTY = new MatchRecord();

	private String placeId;
	private String text;
	private GeocodeRecord record;

	private MatchRecord()
	{
		this.placeId = "";
		this.text = "";
		this.record = null;
	}

	public MatchRecord( GeocodeRecord gr )
	{
		this.record = gr;
		this.placeId = gr.getPlaceId();
		this.text = gr.getDisplayString();
	}
	
	public String getPlaceId()
	{
		return( this.placeId );
	}
	
	public String getText()
	{
		return( this.text );
	}
	
	public GeocodeRecord getRecord()
	{
		return( this.record );
	}

	@Override
	public String toString()
	{
		return( this.text );
	}
}
