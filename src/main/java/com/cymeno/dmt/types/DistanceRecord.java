/*
 * Holds one route between two geocode records: its distance and duration, each stored as display
 * text and as a number. Fields are set one at a time through setters; the no-argument constructor
 * is private, so records come only from EMPTY and copy().
 */
package com.cymeno.dmt.types;

public class DistanceRecord {

  //
  // Private Members
  //
  private GeocodeRecord origin;
  private GeocodeRecord destination;
  private String textDistance;
  private long distance;
  private String textDuration;
  private long duration;
  
  //
  // Static Constants
  //
  public static final DistanceRecord EMPTY = new DistanceRecord();  
  
  //
  // Constructors
  //
  
  private DistanceRecord() {
    // Each default endpoint is taken from GeocodeRecord.EMPTY through copy() rather than holding
    // EMPTY itself.
    origin = GeocodeRecord.EMPTY.copy();
    destination = GeocodeRecord.EMPTY.copy();
    textDistance = "";
    distance = 0;
    textDuration = "";
    duration = 0;
  }
  
  //
  // Public Methods
  //
  
  public DistanceRecord copy() {
    // Starts from a default record, then overwrites every field; origin and destination are shared
    // references, not copied.
    DistanceRecord dr = new DistanceRecord();
    
    dr.origin = origin;
    dr.destination = destination;
    dr.textDistance = textDistance;
    dr.distance = distance;
    dr.textDuration = textDuration;
    dr.duration = duration;
    
    return dr;
  }
  
  // setter methods
  public void setOrigin(GeocodeRecord gr) { origin = gr; }
  public void setDestination(GeocodeRecord gr) { destination = gr; }
  public void setTextDistance(String s) { textDistance = s; }
  public void setDistance(long l) { distance = l; }
  public void setTextDuration(String s) { textDuration = s; }
  public void setDuration(long l) { duration = l; } 
  
  // getter methods
  public GeocodeRecord getOrigin() { return origin; }
  public GeocodeRecord getDestination() { return destination; }
  public String getTextDistance() { return textDistance; }
  public long getDistance() { return distance; }
  public String getTextDuration() { return textDuration; }
  public long getDuration() { return duration; }
  
  //
  // Override Methods
  //
  
  @Override
  public String toString() {
    // Builds one comma-separated line with the endpoints' own toString output in brackets.
    StringBuffer sb = new StringBuffer();
    
    sb.append("origin=[" + origin + "],");
    sb.append("destination=[" + destination + "],");
    sb.append("text=Distance" + textDistance + ",");
    sb.append("distance=" + distance + ",");
    sb.append("textDuration=" + textDuration + ",");
    sb.append("duration=" + duration);
    
    return sb.toString();
  }
}
