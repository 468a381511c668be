package com.cymeno.dmt.ui.listeners;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.util.LogTranslator;

/**
 * EventMenuActionListener.java:<br>
 * Listen for menu actions and execute them.
 */
public class EventMenuActionListener extends EventFormListener {
   public static final String TAG = EventMenuActionListener.class.getSimpleName();
   public static final LogTranslator Log = new LogTranslator(TAG);

   
   /**
    * Checks are made in order and most use contains, so "Save As..." must be tested before "Save",
    * and any label containing "Connect" reaches the connect branch before "Disconnect" is ever
    * checked.
    */
   @Override
   public void doPerformAction(final String command) {
      Log.t(TAG, "doPerformAction( " + command + " )");

      // === MAIN FORM MENU EVENTS ===
      if      (command.equals("Close")) {
         form.closeTrip();
      } else if (command.contains("Save As...")) {
         form.saveAsFile();
      } else if (command.contains("Save")) {
         form.saveEvent();
      } else if (command.contains("CSV File")) {
         form.openFile();
      } else if (command.contains("Legacy CSV")) {
         form.openLegacyFile();
      } else if (command.contains("Bookmark")) {
         form.saveBookmarkFile();
      } else if (command.contains("Set End Time")) {
         form.setEndTime();
      } else if (command.equals("Exit")) {
         form.closeProgram();
      } else if (command.contains("Connect")) {
         form.dbConnect(true);
      } else if (command.contains("Disconnect")) {
         form.dbConnect(false);
      } else if (command.contains("Commit to Db")) {
         form.saveTrip();
      } else if (command.equals("Import Db")) {
         form.importDb();
      } else if (command.equals("Export Db")) {
         form.exportDb();
      } else if (command.contains("View")) {
         form.startQgis();
      } else if (command.contains("Analyze")) {
         form.startAnalyzer();
      } else {
         DmtController.setMessage(TAG, "Invalid action - " + command);
      }
   }
   
}
