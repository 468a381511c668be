/*
 * Declares one hook per form action or state change, so that each UI part can switch its own
 * controls on or off in response; an implementer such as the nearby tab fills in only the hooks it
 * needs and leaves the rest empty.
 */
package com.cymeno.dmt.ui.listeners;

public interface EventEnabler {
   public void enableOnFormCreate();
   public void enableOnChanged();
   public void enableOnSetAssociation();
   
   // Top-level menu actions
   public void enableOnDbConnect();
   public void enableOnDbDisconnect();
   public void enableOnOpenTrip();
   public void enableOnSaveAs();
   public void enableOnBookmark();
   public void enableOnSetEndTime();
   public void enableOnSaveTrip();
   public void enableOnImportDb();
   public void enableOnExportDb();
   public void enableOnQgisOpen();
   public void enableOnQgisClose();
   public void enableOnAnalyzeOpen();
   public void enableOnAnalyzeClose();
   
   // Action buttons
   public void enableOnResetEvent();
   public void enableOnDeleteEvent();
   public void enableOnSaveEvent();
   public void enableOnCloseTrip();
   
   // DropDowns
   public void enableOnTripSelected();
   /**
    * The flag tells the implementer whether an event is now selected; the nearby tab passes it
    * straight to its Search button.
    */
   public void enableOnEventSelected(boolean isEdit);
   public void enableOnEventTypeSelected();
   public void enableOnEventSubTypeSelected();
   
   // Tabs
   public void enableOnSearch();
   public void enableOnRefresh();
   public void enableOnMatchSelected();
   public void enableOnGeocode();

   // Event Associations
   public void enableOnChangeTrip();
   public void enableOnUpdateAssociation();
   
}
