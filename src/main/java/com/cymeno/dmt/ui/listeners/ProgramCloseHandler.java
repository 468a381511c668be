package com.cymeno.dmt.ui.listeners;

/**
 * Gets a callback when the program stops.
 */
public interface ProgramCloseHandler {
   
   /**
    * Callback method that is called when the program stops.
    * @param reason a String identifying why the program stopped running
    */
   public void programStopped(String reason);
   
}
