package com.cymeno.dmt.ui.listeners;

import com.cymeno.dmt.util.LogTranslator;

import java.awt.event.KeyEvent;

/**
 * EventKeyListener.java:<br>
 *   Listens for keystrokes on the input form.  The up/left and down/right
 *   arrow keys move to the previous and next event in the trip, the enter
 *   key saves the current event (or searches on the nearby tab), and the
 *   tab key cycles through the tabs.
 */
public class EventKeyListener extends EventFormListener {
   public static final String TAG = EventKeyListener.class.getSimpleName();
   public static final LogTranslator Log = new LogTranslator(TAG);

   /**
    * Commands compared here are key codes turned into strings by keyReleased.
    */
   @Override
   protected void doPerformAction(String command) {
      if (command.equals(Integer.toString(KeyEvent.VK_DOWN))) {
         nextEvent();
      } else if (command.equals(Integer.toString(KeyEvent.VK_UP))) {
         prevEvent();
      } else if (command.equals(Integer.toString(KeyEvent.VK_LEFT))) {
         prevEvent();
      } else if (command.equals(Integer.toString(KeyEvent.VK_RIGHT))) {
         nextEvent();
      } else if (command.equals(Integer.toString(KeyEvent.VK_ENTER))) {
         // Tab index 1 is the nearby tab
         if (form.getTabbedPane().getSelectedIndex() == 1) {
            // Trigger the nearby search button
            form.getNearbyTab().getSearchButton().doClick();
         } else {
            // Save the event
            form.getSaveButton().doClick();
         }
      } else if (command.equals(Integer.toString(KeyEvent.VK_TAB))) {
         int idx = form.getTabbedPane().getSelectedIndex();
         // Tab moves to the next tab and wraps from the last tab back to index 0.
         if (idx + 1 < form.getTabbedPane().getTabCount()){
            form.getTabbedPane().setSelectedIndex(idx + 1);
         } else {
            // Roll over to the first tab
            form.getTabbedPane().setSelectedIndex(0);
         }
      }

   }
   
   private void nextEvent() {
      // Starts past EMPTY and NEW, so it selects the first event. Stops at the last event and does
      // not wrap.
      int idx = Math.max(form.getEventCombo().getSelectedIndex(), 1);
      if (idx + 1 < form.getEventCombo().getItemCount()) {
         form.getEventCombo().setSelectedIndex(idx + 1);
      }
   }
   private void prevEvent() {
      int idx = form.getEventCombo().getSelectedIndex();
      // Requires idx - 1 > 1, so moving back never selects EMPTY or NEW; the first event stays.
      if (idx - 1 > 1) {
         form.getEventCombo().setSelectedIndex(idx - 1);
      }
   }

}
