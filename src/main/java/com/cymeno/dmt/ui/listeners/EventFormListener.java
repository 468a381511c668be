/*
 * Serves as the common base for the event form's listeners: it accepts Swing item, action, key and
 * list-selection events, turns each into a command string, and hands that string to the subclass's
 * doPerformAction. Every handler first fetches the form lazily through initialize(), then returns
 * at once unless the shared active flag is on, so nothing is dispatched until setActive(true) is
 * called. Combo items become one of four selection commands according to their type, buttons and
 * menu items pass their text, keys pass their key code, and lists pass the first changed index.
 */
package com.cymeno.dmt.ui.listeners;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.types.EventRecordDisplayItem;
import com.cymeno.dmt.types.EventSubTypeDisplayItem;
import com.cymeno.dmt.types.EventTypeDisplayItem;
import com.cymeno.dmt.types.TripDbRecordDisplayItem;
import com.cymeno.dmt.ui.EventForm;
import com.cymeno.dmt.util.LogTranslator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class EventFormListener implements ActionListener,
      ItemListener, KeyListener, ListSelectionListener {
   public static final String TAG = EventFormListener.class.getSimpleName();
   public static final LogTranslator Log = new LogTranslator(TAG);

   // Selection commands
   public static final String TRIP_SELECTED = "onTripSelect";
   public static final String EVENT_SELECTED = "onEventSelect";
   public static final String EVENT_TYPE_SELECTED = "onEventTypeSelect";
   public static final String EVENT_SUBTYPE_SELECTED = "onEventSubTypeSelect";

   /**
    * Static, so one switch gates every listener instance of every subclass at once; it starts off.
    */
   private static boolean active = false;
   
   // Reference to the calling form
   protected EventForm form;

   public static void setActive(final boolean isActive) {
      active = isActive;
   }

   protected abstract void doPerformAction(String command);

   public void initialize() {
      if (form == null) {
         this.form = DmtController.getDisplay();
      }
   }

   public void itemStateChanged(ItemEvent e) {
      this.initialize();
      if (!active) {
         return;
      }

      Log.t(TAG, "itemStateChanged( " + e.getItem() + " )");
      Object item = e.getItem();
      // Items of any other type are ignored.
      if (item instanceof TripDbRecordDisplayItem) {
         actOnSelection(TRIP_SELECTED, e.getStateChange());
      } else if (item instanceof EventRecordDisplayItem) {
         actOnSelection(EVENT_SELECTED, e.getStateChange());
      } else if (item instanceof EventTypeDisplayItem) {
         actOnSelection(EVENT_TYPE_SELECTED, e.getStateChange());
      } else if (item instanceof EventSubTypeDisplayItem) {
         actOnSelection(EVENT_SUBTYPE_SELECTED, e.getStateChange());
      }
   }

   private void actOnSelection(String command, int stateChange) {
      Log.t(TAG, "actOnSelection( " + command + ":"
            + ((stateChange == ItemEvent.SELECTED) ? "SELECTED" : stateChange)
            + " )");

      // Only take action for the selected event
      if (stateChange == ItemEvent.SELECTED) {
         // A combo box change fires DESELECTED for the old item and SELECTED for the new one, so
         // this filter runs each command once per change.
         doPerformAction(command);
      }
   }

   public void actionPerformed(ActionEvent e) {
      this.initialize();
      if (!active) {
         return;
      }

      Log.t(TAG, "actionPerformed( " + e + " )");

      if (e.getSource() instanceof JButton) {
         JButton button = (JButton) e.getSource();
         doPerformAction(button.getText());
      } else if (e.getSource() instanceof JMenuItem) {
         JMenuItem item = (JMenuItem) e.getSource();
         doPerformAction(item.getText());
      } else {
         Log.e(TAG, "Unrecognized source: " + e.getSource());
      }
   }

   public void keyPressed(KeyEvent e) {
      this.initialize();
   }

   public void keyReleased(KeyEvent e) {
      this.initialize();
      if (!active) {
         return;
      }

      Log.t(TAG, "keyReleased( " + e + " )");
      // The key code becomes a decimal string; for example, Enter gives "10", which subclasses
      // compare with Integer.toString of a VK_ constant.
      String command = Integer.toString(e.getKeyCode());
      doPerformAction(command);
   }

   public void keyTyped(KeyEvent e) {
      // Do nothing
   }

   public void valueChanged(ListSelectionEvent e) {
      this.initialize();
      if (!active) {
         return;
      }

      Log.t(TAG, "valueChanged( " + e + " )");
      Log.d(TAG, "First: " + e.getFirstIndex() + ", Last: "
            + e.getLastIndex());
      Log.d(TAG, "Adjusting? " + e.getValueIsAdjusting());
      if (!e.getValueIsAdjusting()) {
         // Sends the first index of the changed range, which is not necessarily the newly selected
         // row, and only once the selection has settled.
         doPerformAction(Integer.toString(e.getFirstIndex()));
      }
   }

}
