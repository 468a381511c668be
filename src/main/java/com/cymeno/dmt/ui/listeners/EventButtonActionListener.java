/*
 * Routes clicks from the event form's action buttons and the nearby tab's buttons to the matching
 * EventForm method, using as the command the button label that EventFormListener.actionPerformed
 * passes in.
 */
package com.cymeno.dmt.ui.listeners;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.ui.EventForm;
import com.cymeno.dmt.util.LogTranslator;

public class EventButtonActionListener extends EventFormListener {
   public static final String TAG = EventButtonActionListener.class
         .getSimpleName();
   public static final LogTranslator Log = new LogTranslator(TAG);

   @Override
   public void doPerformAction(final String command) {
      // Labels are compared with equals, so the text must match an EventForm constant exactly;
      // anything else is only logged as an error.
      Log.t(TAG, "doPerformAction( " + command + " )");

      // === FORM BUTTONS ===
      if (command.equals(EventForm.SAVE)) {
         form.saveEvent();
      } else if (command.equals(EventForm.RESET)) {
         form.resetForm(false);
      } else if (command.equals(EventForm.DELETE)) {
         form.deleteEvent();
      } else if (command.equals(EventForm.CLOSE)) {
         form.closeTrip();
      } else if (command.equals(EventForm.EXIT)) {
         form.closeProgram();

         // === EVENT TAB (NEARBY) ===
      } else if (command.equals(EventForm.GEOCODE)) {
         form.geocodeLocation();
      } else if (command.equals(EventForm.UPDATE_ASSOC)) {
         form.updateAssociation();
      } else if (command.equals(EventForm.CHANGE_TRIP)) {
         form.changeTrip();

         // === NEARBY TAB ===
      } else if (command.equals(EventForm.SET_ASSOC)) {
         form.setAssociation();
      } else if (command.equals(EventForm.SEARCH)) {
         form.searchNearby();
      } else if (command.equals(EventForm.REFRESH)) {
         // Refresh only posts a status message and calls no EventForm method.
         DmtController.setMessage(TAG, "Nearby locations updated");
      } else
         Log.e(TAG, "Unrecognized command: " + command);
   }
}
