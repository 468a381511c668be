package com.cymeno.dmt.ui.listeners;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.util.LogTranslator;

/**
 * Maps button and menu text to form actions, so any change to a button label must be matched here.
 */
public class EventButtonActionListener extends EventFormListener {
   public static final String TAG = EventButtonActionListener.class
         .getSimpleName();
   public static final LogTranslator Log = new LogTranslator(TAG);

   @Override
   public void doPerformAction(final String command) {
      Log.t(TAG, "doPerformAction( " + command + " )");

      // === FORM BUTTONS ===
      if (command.equals("Save")) {
         form.saveEvent();
      } else if (command.equals("Reset")) {
         form.resetForm(false);
      } else if (command.equals("Delete")) {
         form.deleteEvent();
      } else if (command.equals("Close")) {
         form.closeTrip();
      } else if (command.equals(" Exit")) {
         form.closeProgram();

         // === EVENT TAB (NEARBY) ===
      } else if (command.equals("Geocode")) {
         form.geocodeLocation();
      } else if (command.equals("Update")) {
         form.updateAssociation();
      } else if (command.equals("Move Trip")) {
         form.changeTrip();

         // === NEARBY TAB ===
      } else if (command.equals("Assign")) {
         form.setAssociation();
      } else if (command.equals("Search")) {
         form.searchNearby();
      } else if (command.equals("Refresh")) {
         // Refresh only posts a status message; the list is not reloaded.
         DmtController.setMessage(TAG, "Nearby locations updated");
      } else
         Log.e(TAG, "Unrecognized command: " + command);
   }
}
