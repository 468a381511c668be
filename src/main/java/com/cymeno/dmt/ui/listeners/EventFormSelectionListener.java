/*
 * Handles the combo boxes' selection commands produced by EventFormListener.itemStateChanged,
 * calling the matching EventForm onSelect method for trip, event, event type or subtype; any other
 * command string falls through all branches and does nothing.
 */
package com.cymeno.dmt.ui.listeners;

import com.cymeno.dmt.util.LogTranslator;

/**
 * EventFormSelectionListener.java:<br>
 * Event listener for the combo boxes on the EventForm.
 */
public class EventFormSelectionListener extends EventFormListener {
   public static final String TAG = EventFormListener.class.getSimpleName();
   public static final LogTranslator Log = new LogTranslator(TAG);


   @Override
   protected void doPerformAction(String command) {
      Log.t(TAG, "doPerformAction( " + command + " )");

      // === MAIN FORM EVENTS ===
      if (command.equals(EventFormListener.TRIP_SELECTED)) {
         form.onTripSelect();
      } else if (command.equals(EventFormListener.EVENT_SELECTED)) {
         form.onEventSelect();
      } else if (command.equals(EventFormListener.EVENT_TYPE_SELECTED)) {
         form.onEventTypeSelect();
      } else if (command.equals(EventFormListener.EVENT_SUBTYPE_SELECTED)) {
         form.onEventSubTypeSelect();
      }
   }

}
