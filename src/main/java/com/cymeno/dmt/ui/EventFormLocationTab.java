/*
 * Builds the location tab of the event form, a panel of labelled text fields over a row of three
 * buttons, and copies data between those fields and an EventRecord in both directions. initialize
 * must run before getTab, setEvent, getEventDataFromTab or any enable hook, since it creates every
 * field and button those methods use. setEvent fills the fields from the record's mobile location
 * and geo data. getEventDataFromTab builds a new GeocodeRecord from the fields and installs it on
 * the record. The EventEnabler hooks switch fields and buttons on or off as the form changes
 * state, and most of the hooks leave this tab untouched.
 */
package com.cymeno.dmt.ui;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.GeocodeRecord;
import com.cymeno.dmt.ui.listeners.EventButtonActionListener;
import com.cymeno.dmt.ui.listeners.EventEnabler;
import com.cymeno.dmt.util.LatLng;
import com.cymeno.dmt.util.LogTranslator;

import java.awt.FlowLayout;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class EventFormLocationTab implements EventEnabler {
	public static final String TAG = EventFormLocationTab.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);
	
	/**
	 * Root panel handed out by getTab; it stays null until initializeTab has run.
	 */
	private JPanel container;
	
	JTextField txtLatLng;
	JTextField txtStore;
	JTextField txtAddress;
	JTextField txtCity;
	JTextField txtState;
	JTextField txtZip;
	JTextField txtCountry;
	JTextField txtCounty;
	JTextField txtUtcOffset;
	
	/**
	 * These three fields and txtLatLng are read-only to the user, but setEvent still fills them
	 * through setText, and getEventDataFromTab reads them back.
	 */
	JTextField txtPlaceId;
	JTextField txtGeocodeLatLng;
	JTextField txtLocationType;
	
	JButton btnGeocode;
	JButton btnUpdateAssoc;
	JButton btnChangeTrip;
	
	public EventFormLocationTab() {
		Log.t(TAG,"EventFormLocationTab()");
	}
	
	public void initialize() {
		Log.t(TAG,"initialize()");
		
		initializeTab();
	}
	
	private void initializeTab() {
		Log.t(TAG,"initializeTab()");
		
		container = new JPanel();

		JPanel locationDetails = new JPanel();
		JPanel buttons1 = new JPanel();
		JPanel buttons2 = new JPanel();		
		
		// The argument sets the column count, which sizes each field's preferred width.
		txtLatLng = new JTextField(20);
		txtStore = new JTextField(20);
		txtAddress = new JTextField(20);
		txtCity = new JTextField(20);
		txtState = new JTextField(20);
		txtZip = new JTextField(20);
		txtCountry = new JTextField(20);			
		txtCounty = new JTextField(20);		
		txtUtcOffset = new JTextField(20);		
		
		txtPlaceId = new JTextField(20);
		txtLocationType = new JTextField(20);
		txtGeocodeLatLng = new JTextField(20);
		
		txtLatLng.setEditable(false);
		txtPlaceId.setEditable(false);
		txtLocationType.setEditable(false);
		txtGeocodeLatLng.setEditable(false);
		
		JLabel latlng = new JLabel("Lat/Long");
		JLabel store = new JLabel("Store");
		JLabel address = new JLabel("Address");
		JLabel city = new JLabel("City");
		JLabel state = new JLabel("State");
		JLabel zip = new JLabel("Zip");
		JLabel country = new JLabel("Country");
		JLabel county = new JLabel("County");
		JLabel utc = new JLabel("Offset");
		JLabel placeid = new JLabel("PlaceId");
		JLabel loctype = new JLabel("LocType");
		JLabel geoll = new JLabel("GeoPos");
			
		// Both arrays list entries in the same order, so the label at each index belongs to the
		// field at that index; a new field must be added to both at the same position.
		JLabel[] labels = {latlng, store, address, city, state, zip, country, county, utc, placeid, loctype, geoll }; 
		JComponent[] fields = {txtLatLng, txtStore, txtAddress, txtCity, txtState, txtZip, txtCountry, txtCounty, txtUtcOffset,
							   txtPlaceId, txtLocationType, txtGeocodeLatLng};
		
		GroupLayout layout = EventForm.prepareGroupLayout(locationDetails, labels, fields);
		locationDetails.setLayout(layout);
		layout.setAutoCreateGaps(true);
				
		btnGeocode = new JButton(EventForm.GEOCODE);
		btnUpdateAssoc = new JButton(EventForm.UPDATE_ASSOC);
		btnChangeTrip = new JButton(EventForm.CHANGE_TRIP);
		// One listener serves all three buttons; a JButton's action command defaults to its text,
		// so each button's events carry its EventForm label string.
		EventButtonActionListener listener = new EventButtonActionListener();
		btnGeocode.addActionListener(listener);
		btnUpdateAssoc.addActionListener(listener);
		btnChangeTrip.addActionListener(listener);
		
		buttons1.setLayout(new FlowLayout());
		buttons1.add(btnGeocode);
		buttons1.add(btnUpdateAssoc);
		buttons1.add(btnChangeTrip);
		
		container.add(locationDetails);
		container.add(buttons1);
		
		// buttons2 gets no buttons here, but the container's bottom edge is tied to it further
		// down.
		buttons2.setLayout(new FlowLayout());
		container.add(buttons2);
		
		// The constraints stack locationDetails, buttons1 and buttons2 top to bottom with 5 px
		// gaps, keep the details 5 px from the left, and centre both button rows.
		SpringLayout eLayout = new SpringLayout();
		container.setLayout(eLayout);

		eLayout.putConstraint(SpringLayout.WEST, locationDetails, 5, SpringLayout.WEST, container);
		eLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, buttons1, 0, SpringLayout.HORIZONTAL_CENTER, container);
		eLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, buttons2, 0, SpringLayout.HORIZONTAL_CENTER, container);
		
		eLayout.putConstraint(SpringLayout.NORTH, locationDetails, 5, SpringLayout.NORTH, container);
		eLayout.putConstraint(SpringLayout.NORTH, buttons1, 5, SpringLayout.SOUTH, locationDetails);
		eLayout.putConstraint(SpringLayout.NORTH, buttons2, 5, SpringLayout.SOUTH, buttons1);

		// Tying the container's east and south edges to its children gives it a preferred size: if
		// the details panel is 300 px wide, the container becomes 5 + 300 + 5 = 310 px wide.
		eLayout.putConstraint(SpringLayout.EAST, container, 5, SpringLayout.EAST, locationDetails);
		eLayout.putConstraint(SpringLayout.SOUTH, container, 5, SpringLayout.SOUTH, buttons2);		
	}
	
	public JPanel getTab() {
		return this.container;
	}		


	/**
	 * Both e.getMobileData() and e.getGeoData() are dereferenced without checks, so neither may be
	 * null; a null or invalid mobile location shows as an empty field.
	 */
	public void setEvent(EventRecord e) {
		Log.t(TAG,"setEvent( " + e + " )");
		
		LatLng llPos = e.getMobileData().getLocation();
		
		if ((llPos == null) || (!llPos.isValid())) {
			txtLatLng.setText("");		
		} else {
			txtLatLng.setText(llPos.getDisplayString());		
		}
	
		txtStore.setText(e.getGeoData().getStore());		
		txtAddress.setText(e.getGeoData().getAddress());		
		txtCity.setText(e.getGeoData().getCity());
        txtState.setText(e.getGeoData().getState());
        txtZip.setText(e.getGeoData().getZip());
        txtCountry.setText(e.getGeoData().getCountry());
        txtCounty.setText(e.getGeoData().getCounty());
        txtUtcOffset.setText(e.getGeoData().getUtcOffset());
       
        txtLocationType.setText(e.getGeoData().getLocationType());
        txtPlaceId.setText(e.getGeoData().getPlaceId());
        // Unlike the mobile position above, the geocoded position gets no null or validity check,
        // so getGeoLocation must return a non-null LatLng.
        txtGeocodeLatLng.setText(e.getGeoData().getGeoLocation().getDisplayString());
	}	
	
	public void getEventDataFromTab(EventRecord er) {
		Log.t(TAG,"getEventDataFromTab( " + er + " )");
		// Starts from GeocodeRecord.EMPTY.copy(), then sets each field from the tab, including the
		// read-only geocode fields that setEvent filled.
		GeocodeRecord gr = GeocodeRecord.EMPTY.copy();

		// Pull the data from the tab into a new geocode record.
		gr.setAddress(txtAddress.getText());
		gr.setStore(txtStore.getText());
		gr.setCity(txtCity.getText());
		gr.setState(txtState.getText());
		gr.setZip(txtZip.getText());
		gr.setCountry(txtCountry.getText());
		gr.setCounty(txtCounty.getText());
		gr.setUtcOffset(txtUtcOffset.getText());
		
		gr.setPlaceId(txtPlaceId.getText());
		gr.setLocationType(txtLocationType.getText());
		// The LatLng is built from the text that setEvent wrote with getDisplayString, or from
		// whatever else the field holds.
		gr.setGeoLocation(new LatLng(txtGeocodeLatLng.getText()));
		
		// Without a mobile position, fall back to the geocoded one.
		if ((er.getMobileData().getLocation() == LatLng.EMPTY)) {
			// The test uses ==, so the fallback runs only when the mobile location is the
			// LatLng.EMPTY instance itself; any other empty or invalid LatLng keeps its value. The
			// position is passed as its display string.
			Log.d(TAG, "Assigning position from geocode...");
			er.getMobileData().setLocation(gr.getGeoLocation().getDisplayString());	
		}
		// Logs the location after any fallback, then repeats the identity test so the log shows
		// whether it still equals LatLng.EMPTY.
		Log.d(TAG,"S: " + er.getMobileData().getLocation() + ", E: " + LatLng.EMPTY + 
				", C: " + (er.getMobileData().getLocation() == LatLng.EMPTY));

		// The tab's GeocodeRecord replaces the record's geo data outright rather than being merged
		// into it.
		er.setGeoData(gr);
	}

	/**
	 * Disables all three buttons and every text field except txtLatLng.
	 */
	@Override
	public void enableOnFormCreate() {
		btnGeocode.setEnabled(false);
		btnChangeTrip.setEnabled(false);
		btnUpdateAssoc.setEnabled(false);
		
		txtStore.setEnabled(false);
		txtAddress.setEnabled(false);
		txtCity.setEnabled(false);
		txtState.setEnabled(false);
		txtZip.setEnabled(false);
		txtCountry.setEnabled(false);
		txtCounty.setEnabled(false);
		txtUtcOffset.setEnabled(false);
		
		txtPlaceId.setEnabled(false);
		txtLocationType.setEnabled(false);
		txtGeocodeLatLng.setEnabled(false);
	}
	
	/**
	 * This state does not change the tab; every other empty hook below likewise leaves the tab as
	 * it is.
	 */
	@Override
	public void enableOnChanged() {
		
	}

	@Override
	public void enableOnDbConnect() {
		
	}

	@Override
	public void enableOnDbDisconnect() {
		
	}

	@Override
	public void enableOnOpenTrip() {
		
	}

	@Override
	public void enableOnSaveAs() {
		
	}

	@Override
	public void enableOnBookmark() {
		
	}

	@Override
	public void enableOnSetEndTime() {
		
	}

	@Override
	public void enableOnSaveTrip() {
		
	}

	@Override
	public void enableOnImportDb() {
		
	}

	@Override
	public void enableOnExportDb() {
		
	}

	@Override
	public void enableOnQgisOpen() {
		
	}

	@Override
	public void enableOnQgisClose() {
		
	}

	@Override
	public void enableOnAnalyzeOpen() {
		
	}

	@Override
	public void enableOnAnalyzeClose() {
		
	}

	@Override
	public void enableOnResetEvent() {
		
	}

	@Override
	public void enableOnDeleteEvent() {
		
	}

	@Override
	public void enableOnSaveEvent() {
		
	}

	/**
	 * Same as enableOnFormCreate for the buttons and address fields, but it leaves txtUtcOffset
	 * and the three geocode fields in their current state.
	 */
	@Override
	public void enableOnCloseTrip() {
		btnGeocode.setEnabled(false);
		btnChangeTrip.setEnabled(false);
		btnUpdateAssoc.setEnabled(false);
		
		txtStore.setEnabled(false);
		txtAddress.setEnabled(false);
		txtCity.setEnabled(false);
		txtState.setEnabled(false);
		txtZip.setEnabled(false);
		txtCountry.setEnabled(false);
		txtCounty.setEnabled(false);
	}

	@Override
	public void enableOnTripSelected() {
		
	}

	/**
	 * The buttons and address fields follow isEventDirty. Update Association also needs the
	 * selected event, taken from the controller, to have a non-empty place id. For example, a
	 * dirty event with an empty place id enables Geocode and Change Trip but not Update
	 * Association.
	 */
	@Override
	public void enableOnEventSelected(boolean isEventDirty) {
		btnGeocode.setEnabled(isEventDirty);
		btnChangeTrip.setEnabled(isEventDirty);
		
		if (isEventDirty) {
			if (!DmtController.getDisplay().getSelectedEvent().getGeoData().getPlaceId().isEmpty())
				btnUpdateAssoc.setEnabled(true);
			else btnUpdateAssoc.setEnabled(false);
		} else {
			btnUpdateAssoc.setEnabled(false);
		}
		
		txtStore.setEnabled(isEventDirty);
		txtAddress.setEnabled(isEventDirty);
		txtCity.setEnabled(isEventDirty);
		txtState.setEnabled(isEventDirty);
		txtZip.setEnabled(isEventDirty);
		txtCountry.setEnabled(isEventDirty);
		txtCounty.setEnabled(isEventDirty);
	}

	@Override
	public void enableOnEventTypeSelected() {
		
	}

	@Override
	public void enableOnEventSubTypeSelected() {
		
	}

	@Override
	public void enableOnSetAssociation() {
		// Unlike enableOnEventSelected, this ignores the dirty state and enables Update
		// Association whenever the selected event has a non-empty place id.
		btnUpdateAssoc.setEnabled(DmtController.getDisplay().getSelectedEvent().getGeoData().getPlaceId().isEmpty() ? false : true);
	}

	@Override
	public void enableOnSearch() {
		
	}

	@Override
	public void enableOnRefresh() {
		
	}

	@Override
	public void enableOnMatchSelected() {
		
	}

	@Override
	public void enableOnGeocode() {
		
	}

	@Override
	public void enableOnChangeTrip() {
		
	}

	@Override
	public void enableOnUpdateAssociation() {
		
	}

}
