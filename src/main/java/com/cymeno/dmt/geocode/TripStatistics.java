/*
 * Computes time and event-count statistics for the trip selected in the display, both for the
 * whole trip and for groups of events near airports, lodging and curling venues. generate() first
 * rolls up the whole trip into tripData, which also fixes totalTime; every later rollup divides by
 * those two. Event lists are then loaded per event type or subtype and expanded to every event
 * within half a mile of each one. Each group's rollup is stored in mapData under its type key.
 * calculateGapStats reuses the same fractions and needs tripData to be set first to get non-zero
 * percentages.
 */
package com.cymeno.dmt.geocode;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.db.DbModel;
import com.cymeno.dmt.db.DbModelEvents;
import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.EventSubType;
import com.cymeno.dmt.types.EventType;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.ui.EventForm;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LogTranslator;
import com.cymeno.shared.types.LocationRecord;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class TripStatistics {

  //
  // Static Members
  //
  public static final String TAG = TripStatistics.class.getSimpleName();
  public static final LogTranslator Log = new LogTranslator(TAG);
  
  //
  // Private Members
  //
  private DbModel db;
  private EventForm gui;
  /**
   * Whole-trip rollup; null until calculateTripData runs, and isGenerated() reports whether it
   * has.
   */
  private BaseStats tripData;
  /**
   * Rollups keyed by getEstKey output, such as "airport" or "entertainment::curling", plus "GAP"
   * from calculateGapStats.
   */
  private HashMap<String, EventStats> mapData;
  /**
   * Span from the trip's first event start to its last event end; set only by a rollup that runs
   * while tripData is null.
   */
  private double totalTime;
  
  //
  // Public member classes
  //
  public class BaseStats {
    /**
     * Per-event durations are summed into duration, so it can differ from the span between
     * startTime and endTime.
     */
    public int id;
    public Date startTime;
    public Date endTime;
    public double duration;
    public int numEvents;
  }
  
  /**
   * Each percentage is a fraction and is multiplied by 100 only when logged; for example, 5 events
   * against a trip of 20 gives pctOfActivity 0.25, logged as "25.00".
   */
  public class EventStats extends BaseStats {
    public double pctOfTotalTime; // total time for trip
    public double pctOfEventTime; // total time for all events
    public double pctOfActivity;  // share of the trip's events
  }  
  
  
  public TripStatistics(DmtController controller) {

    // The controller is only logged; the database and display come from DmtController's static
    // accessors.
    Log.t(TAG, "TripStatistics( " + controller + " )");
    db = DmtController.getDb();
    gui = DmtController.getDisplay();
    tripData = null;
    mapData = new HashMap<String, EventStats>();
  }
    
  
  //
  // Public Methods
  //

  public void generate() {
    
    // The trip rollup must come first, because the group rollups below divide by tripData and
    // totalTime.
    Log.t(TAG, "generate()");

    // base trip
    calculateTripData(gui.getSelectedTrip());
    
    // create our objects we're interested in
    EventType airport = new EventType("airport");
    EventType hotel = new EventType("hotel");
    EventType lodging = new EventType("lodging");
    EventType entertainment = new EventType("entertainment");
    EventSubType estAirport = new EventSubType(airport, "");
    EventSubType estHotel = new EventSubType(hotel, "");
    EventSubType estAirbnb = new EventSubType(lodging, "");
    EventSubType estCurling = new EventSubType(entertainment, "curling");
    
    // generate the lists of points
    EventSubType[] types = {estAirport, estHotel, estCurling, estAirbnb};
    HashMap<String, ArrayList<EventRecord>> mapLists = populateLists(tripData.id, types);
    // When a lodging list exists, hotel events not matching any lodging event are appended to it
    // in place, so the lodging key also covers hotels.
    mergeLists(mapLists.get(lodging.getName()), mapLists.get(hotel.getName()));
    
    // analyze each of the ESTs; statistics of an earlier run are dropped first
    mapData.clear();
    // Hotels get no entry of their own, since their events were folded into the lodging list
    // above.
    for(EventSubType est : new EventSubType[]{estAirport, estAirbnb, estCurling}) {
      
      // get the points
      String name = getEstKey(est);
      // A null points list means that type had no loaded list, so the key is left out of mapData.
      ArrayList<EventRecord> points = getPoints(DbModelEvents.HALF_MILE, mapLists.get(name));
      if(null != points) {
        // generate the statistics for these points
        mapData.put(name, calculateRollupData(0, points));
      }
    }
    
    // print it all out
    Log.i(TAG, "Total Time from Start to finish: " + DmtUtils.getPrettyDuration(totalTime));
    printStats("Trip", tripData);
    for(String est : mapData.keySet()) {
      EventStats stats = mapData.get(est);
      
      printStats(est, stats);
      Log.i(TAG, "% Total Time: "+String.format("%.2f", stats.pctOfTotalTime*100));
      Log.i(TAG, "% Event Time: "+String.format("%.2f", stats.pctOfEventTime*100));
      Log.i(TAG, " % of Events: "+String.format("%.2f", stats.pctOfActivity*100));
    }
  }
  
  public void printStats(String title, BaseStats stats) {
    Log.i(TAG, title+" Statistics: ");
    Log.i(TAG, "      Start: " + LocationRecord.getSqlDateString(stats.startTime));
    Log.i(TAG, "        End: " + LocationRecord.getSqlDateString(stats.endTime));
    Log.i(TAG, "   Duration: " + DmtUtils.getPrettyDuration(stats.duration));
    Log.i(TAG, "  NumEvents: " + stats.numEvents);
  }
  
  /**
   * A null or empty list yields an EventStats with every field zero or null.
   */
  public EventStats calculateRollupData(int id, ArrayList<EventRecord> list) {
    
    if((null == list) || (0 == list.size())) return new EventStats();
    Log.t(TAG, "calculateRollupData( "+id+", "+list.size()+" )");
    
    EventStats data = new EventStats();
    
    // set the member data
    data.id = id;
    data.startTime = list.get(0).getMobileData().getDate();
    // The last event's end time is used when present; otherwise its start date closes the range.
    LocationRecord endEvent = list.get(list.size()-1).getMobileData();
    if(null != endEvent.getEndTime()) {
      data.endTime = endEvent.getEndTime();
    } else {
      data.endTime = endEvent.getDate();
    }
    data.numEvents = list.size();
    
    // Sums each event's own duration, so time between events is not counted.
    for(EventRecord event : list) {
      data.duration += DmtUtils.getDuration(event.getMobileData().getDate(), event.getMobileData().getEndTime());
    }
    
    
    // stats based on trip 
    if(null != tripData) {
      // Percentages are relative to the stored trip; when no trip is stored, this call is treated
      // as the trip itself and sets totalTime instead.
      data.pctOfActivity = (1.0 * data.numEvents) / tripData.numEvents;
      data.pctOfTotalTime = (1.0 * data.duration) / totalTime;
      data.pctOfEventTime = (1.0 * data.duration) / tripData.duration;
    } else {
      totalTime = DmtUtils.getDuration(data.startTime, data.endTime);
    }
    return data;
  }
  
  public BaseStats calculateTripData(TripDbRecord trip) {
    Log.t(TAG, "calculateTripData( "+trip+" )");
    // tripData is replaced on every call, so later rollups compare against the most recently
    // calculated trip; it is cleared first so this trip's rollup sets its own total time.
    tripData = null;
    tripData = calculateRollupData(trip.getTripId(), trip.getList());
    return tripData;
  }
    
  public void printStatistics() {
    Log.t(TAG, "printStatistcs()");
  }
 
  //
  // Private Methods
  //
  
  private String getEstKey(EventSubType est) {
    // Produces the type name alone when the subtype name is empty, or "type::subtype" otherwise,
    // such as "entertainment::curling".
    String out = est.getType().getName();
    if(!est.getName().isEmpty()) {
      out += "::" + est.getName();
    }
    return out;
  }

  private HashMap<String, ArrayList<EventRecord>> populateLists(int tripId, EventSubType[] types) {
    Log.t(TAG, "populateLists( "+tripId+", "+types.length+" )");
    
    HashMap<String, ArrayList<EventRecord>> mapLists = new HashMap<String, ArrayList<EventRecord>>();
    
    for(EventSubType est : types) {
      String key = getEstKey(est);
      ArrayList<EventRecord> list = null;
      // An empty subtype name selects every event of the type; otherwise only that subtype is
      // queried.
      if(est.getName().isEmpty()) {
        list = db.getEvents().getEventsByType(tripId, est.getType());
      } else {
        list = db.getEvents().getEventsBySubType(tripId, est);
      }
      
      mapLists.put(key, list);
      // A null result is stored as-is but logged as 0 events.
      Integer numEvents = (null == mapLists.get(key)) ? 0 : mapLists.get(key).size();
      Log.d(TAG, "Item: "+key+", Events: "+numEvents);
    }

    return mapLists;
  }
  
  /**
   * Mutates and returns keepList; when keepList is null, addList itself is returned, so callers
   * must use the return value in that case.
   */
  public static ArrayList<EventRecord> mergeLists(ArrayList<EventRecord> keepList, ArrayList<EventRecord> addList) {
    if(null == keepList) {
      if(null != addList) {
        keepList = addList;
      }
      return keepList;
    } else if (null == addList) {
      return keepList;
    }
    
    Log.t(TAG, "mergeLists( "+keepList.size()+", "+addList.size()+" )");
    
    // Quadratic scan using matches(); because added events join keepList, duplicates inside
    // addList are skipped too.
    for(EventRecord addEvent : addList) {
      
      // check to see if we've already got it on the list
      boolean found = false;
      for(EventRecord keepEvent : keepList) {
        if(addEvent.matches(keepEvent)) {
          found = true;
          break;
        }
      }
      
      // add it to the list
      if(!found) {
        Log.d(TAG, "   Adding "+addEvent.getEventId()+": "+addEvent);
        keepList.add(addEvent);
      }
    }
    return keepList;
    
  }
  
  /**
   * Returns null only for a null input; otherwise builds the union of every event within range of
   * any listed event, removing duplicates with matches().
   */
  private ArrayList<EventRecord> getPoints(double distance, ArrayList<EventRecord> list) {
    ArrayList<EventRecord> out = null;
    if(null == list) return null;
    Log.t(TAG, "generateEventLists( "+distance+", "+list.size()+" )");
    
    out = new ArrayList<EventRecord>();
    for(EventRecord event : list) {
      ArrayList<EventRecord> tmp = getPoints(distance, event);
      if(null != tmp) {
        // out is never null here, so mergeLists appends to it in place and the return value can be
        // ignored.
        mergeLists(out, tmp);
      }      
    }
    return out;
  }
  
  /**
   * Returns null when the range query throws; the caller skips such events.
   */
  private ArrayList<EventRecord> getPoints(double distance, EventRecord event) {
    Log.t(TAG, "generateEventLists( "+distance+", "+event+" )");
    
    ArrayList<EventRecord> out = null;
    try {
      out = db.getEvents().getEventsWithinRange(event, distance);
    } catch (SQLException e) {
      Log.e(TAG, "Failed to get points - " + e);
    }
    
    return out;
  }

  public boolean isGenerated() {
    if(null != tripData) return true;
    return false;
  }

  /**
   * Builds the list of trip events up to event1 plus those from event2 on, leaving out the events
   * strictly between them.
   */
  public EventStats calculateGapStats(EventRecord event1, EventRecord event2) {
    Log.t(TAG, "calculateGapStats( "+event1.getMobileData().getDate()+", "+event2.getMobileData().getDate()+" )");
    
    // create a list 
    ArrayList<EventRecord> list = new ArrayList<EventRecord>();
    boolean foundStart = false;
    
    // Events dated at or before event1's start are kept until the first later event is seen.
    long match = event1.getMobileData().getDate().getTime();
    // build a list of events
    for(EventRecord event : gui.getSelectedTrip().getList()) {
      
      // start
      if(!foundStart) {
        if(event.getMobileData().getDate().getTime() <= match) {
          list.add(event);
          continue;
        } else {
          // switch
          foundStart = true;
          // Once past event1, the threshold switches to event2's start. The event that triggered
          // the switch is checked against it below, so it is kept when it is event2.
          match = event2.getMobileData().getDate().getTime();
        }
      }

      // done
      if(event.getMobileData().getDate().getTime() >= match) {
        // After the switch, only events dated at or after event2's start are kept.
        list.add(event);
      }
    }
    
    EventStats stats = new EventStats();
    stats.startTime = event1.getMobileData().getDate();
    stats.endTime = event2.getMobileData().getDate();
    stats.numEvents = list.size();
    // The list must hold at least one event; duration runs from the first kept event to event1's
    // end, or to its start when it has no end.
    stats.duration = DmtUtils.getDuration(list.get(0).getMobileData().getDate(), 
                                          (event1.getMobileData().getEndTime() == null) ? event1.getMobileData().getDate() : event1.getMobileData().getEndTime());
    // Adds the stretch from event2's start to the last kept event's end, or its start when it has
    // no end.
    stats.duration += DmtUtils.getDuration(event2.getMobileData().getDate(), 
                                          (list.get(list.size()-1).getMobileData().getEndTime() == null) ? list.get(list.size()-1).getMobileData().getDate() : list.get(list.size()-1).getMobileData().getEndTime());

    if(null != tripData) {
      stats.pctOfActivity = (1.0 * stats.numEvents) / tripData.numEvents;
      stats.pctOfTotalTime = (1.0 * stats.duration) / totalTime;
      stats.pctOfEventTime = (1.0 * stats.duration) / tripData.duration;
    }
    printStats("GAP", stats);
    Log.i(TAG, "% Total Time: "+String.format("%.2f", stats.pctOfTotalTime*100));
    Log.i(TAG, "% Event Time: "+String.format("%.2f", stats.pctOfEventTime*100));
    Log.i(TAG, " % of Events: "+String.format("%.2f", stats.pctOfActivity*100));
    // Replaces any previous gap result under the single key "GAP".
    mapData.put("GAP",stats);

    return stats;  
  }
}
