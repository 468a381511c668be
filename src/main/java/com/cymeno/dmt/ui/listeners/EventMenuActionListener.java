/*
 * Maps menu item labels to EventForm actions; labels that match no branch are reported to the user
 * through DmtController.setMessage rather than only logged.
 */
package com.cymeno.dmt.ui.listeners;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.ui.EventFormMenu;
import com.cymeno.dmt.util.LogTranslator;

/**
 * EventMenuActionListener.java:<br>
 * Listen for menu actions and execute them.
 */
public class EventMenuActionListener extends EventFormListener {
   public static final String TAG = EventMenuActionListener.class.getSimpleName();
   public static final LogTranslator Log = new LogTranslator(TAG);

   
   /**
    * Checks are made in order and most use contains, so "Save As..." must be tested before "Save".
    */
   @Override
   public void doPerformAction(final String command) {
      // CLOSE, EXIT, IMPORT_DB and EXPORT_DB must match the label exactly, while every other
      // branch fires when the label merely contains the constant, so extra text around it still
      // matches, and the first matching branch wins.
      Log.t(TAG, "doPerformAction( " + command + " )");

      // === MAIN FORM MENU EVENTS ===
      if      (command.equals(EventFormMenu.CLOSE)) {
         form.closeTrip();
      } else if (command.contains(EventFormMenu.SAVE_AS)) {
         form.saveAsFile();
      } else if (command.contains(EventFormMenu.SAVE)) {
         form.saveEvent();
      } else if (command.contains(EventFormMenu.CSV_FILE)) {
         form.openFile();
      } else if (command.contains(EventFormMenu.LEGACY_FILE)) {
         form.openLegacyFile();
      } else if (command.contains(EventFormMenu.BOOKMARK)) {
         form.saveBookmarkFile();
      } else if (command.contains(EventFormMenu.SET_END_TIME)) {
         form.setEndTime();
      } else if (command.equals(EventFormMenu.EXIT)) {
         form.closeProgram();
      } else if (command.contains(EventFormMenu.CONNECT)) {
         // Connect and disconnect share dbConnect and differ only in the flag passed.
         form.dbConnect(true);
      } else if (command.contains(EventFormMenu.DISCONNECT)) {
         form.dbConnect(false);
      } else if (command.contains(EventFormMenu.COMMIT_DB)) {
         // The commit-to-database item maps to saveTrip, while SAVE maps to saveEvent.
         form.saveTrip();
      } else if (command.equals(EventFormMenu.IMPORT_DB)) {
         form.importDb();
      } else if (command.equals(EventFormMenu.EXPORT_DB)) {
         form.exportDb();
      } else if (command.contains(EventFormMenu.GIS_VIEW)) {
         form.startQgis();
      } else if (command.contains(EventFormMenu.ANALYZE)) {
         form.startAnalyzer();
      } else {
         DmtController.setMessage(TAG, "Invalid action - " + command);
      }
   }
   
}
