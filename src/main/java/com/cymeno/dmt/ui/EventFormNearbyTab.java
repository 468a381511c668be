/*
 * Builds and runs the nearby-locations tab of the event form: a single-selection list of
 * MatchRecord results, Set Association, Search and Refresh buttons, and radius and keyword fields.
 * initialize() must run before any other method, because it fetches the form and creates every
 * component; getTab() then hands the panel to the caller. Results arrive through
 * setNearbyLocations. The list's own selection listener caches the chosen record and toggles Set
 * Association, and the EventEnabler hooks switch the buttons when the form's state changes. Button
 * clicks go to a separate EventButtonActionListener, so this class's own doPerformAction only
 * logs.
 */
package com.cymeno.dmt.ui;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.types.MatchRecord;
import com.cymeno.dmt.ui.listeners.EventButtonActionListener;
import com.cymeno.dmt.ui.listeners.EventEnabler;
import com.cymeno.dmt.ui.listeners.EventFormListener;
import com.cymeno.dmt.util.LogTranslator;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EventFormNearbyTab extends EventFormListener implements
      EventEnabler {
   public static final String TAG = EventFormNearbyTab.class.getSimpleName();
   public static final LogTranslator Log = new LogTranslator(TAG);

   // Data fields
   private JPanel container;
   private JList<MatchRecord> lstMatches;
   /**
    * Cached copy of the last settled list selection; it is null when nothing is selected or after
    * clear(), and it decides whether Set Association is enabled.
    */
   private MatchRecord selectedObject = null;
   
   JButton btnSetAssoc;
   JButton btnSearch;
   JButton btnRefresh;
   JTextField radius;
   JTextField keyword;

   // Lists
   private DefaultListModel<MatchRecord> matchList;
   /**
    * This private field shadows the protected form inherited from EventFormListener, so code in
    * this class reads the instance set in initialize().
    */
   private EventForm form;
   

   public EventFormNearbyTab() {
      Log.t(TAG, "EventFormNearbyTab()");
   }

   /**
    * Overrides the base initialize(): it always reassigns form and rebuilds the whole tab, so a
    * second call replaces the container and list model that callers may already hold.
    */
   public void initialize() {
      Log.t(TAG, "initialize()");
      this.form = DmtController.getDisplay();

      initializeTab();
   }
   
   public void setNearbyLocations(ArrayList<MatchRecord> list) {
      // A null list is treated as empty, so the list is simply cleared.
      int size = (list == null) ? 0 : list.size();
      Log.t(TAG, "setNearbyLocations( " + size + " )");
      
      // Form listeners are switched off while the model is cleared and refilled, then switched
      // back on once it holds the new records.
      form.enableListeners(false);
      
      // Load the list model
      matchList.removeAllElements();
      if (list != null) {
         for (MatchRecord mr : list) {
            matchList.addElement(mr);
         }
      }
      
      Log.d(TAG, "List Size: " + matchList.size() + ", Enabled: " + lstMatches.isEnabled());
      form.enableListeners(true);
   }

   private void initializeTab() {
      Log.t(TAG, "initializeTab()");
      container = new JPanel();
      JPanel buttons = new JPanel();
      JPanel searchFields = new JPanel();

      // Prepare the lists
      matchList = new DefaultListModel<MatchRecord>();
      lstMatches = new JList<MatchRecord>(matchList);
      lstMatches.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // With HORIZONTAL_WRAP and a visible row count of -1, entries flow left to right and wrap to
      // fill the viewport width instead of showing a fixed number of rows.
      lstMatches.setLayoutOrientation(JList.HORIZONTAL_WRAP);
      lstMatches.setVisibleRowCount(-1);
      // This anonymous listener is separate from the EventFormListener subclasses and has no
      // active check of its own.
      lstMatches.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            Log.d(TAG, "ADJ: " + e.getValueIsAdjusting());
            // Only the final event of a selection gesture is handled, so selectedObject is updated
            // once per change rather than on every drag step.
            if (!e.getValueIsAdjusting()) {
               selectedObject = lstMatches.getSelectedValue();
               Log.d(TAG, "OBJECT: " + selectedObject);
               enableOnMatchSelected();
            }
         }

      });
      JScrollPane listScroller = new JScrollPane(lstMatches);
      listScroller.setPreferredSize(new Dimension(250, 200));

      // The button labels double as command strings: EventFormListener.actionPerformed passes
      // getText() on to EventButtonActionListener, which compares it with these same EventForm
      // constants, so changing a label changes the command.
      btnSetAssoc = new JButton(EventForm.SET_ASSOC);
      btnSearch = new JButton(EventForm.SEARCH);
      btnRefresh = new JButton(EventForm.REFRESH);
      buttons.setLayout(new FlowLayout());
      buttons.add(btnSetAssoc);
      buttons.add(btnSearch);
      buttons.add(btnRefresh);

      // Set up a listener
      EventButtonActionListener listener = new EventButtonActionListener();
      // One shared listener instance serves all three buttons and tells them apart only by their
      // label text.
      btnSetAssoc.addActionListener(listener);
      btnSearch.addActionListener(listener);
      btnRefresh.addActionListener(listener);

      // Search fields
      radius = new JTextField(5);
      // The radius is typed as free text in meters, with 100 as the default.
      radius.setToolTipText("How far abroad to search (meters)");
      radius.setText("100");
      keyword = new JTextField(20);

      JLabel[] labels = new JLabel[] { new JLabel("Radius"),
            new JLabel("Keyword") };
      JComponent[] fields = new JComponent[] { radius, keyword };
      GroupLayout glayout = EventForm.prepareGroupLayout(searchFields, labels,
            fields);
      searchFields.setLayout(glayout);
      glayout.setAutoCreateGaps(true);

      container.add(listScroller);
      container.add(buttons);
      container.add(searchFields);

      // Lay everything out in the container
      SpringLayout layout = new SpringLayout();
      // Stacks the parts with 5-pixel gaps: the list is centred and 5 px from the top, the button
      // row sits 5 px below the list and 5 px from the left edge, and the search fields sit 5 px
      // below the buttons.
      container.setLayout(layout);
      layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, listScroller, 0,
            SpringLayout.HORIZONTAL_CENTER, container);
      layout.putConstraint(SpringLayout.WEST, buttons, 5, SpringLayout.WEST,
            container);
      layout.putConstraint(SpringLayout.NORTH, listScroller, 5,
            SpringLayout.NORTH, container);
      layout.putConstraint(SpringLayout.NORTH, buttons, 5, SpringLayout.SOUTH,
            listScroller);
      layout.putConstraint(SpringLayout.NORTH, searchFields, 5,
            SpringLayout.SOUTH, buttons);

      // Ties the container's east edge to 5 px right of the button row, so the panel's width
      // follows the buttons rather than the list.
      layout.putConstraint(SpringLayout.EAST, container, 5, SpringLayout.EAST,
            buttons);
   }

   public JPanel getTab() {
      return this.container;
   }

   /**
    * Returns the raw field text, which may be empty or non-numeric; any parsing is left to the
    * caller.
    */
   public String getRadius() {
      return this.radius.getText();
   }

   public String getKeyword() {
      return this.keyword.getText();
   }

   public MatchRecord getSelectedObject() {
      return this.selectedObject;
   }

   public JButton getSearchButton() {
      return this.btnSearch;
   }
   
   /**
    * Forgets only the cached record; the list model and the JList's highlighted row stay as they
    * are.
    */
   public void clear() {
      this.selectedObject = null;
   }

   // ::: EVENT ENABLING METHODS :::
   @Override
   public void enableOnFormCreate() {
      btnSetAssoc.setEnabled(false);
      btnSearch.setEnabled(false);
      btnRefresh.setEnabled(false);
   }

   @Override
   public void enableOnChanged() {
      // Do nothing
   }

   @Override
   public void enableOnDbConnect() {
      // Do nothing
   }

   @Override
   public void enableOnDbDisconnect() {
      // Do nothing
   }

   @Override
   public void enableOnOpenTrip() {
      // Do nothing
   }

   @Override
   public void enableOnSaveAs() {
      // Do nothing
   }

   @Override
   public void enableOnBookmark() {
      // Do nothing
   }

   @Override
   public void enableOnSetEndTime() {
      // Do nothing
   }

   @Override
   public void enableOnSaveTrip() {
      // Do nothing
   }

   @Override
   public void enableOnImportDb() {
      // Do nothing
   }

   @Override
   public void enableOnExportDb() {
      // Do nothing
   }

   @Override
   public void enableOnQgisOpen() {
      // Do nothing
   }

   @Override
   public void enableOnQgisClose() {
      // Do nothing
   }

   @Override
   public void enableOnAnalyzeOpen() {
      // Do nothing
   }

   @Override
   public void enableOnAnalyzeClose() {
      // Do nothing
   }
   

   @Override
   public void enableOnResetEvent() {
      // Do nothing
   }

   @Override
   public void enableOnDeleteEvent() {
      // Do nothing
   }

   @Override
   public void enableOnSaveEvent() {
      // Do nothing
   }

   @Override
   public void enableOnCloseTrip() {
      // Closing a trip disables Set Association and Search but leaves Refresh as it is.
      btnSetAssoc.setEnabled(false); 
      btnSearch.setEnabled(false);
   }

   @Override
   public void enableOnTripSelected() {
      // Do nothing
   }

   @Override
   public void enableOnEventSelected(boolean selected) {
      btnSearch.setEnabled(selected);
   }


   @Override
   public void enableOnEventTypeSelected() {
      // Do nothing
   }

   @Override
   public void enableOnEventSubTypeSelected() {
      // Do nothing
   }

   @Override
   public void enableOnSetAssociation() {
      // Once an association is set, the cached match is dropped and Set Association stays off
      // until a new match is selected.
      this.clear();
      btnSetAssoc.setEnabled(false);
   }

   @Override
   public void enableOnSearch() {
      // Do nothing
   }

   @Override
   public void enableOnRefresh() {
      // Do nothing
   }

   @Override
   public void enableOnMatchSelected() {
      // Enabled only while a record is cached: picking an entry turns it on, and a selection
      // change to nothing turns it off.
      this.btnSetAssoc.setEnabled((selectedObject != null));
   }

   @Override
   public void enableOnGeocode() {
      // Do nothing
   }
   
   @Override
   public void enableOnChangeTrip() {
      // Do nothing
   }

   @Override
   public void enableOnUpdateAssociation() {
      // Do nothing
   }

   @Override
   protected void doPerformAction(final String command) {
      Log.t(TAG, "doPerformAction( " + command + " )");

   }

}
