/*
 * Builds and drives the main Swing window for editing trips and their events: combos for trip,
 * event, type and subtype, date and end-time fields, a notes area, a Details and a Search tab, and
 * a row of buttons. User choices reach the on...Select methods and the action methods, which ask
 * DmtController to create, open, save, geocode or delete records and then push the results back
 * through setTripList, setEventList and the select... methods. Two flags, eventChanged and
 * tripChanged, record unsaved edits, and most actions that would drop them ask first through
 * isChangeDiscardable. Programmatic combo changes are wrapped in enableListeners(false) and
 * enableListeners(true), and each enableOn... method passes a state change to the menu and both
 * tabs before setting this form's own controls. The form must be constructed, then initialize()
 * called once, before display().
 */
package com.cymeno.dmt.ui;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.geocode.Geocoder;
import com.cymeno.dmt.types.DistanceRecord;
import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.EventRecordDisplayItem;
import com.cymeno.dmt.types.EventSubType;
import com.cymeno.dmt.types.EventSubTypeDisplayItem;
import com.cymeno.dmt.types.EventType;
import com.cymeno.dmt.types.EventTypeDisplayItem;
import com.cymeno.dmt.types.MatchRecord;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.types.TripDbRecordDisplayItem;
import com.cymeno.dmt.ui.listeners.EventButtonActionListener;
import com.cymeno.dmt.ui.listeners.EventEnabler;
import com.cymeno.dmt.ui.listeners.EventFormListener;
import com.cymeno.dmt.ui.listeners.EventFormSelectionListener;
import com.cymeno.dmt.ui.listeners.EventKeyListener;
import com.cymeno.dmt.ui.listeners.ProgramCloseHandler;
import com.cymeno.dmt.util.DmtProperties;
import com.cymeno.dmt.util.ExternalProgram;
import com.cymeno.dmt.util.LogTranslator;
import com.cymeno.shared.types.LocationRecord;

import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * Serves as the window listener of its own frame, as the EventEnabler whose enableOn methods pass
 * state changes on to the menu and tabs, and as the ProgramCloseHandler told when an external
 * program ends.
 */
public class EventForm extends WindowAdapter implements EventEnabler, ProgramCloseHandler
{
	// Components
	private JFrame frame;
	private JTabbedPane tabbedPane;
	private JPanel eventPane;
	private JPanel controlPane;
	// Objects
	private DmtController controller;
	private EventFormMenu eventMenu;
	private EventFormLocationTab locationTab;
	private EventFormNearbyTab nearbyTab;
	private EventDialogs dialogs;
	// Event Objects
	private JComboBox<TripDbRecordDisplayItem> cbTrip;
	/**
	 * Laid out like cbTrip: EMPTY at 0, NEW at 1, then the trip's events in list order.
	 */
	private JComboBox<EventRecordDisplayItem> cbEvent;
	private JTextField txtDate;
	private JComboBox<EventTypeDisplayItem> cbEventType;
	private JComboBox<EventSubTypeDisplayItem> cbEventSubType;
	private JTextField txtEndTime;
	private JTextArea txtNotes;
	private JButton btnSave;
	private JButton btnReset;
	private JButton btnDelete;
	private JButton btnClose;
	/**
	 * Shows the text of the last setMessage call.
	 */
	private JLabel msgLabel;
	// Variables
	private boolean eventChanged;
	/**
	 * Set by trip-level changes such as a new trip, a new event or a deleted event. Together with
	 * eventChanged, which marks edits to the shown event, it decides whether discarding actions
	 * ask first.
	 */
	private boolean tripChanged;
	/**
	 * The record whose values currently fill the fields. onEventSelect uses it to move the combo
	 * back when the user keeps pending edits. It starts as EMPTY.
	 */
	private EventRecord shownEvent = EventRecord.EMPTY;
	// Constants
	public static final String TAG = EventForm.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator( EventForm.TAG );
	public static final String DEFAULT_TEXT = "- -";
	public static final String GEOCODE = "Geocode";
	public static final String UPDATE_ASSOC = "Update";
	public static final String CHANGE_TRIP = "Move Trip";
	public static final String SET_ASSOC = "Assign";
	public static final String SEARCH = "Search";
	public static final String REFRESH = "Refresh";
	public static final String SAVE = "Save";
	public static final String RESET = "Reset";
	public static final String DELETE = "Delete";
	/**
	 * btnClose's label switches between EXIT, when no trip is open, and CLOSE, when a trip is
	 * open, in the enable methods.
	 */
	public static final String CLOSE = "Close";
	public static final String EXIT = " Exit";
	/**
	 * Read from the properties once, when the class loads. programStopped compares the ended
	 * command with this same string.
	 */
	public static final String QGIS_PROGRAM = DmtProperties.getProperty( "gis.qgis.command" );
	public static final String ANALYZE_PROGRAM = "/usr/bin/XXX";
	
	////////////////////////////////
	// Constructor(s)
	////////////////////////////////
	
	public EventForm()
	{
		Log.t( TAG, "EventForm()" );
		
		// Created here rather than in initializeControls, so setMessage works from construction
		// on.
		msgLabel = new JLabel( "Initializing Gui..." );
		// The menu and tabs are created now but get their components only in initialize().
		eventMenu = new EventFormMenu();
		locationTab = new EventFormLocationTab();
		nearbyTab = new EventFormNearbyTab();
		// Frameless until initialize(), so a startup error (no database) can already be shown
		dialogs = new EventDialogs( frame );
	}
	
	////////////////////////////////
	// Initialization
	////////////////////////////////

	public void initialize()
	{
		Log.t( TAG, "initialize()" );
		
		// Order matters. The tabs must be initialized before initializeTabbedPanels asks for their
		// panels. The event pane, the tabbed pane, the control pane and the frame must all exist
		// before initializeComponents places them in the content pane.
		controller = DmtController.getInstance();
		eventMenu.initialize();
		locationTab.initialize();
		nearbyTab.initialize();
		initializeEvent();
		initializeTabbedPanels();
		initializeControls();
		initializeFrame();
		initializeComponents();
	}
	
	private void initializeTabbedPanels()
	{
		Log.t( TAG, "initializeTabbedPanels()" );
		
		// Tab 0 is Details and tab 1 is Search. geocodeLocation, updateAssociation, setAssociation
		// and enableOnSearch switch tabs by these indexes, so any new or reordered tab must keep
		// them in step.
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab( "Details", null, locationTab.getTab(), null );
		tabbedPane.setMnemonicAt( 0, KeyEvent.VK_1 );
		tabbedPane.addTab( "Search", null, nearbyTab.getTab(), null );
		tabbedPane.setMnemonicAt( 1, KeyEvent.VK_2 );
	}
	
	private void initializeFrame()
	{
		Log.t( TAG, "initializeFrame()" );
		
		frame = new JFrame( "CymeNo - Data Management" );
		// Closing the window does nothing by itself. windowClosing sends the request to the
		// controller's exit path, where it can still be cancelled.
		frame.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		frame.addWindowListener( this );
		// Keys go to the focused field, never to the frame itself, so the frame's released keys
		// are passed to the key listener from the focus manager, unless the focused field used the
		// press itself (Tab still cycles the tabs).
		final EventKeyListener keys = new EventKeyListener();
		// A one-element array serves as a mutable holder the lambda can write, since captured
		// locals must be effectively final. It remembers whether the last key press was consumed.
		final boolean[] used = new boolean[1];
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor( e -> {
			if ( e.getID() == KeyEvent.KEY_PRESSED )
			{
				used[0] = e.isConsumed();
			}
			else if ( ( e.getID() == KeyEvent.KEY_RELEASED ) && frame.isFocused()
					&& ( !used[0] || ( e.getKeyCode() == KeyEvent.VK_TAB ) ) )
			{
				keys.keyReleased( e );
			}
			// Returning false lets further post-processors see the event too.
			return false;
		} );
		frame.setJMenuBar( eventMenu );
		// Recreated with the frame that now exists, so later dialogs have a parent window.
		dialogs = new EventDialogs( frame );
	}
	
	private void initializeComponents()
	{
		Log.t( TAG, "initializeComponents()" );
		
		// Constrain Layout
		final SpringLayout layout = new SpringLayout();
		final Container content = frame.getContentPane();
		// Add items
		content.add( eventPane );
		content.add( tabbedPane );
		content.add( controlPane );
		content.setLayout( layout );
		// Horizontal
		layout.putConstraint( SpringLayout.WEST, eventPane, 5, SpringLayout.WEST, content );
		layout.putConstraint( SpringLayout.WEST, tabbedPane, 5, SpringLayout.WEST, content );
		layout.putConstraint( SpringLayout.WEST, controlPane, 5, SpringLayout.WEST, content );
		// Vertical
		layout.putConstraint( SpringLayout.NORTH, eventPane, 5, SpringLayout.NORTH, content );
		layout.putConstraint( SpringLayout.NORTH, tabbedPane, 5, SpringLayout.SOUTH, eventPane );
		layout.putConstraint( SpringLayout.NORTH, controlPane, 5, SpringLayout.SOUTH, tabbedPane );
		// Bottom right
		layout.putConstraint( SpringLayout.EAST, content, 5, SpringLayout.EAST, controlPane );
		layout.putConstraint( SpringLayout.EAST, content, 5, SpringLayout.EAST, eventPane );
		layout.putConstraint( SpringLayout.SOUTH, content, 5, SpringLayout.SOUTH, controlPane );
	}
	
	private void initializeEvent()
	{
		Log.t( TAG, "initializeEvent()" );
		
		eventPane = new JPanel();
		final JPanel eventDetails = new JPanel();
		// Labels & Fields
		final JLabel trip = new JLabel( "Trip" );
		final JLabel event = new JLabel( "Event" );
		final JLabel date = new JLabel( "Date/Time" );
		final JLabel type = new JLabel( "Type" );
		final JLabel subtype = new JLabel( "Subtype" );
		final JLabel endtime = new JLabel( "EndTime" );
		// labels and fields are matched by index: label i is laid out in the same row as field i.
		final JLabel labels[] = new JLabel[6];
		labels[0] = trip;
		labels[1] = event;
		labels[2] = date;
		labels[3] = type;
		labels[4] = subtype;
		labels[5] = endtime;
		cbTrip = new JComboBox<TripDbRecordDisplayItem>();
		cbEvent = new JComboBox<EventRecordDisplayItem>();
		txtDate = new JTextField( 20 );
		cbEventType = new JComboBox<EventTypeDisplayItem>();
		cbEventSubType = new JComboBox<EventSubTypeDisplayItem>();
		txtEndTime = new JTextField( 20 );
		txtNotes = new JTextArea( 2, 25 );
		// Items
		final JComponent fields[] = new JComponent[6];
		fields[0] = cbTrip;
		fields[1] = cbEvent;
		fields[2] = txtDate;
		fields[3] = cbEventType;
		fields[4] = cbEventSubType;
		fields[5] = txtEndTime;
		// Add Listeners
		EventFormSelectionListener listener = new EventFormSelectionListener();
		cbTrip.addItemListener( listener );
		cbEvent.addItemListener( listener );
		cbEventType.addItemListener( listener );
		cbEventSubType.addItemListener( listener );
		final GroupLayout layout = prepareGroupLayout( eventDetails, labels, fields );
		eventDetails.setLayout( layout );
		layout.setAutoCreateGaps( true );
		
		// Text Area
		final JLabel notes = new JLabel( "Notes" );
		// The notes area sits in a scroll pane, so text beyond its 2 rows and 25 columns can be
		// scrolled.
		final JScrollPane scroll = new JScrollPane( txtNotes );
		eventPane.add( eventDetails );
		eventPane.add( notes );
		eventPane.add( scroll );
		// Coordinate Vertical Order
		final SpringLayout eLayout = new SpringLayout();
		eventPane.setLayout( eLayout );
		eLayout.putConstraint( SpringLayout.WEST, notes, 5, SpringLayout.WEST, eventPane );
		eLayout.putConstraint( SpringLayout.WEST, eventDetails, 5, SpringLayout.WEST, eventPane );
		eLayout.putConstraint( SpringLayout.WEST, scroll, 5, SpringLayout.WEST, eventPane );
		eLayout.putConstraint( SpringLayout.NORTH, eventDetails, 5, SpringLayout.NORTH, eventPane );
		eLayout.putConstraint( SpringLayout.NORTH, notes, 5, SpringLayout.SOUTH, eventDetails );
		eLayout.putConstraint( SpringLayout.NORTH, scroll, 5, SpringLayout.SOUTH, notes );
        // Bottom right
		eLayout.putConstraint( SpringLayout.EAST, eventPane, 5, SpringLayout.EAST, scroll );
		eLayout.putConstraint( SpringLayout.SOUTH, eventPane, 5, SpringLayout.SOUTH, scroll );
	}

	
	/*
	 * Input arrays ONLY and must contain matching objects (non-NULL)
	 */
	public static GroupLayout prepareGroupLayout( JPanel panel, JLabel[] labels, JComponent[] fields )
	{
		Log.t( TAG, "prepareGroupLayout( <JPanel>, JLabel[], JComponent[] )" );
		
		// Lays out two columns. The labels go in a trailing-aligned group so they line up on the
		// right, and the fields go in a second group. Each row is a parallel vertical group of one
		// label and one field. Fields get a minimum, preferred and maximum height all equal to
		// their preferred size, so they never stretch vertically. The loop runs over
		// labels.length, so fields needs at least that many entries and any extra fields are not
		// placed. Empty arrays give an empty layout.
		final GroupLayout layout = new GroupLayout( panel );
		// Horizontal
		final GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup();
		final GroupLayout.Group labelGroup = layout.createParallelGroup( GroupLayout.Alignment.TRAILING );
		hGroup.addGroup( labelGroup );
		final GroupLayout.Group fieldGroup = layout.createParallelGroup();
		hGroup.addGroup( fieldGroup );
		layout.setHorizontalGroup( hGroup );
		// Vertical
		final GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();
		layout.setVerticalGroup( vGroup );
		
		int p = GroupLayout.PREFERRED_SIZE;
		
		for ( int i = 0; i < labels.length; i++ )
		{
			labelGroup.addComponent( labels[i] );
			fieldGroup.addComponent( fields[i] );
			vGroup.addGroup( layout.createParallelGroup()
						.addComponent( labels[i] ).addComponent( fields[i], p, p, p ) );
		}
		
		return( layout );
	}
	
	private void initializeControls()
	{
		Log.t( TAG, "initializeControls()" );
		
		controlPane = new JPanel();
		final JPanel controls = new JPanel();
		// Buttons
		btnSave = new JButton( SAVE );
		btnReset = new JButton( RESET );
		btnDelete = new JButton( DELETE );
		btnClose = new JButton( CLOSE );
		// Listener
		EventButtonActionListener listener = new EventButtonActionListener();
		btnSave.addActionListener( listener );
		btnReset.addActionListener( listener );
		btnDelete.addActionListener( listener );
		btnClose.addActionListener( listener );
		// Add Buttons
		controls.add( btnSave );
		controls.add( btnReset );
		controls.add( btnDelete );
		controls.add( btnClose );
		// The buttons sit in their own panel, so the message label can take a row below them.
		controlPane.add( controls );
		controlPane.add( msgLabel );
		// Coordinate Layout
		final SpringLayout eLayout = new SpringLayout();
		controlPane.setLayout( eLayout );
		// Horizontal
		eLayout.putConstraint( SpringLayout.WEST, controls, 5, SpringLayout.WEST, controlPane );
		eLayout.putConstraint( SpringLayout.WEST, msgLabel, 5, SpringLayout.WEST, controlPane );
		// Vertical
		eLayout.putConstraint( SpringLayout.NORTH, controls, 5, SpringLayout.NORTH, controlPane );
		eLayout.putConstraint( SpringLayout.NORTH, msgLabel, 5, SpringLayout.SOUTH, controls );
		// Bottom right
		eLayout.putConstraint( SpringLayout.EAST, controlPane, 5, SpringLayout.EAST, controls );
		eLayout.putConstraint( SpringLayout.SOUTH, controlPane, 5, SpringLayout.SOUTH, msgLabel );
	}

	////////////////////////////////
	// Public Methods
	////////////////////////////////
	
	/**
	 * Display the GUI form
	 */
	public void display()
	{
		Log.t( TAG, "display()" );
		
		// Sets the starting enable state before the frame is shown. initialize() must have run
		// first, since this touches the buttons and combos it creates. The size is fixed and
		// resizing is off, so the content must fit 350 by 750.
		enableOnFormCreate();
		frame.setSize( 350, 750 ); // width, height
		frame.setResizable( false );
		frame.setVisible( true );
    }
	
	/**
	 * Sets a flag held by EventFormListener. This class calls it with false before each
	 * programmatic combo change and with true after it. The flag does not nest: an inner call with
	 * true, such as the one reached from setTripList through selectTrip and setEventList, turns
	 * listeners back on before the outer caller does.
	 */
	public void enableListeners( boolean enable )
	{
		Log.t( TAG, "enableListeners( " + enable + " )" );
		
		EventFormListener.setActive( enable );
	}
	
	public JFrame getFrame()
	{
		return( frame );
	}
	
	public EventFormMenu getMenu()
	{
		return( eventMenu );
	}
	
	public JTabbedPane getTabbedPane()
	{
		return( tabbedPane );
	}
	
	public EventFormLocationTab getLocationTab()
	{
		return( locationTab );
	}
	
	public EventFormNearbyTab getNearbyTab()
	{
		return( nearbyTab );
	}
	
	public EventDialogs getDialogs()
	{
		return( dialogs );
	}
	
	public JComboBox<EventRecordDisplayItem> getEventCombo()
	{
		return( cbEvent );
	}
	
	public JButton getSaveButton()
	{
		return( btnSave );
	}
	
	public boolean isEventChanged()
	{
		return( eventChanged );
	}
	
	public boolean isTripChanged()
	{
		return( tripChanged );
	}
	
	/**
	 * Sets both flags to the same value.
	 */
	public void setChanged( boolean c )
	{
		eventChanged = c;
		tripChanged = c;
	}
	
	/**
	 * tag is the caller's log tag. The message is logged under it and shown in the label below the
	 * buttons.
	 */
	public void setMessage( String tag, String message )
	{
		Log.d( tag, "Message: " + message );
		msgLabel.setText( message );
	}
	
	/**
	 * Returns TripDbRecord.EMPTY instead of null when the combo has no selection, for example
	 * while it is still empty, so callers can compare against the sentinel.
	 */
	public TripDbRecord getSelectedTrip()
	{
		TripDbRecordDisplayItem tdi = (TripDbRecordDisplayItem) cbTrip.getSelectedItem();
		if ( tdi == null )
		{
			Log.d( TAG, "getSelectedTrip(): No Trip selected" );
			return( TripDbRecord.EMPTY );
		}
		return( tdi.getRecord() );
	}
	
	/**
	 * Uses the same EMPTY fallback as getSelectedTrip; the next two getters follow the same
	 * pattern for types and subtypes.
	 */
	public EventRecord getSelectedEvent()
	{
		EventRecordDisplayItem edi = (EventRecordDisplayItem) cbEvent.getSelectedItem();
		if ( edi == null )
		{
			Log.d( TAG, "getSelectedEvent(): No Event selected" );
			return( EventRecord.EMPTY );
		}
		return( edi.getRecord() );
	}
	
	public EventType getSelectedEventType()
	{
		EventTypeDisplayItem edi = (EventTypeDisplayItem) cbEventType.getSelectedItem();
		if ( edi == null )
		{
			Log.d( TAG, "getSelectedEvent(): No EventType selected" );
			return( EventType.EMPTY );
		}
		return( edi.getType() );
	}
	
	public EventSubType getSelectedEventSubType()
	{
		EventSubTypeDisplayItem edi = (EventSubTypeDisplayItem) cbEventSubType.getSelectedItem();
		if ( edi == null )
		{
			Log.d( TAG, "getSelectedEvent(): No EventSubType selected" );
			return( EventSubType.EMPTY );
		}
		return( edi.getType() );
	}
	
	private void selectTrip( TripDbRecord t )
	{
		Log.t( TAG, "selectTrip( " + t + " )" );
		
		if ( tripChanged )
		{
			tripChanged = dialogs.yesNoDialog(
					"Changes will be lost. Do you wish to continue?",
					"Unsaved Data"
					);
		}
		// Both flags are cleared before setEventList, whose own selectEvent(EMPTY) would otherwise
		// ask about event edits a second time. t.getList() supplies the events shown for the trip,
		// and selectTripPart then moves the trip combo with listeners switched off.
		tripChanged = false;
		eventChanged = false;
		setEventList( t.getList() );
		selectTripPart( t );
		if ( t == TripDbRecord.EMPTY )
		{
			setMessage( TAG, "Form Reset!" );
		}
		else
		{
			setMessage( TAG, "Trip " + t.getTripName() + " selected!" );
		}
	}
	
	/**
	 * If no entry matches, the trip combo keeps its current selection.
	 */
	private void selectTripPart( TripDbRecord t )
	{
		Log.t( TAG, "selectTripPart( " + t + " )" );
		
		// Records are matched by id (by name without one) and by the name shown, so a reloaded list
		// still finds t, and an opened trip is not taken for its stored twin.
		for ( int i = 0; i < cbTrip.getItemCount(); i++ )
		{
			TripDbRecord r = cbTrip.getItemAt( i ).getRecord();
			if ( t.matches( r ) && t.getTripName().equals( r.getTripName() ) )
			{
				Log.d( TAG, "Matched [" + i + "]" );
				enableListeners( false );
				cbTrip.setSelectedIndex( i );
				enableListeners( true );
				break;
			}
		}
	}
	
	private void selectEvent( EventRecord e )
	{
		Log.t( TAG, "selectEvent( " + e + " )" );
		
		// Pending edits are dropped only after confirmation. If the user declines, the fields and
		// shownEvent stay as they were.
		if ( eventChanged && !isChangeDiscardable() )
		{
			setMessage( TAG, "Event update cancelled!" );
			return;
		}
		eventChanged = false;
		selectEventPart( e );
		// Recorded after the combo moves, so onEventSelect can return to this event if a later
		// change is declined.
		shownEvent = e;
		txtDate.setText( LocationRecord.getSqlDateString( e.getMobileData().getDate() ) );
		// Order matters. selectEventType reloads the subtype list and resets the subtype to EMPTY,
		// so the event's own subtype must be selected after it, not before.
		selectEventType( e.getEventSubType().getType() );
		selectEventSubType( e.getEventSubType() );
		txtEndTime.setText( LocationRecord.getSqlDateString( e.getMobileData().getEndTime() ) );
		txtNotes.setText( displayNotes( e ) );
		parseNotes();
		locationTab.setEvent( e );
		nearbyTab.clear();
		// EMPTY leaves the event fields disabled; any other record, NEW included, enables editing.
		enableOnEventSelected( ( e != EventRecord.EMPTY ) );
		setMessage( TAG, "Event " + e.getDescription() + " selected!" );
	}

	/**
	 * If no entry matches, the event combo stays where it was.
	 */
	private void selectEventPart( EventRecord e )
	{
		Log.t( TAG, "selectEventPart( " + e + " )" );
		
		for ( int i = 0; i < cbEvent.getItemCount(); i++ )
		{
			// A stored event is found by its id in a reloaded list, any other by identity
			EventRecord r = cbEvent.getItemAt( i ).getRecord();
			if ( ( e.getEventId() != 0 ) ? e.matches( r ) : ( r == e ) )
			{
				Log.d( TAG, "Matched [" + i + "]" );
				enableListeners( false );
				cbEvent.setSelectedIndex( i );
				enableListeners( true );
				break;
			}
		}
	}
	
	public void selectEventType( EventType type )
	{
		Log.t( TAG, "selectEventType( " + type + " )" );
		
		// When the type is EMPTY or has no name, the combo is moved to index 0, the EMPTY entry
		// added first by setEventTypeList; before any list is set (started without the database)
		// the combo is empty and nothing is selected. The matching loop below still runs afterwards.
		if ( ( type == EventType.EMPTY ) || type.getName().isEmpty() )
		{
			Log.d( TAG, "Selecting EMPTY record" );
			enableListeners( false );
			cbEventType.setSelectedIndex( cbEventType.getItemCount() > 0 ? 0 : -1 );
			enableListeners( true );
		}
		for ( int i = 0; i < cbEventType.getItemCount(); i++ )
		{
			if ( cbEventType.getItemAt( i ).getType().matches( type ) )
			{
				Log.d( TAG, "Matched " + ( cbEventType.getItemAt( i ).getType() ) );
				enableListeners( false );
				cbEventType.setSelectedIndex( i );
				enableListeners( true );
				break;
			}
		}
		// Asks the controller to reload the subtypes for this type, then sets the subtype combo to
		// the EMPTY entry, so a subtype of the previous type is not kept.
		controller.updateEventSubTypeList( type );
		selectEventSubType( EventSubType.EMPTY );
		enableOnEventTypeSelected();
		setMessage( TAG, "EventType " + type.getName() + " selected!" );
	}
	
	/**
	 * Selects the first entry whose type matches; with no match, the combo keeps its selection.
	 * Only the filtered list built by setEventSubTypeList is searched, so a subtype of a different
	 * parent type is not found.
	 */
	public void selectEventSubType( EventSubType type )
	{
		Log.t( TAG, "selectEventSubType( " + type + " )" );

		Log.d( TAG, "Number of subtypes: " + cbEventSubType.getItemCount() );

		for ( int i = 0; i < cbEventSubType.getItemCount(); i++ )
		{
			Log.d( TAG, "Comparing " + cbEventSubType.getItemAt(i).getType() + " to " + type );
			if ( cbEventSubType.getItemAt( i ).getType().matches( type ) )
			{
				enableListeners( false );
				cbEventSubType.setSelectedIndex( i );
				enableListeners( true );
				break;
			}
		}
		enableOnEventSubTypeSelected();
		setMessage( TAG, "EventSubType " + type.getName() + " selected!" );
	}
	
	public EventRecord getEventDataFromForm()
	{
		// Builds the edited record on the copy returned by copy(), so the listed record is
		// replaced only when the controller saves. The trip id, subtype, description and notes
		// come from the form; parseNotes splits the description and notes out of the notes area.
		EventRecord er = getSelectedEvent().copy();
		// Update fields with form data
		er.setTripId( getSelectedTrip().getTripId() );
		er.setEventSubType( getSelectedEventSubType() );
		String[] txt = parseNotes();
		er.setDescription( txt[0] );
		er.setNotes( txt[1] );
		
		// Merge date information
		boolean dateParsed = false;
		try
		{
			// Only a stored event (id not 0) takes its date from the date field; a new one keeps
			// the date it already has.
			if ( er.getEventId() != 0 )
			{
				Date date = LocationRecord.parseDate( txtDate.getText() );
				er.getMobileData().setDate( date );
			}
			// dateParsed turns true once the date step passes, so a failure after it can only come
			// from the end time, and the error message names the right field.
			dateParsed = true;
			String endTime = txtEndTime.getText();
			// An empty end-time field leaves the copied end time unchanged.
			if ( !endTime.isEmpty() )
			{
				Date eTime = LocationRecord.parseDate( endTime );
				er.getMobileData().setEndTime( eTime );
			}
		}
		catch ( ParseException e )
		{
			// After a failed parse the error is reported and the method goes on. The record is
			// returned with the fields set before the failure, and the location tab still merges
			// its data in. A NumberFormatException is handled the same way.
			if ( dateParsed )
			{
				DmtController.setError( TAG, "Failed to prepare End Time - " + e );
			}
			else
			{
				DmtController.setError( TAG, "Failed to prepare Date - " + e );
			}
		}
		catch ( NumberFormatException e )
		{
			if ( dateParsed )
			{
				DmtController.setError( TAG, "Failed to prepare End Time - " + e );
			}
			else
			{
				DmtController.setError( TAG, "Failed to prepare Date - " + e );
			}
		}
		// Merge location information
		locationTab.getEventDataFromTab( er );

		return( er );
	}
	
	public boolean exitApplication()
	{
		Log.t( TAG, "exitApplication()" );
		
		boolean close = true;
		
		// A change recorded on the trip record itself counts as well as the two flags, and any of
		// them makes the exit ask. The return value is true only when the frame has been disposed.
		TripDbRecord trip = getSelectedTrip();
		if ( ( trip.isChanged() || eventChanged || tripChanged ) && !isChangeDiscardable() )
		{
			setMessage( TAG, "Exit cancelled" );
			close = false;
		}
		// The event flag is cleared only when the exit goes ahead, so a cancelled exit keeps the
		// event edits marked.
		if ( close )
		{
			eventChanged = false;
			frame.dispose();
		}
		return( close );
	}
	
	/**
	 * With DO_NOTHING_ON_CLOSE set, this is the only reaction to the window's close button, and
	 * the controller's exit path decides whether to close.
	 */
	@Override
	public void windowClosing( WindowEvent e )
	{
		Log.t( TAG, "windowClosing( <WindowEvent> )" );
		controller.exitProgram();
	}
	
	/**
	 * Rebuilds the trip combo as EMPTY, NEW, then the given trips in order; for example, three
	 * trips give five entries. list must not be null, since its size is logged first. Selecting
	 * EMPTY at the end clears both flags and reloads the event list from the EMPTY trip.
	 */
	public void setTripList( ArrayList<TripDbRecord> list )
	{
		Log.t( TAG, "setTripList( " + list.size() + " )" );
		
		enableListeners( false );
		cbTrip.removeAllItems();
		cbTrip.addItem( new TripDbRecordDisplayItem( TripDbRecord.EMPTY ) );
		cbTrip.addItem( new TripDbRecordDisplayItem( TripDbRecord.NEW ) );
		for( TripDbRecord r : list )
		{
			cbTrip.addItem( new TripDbRecordDisplayItem( r ) );
		}
		Log.d( TAG, "Number of Trips: " + cbTrip.getItemCount() );
		selectTrip( TripDbRecord.EMPTY );
		enableListeners( true );
	}
	
	/**
	 * Uses the same layout as the trip combo: EMPTY at 0, NEW at 1, then the events in list order.
	 * setEndTime relies on this order when it takes the next entry as the following event.
	 * selectEvent(EMPTY) then clears the fields, asking first if event edits are pending.
	 */
	public void setEventList( ArrayList<EventRecord> list )
	{
		Log.t( TAG, "setEventList( " + list.size() + " )" );
		
		enableListeners( false );
		cbEvent.removeAllItems();
		cbEvent.addItem( new EventRecordDisplayItem( EventRecord.EMPTY ) );
		cbEvent.addItem( new EventRecordDisplayItem( EventRecord.NEW ) );
		for( int i = 0; i < list.size(); i++ )
		{
			EventRecord er = list.get( i );
			EventRecordDisplayItem erdi = new EventRecordDisplayItem( er );
			cbEvent.addItem( erdi );
		}
		Log.d( TAG, "Number of Events: " + cbEvent.getItemCount() );
		selectEvent( EventRecord.EMPTY );
		enableListeners( true );
	}
	
	/**
	 * EMPTY and NEW come first, so selectEventType(EMPTY) can move the combo to index 0.
	 */
	public void setEventTypeList( ArrayList<EventType> list )
	{
		Log.t( TAG, "setEventTypeList( " + list.size() + " )" );
		
		enableListeners( false );
		cbEventType.removeAllItems();
		cbEventType.addItem( new EventTypeDisplayItem( EventType.EMPTY ) );
		cbEventType.addItem( new EventTypeDisplayItem( EventType.NEW ) );
		
		for( EventType type : list )
		{
			Log.d( TAG, "Adding " + type );
			cbEventType.addItem( new EventTypeDisplayItem( type ) );
		}
		Log.d( TAG, "Number of Types: " + cbEventType.getItemCount() );
		selectEventType( EventType.EMPTY );
		enableListeners( true );
	}
	
	/**
	 * The given list may hold subtypes of any type. Since only those of the currently selected
	 * type are kept, the type combo must be set before this is called.
	 */
	public void setEventSubTypeList( ArrayList<EventSubType> list )
	{
		Log.t( TAG, "setEventSubTypeList( " + list.size() + " )" );
		
		enableListeners( false );
		cbEventSubType.removeAllItems();
		
		cbEventSubType.addItem( new EventSubTypeDisplayItem( EventSubType.EMPTY ) );
		cbEventSubType.addItem( new EventSubTypeDisplayItem( EventSubType.NEW ) );
		
		for( EventSubType type : list )
		{
			// Only subtypes whose parent is the currently selected type are listed, matched by
			// name.
			if ( getSelectedEventType().matches( type.getType() ) )
			{
				cbEventSubType.addItem( new EventSubTypeDisplayItem( type ) );
			}
		}
		Log.d( TAG, "Item Count: " + cbEventSubType.getItemCount() );
		selectEventSubType( EventSubType.EMPTY );
		enableListeners( true );
	}
	
	/**
	 * Builds the notes-area text that parseNotes splits again: the description in square brackets,
	 * then the notes. EMPTY gives an empty area. A stored description longer than one character is
	 * used as it is, with the notes following the closing bracket directly. Otherwise the text is
	 * taken from the mobile name.
	 */
	public String displayNotes( EventRecord e )
	{
		Log.t( TAG, "displayNotes( " + e + " )" );

		if ( e == EventRecord.EMPTY )
		{
			return( "" );
		}
		else if ( e.getDescription().length() > 1 )
		{
			Log.t( TAG, "setting notes via desc + notes" );
			return( FileManager.readString(
					"[" + e.getDescription() + "]" +
					e.getNotes()
					));
		}
		else
		{
			Log.t( TAG, "setting notes via mobile data (no description)" );
			String text = e.getMobileData().getName();
			String conv = FileManager.readString( text );
			// With no stored description, whole words are taken from the mobile name while the
			// running description plus the next word stays under 20 characters. For example,
			// "Coffee shop on Main Street at noon" gives the description "Coffee shop on Main " and
			// the notes "Street at noon".
			String[] parts = conv.split("\\s+");
			int idx = 0;
			String desc = "";
			while ( ( idx < parts.length ) &&  ( ( desc.length() + parts[idx].length() ) < 20 ) )
			{
				desc += parts[idx++] +" ";
			}
			
			// A first word of 20 or more characters leaves the description empty, which gives "[]"
			// and puts every word in the notes. The description keeps the trailing space after its
			// last word.
			String notes = "[" + desc + "]\r\n";
			while ( idx < parts.length )
			{
				// Note words are joined with single spaces, with none after the last word.
				notes += parts[idx++] + ( ( idx < parts.length ) ? " " : "" );
			}
			return( notes );
		}
	}
	
	/**
	 * @return
	 * 		A string array, where [0] indicates the
	 * 		description and [1] indicates the notes
	 */
	public String[] parseNotes()
	{
		// Does the reverse of displayNotes. Text shorter than two characters cannot hold a
		// bracketed description, so the event's mobile name becomes the description and the text
		// itself becomes the notes.
		Log.t( TAG, "parseNotes()" );
		String notes = txtNotes.getText();
		String[] ret = new String[2];
		ret[1] = "";
		if ( notes == null )
		{
			ret[0] = getSelectedEvent().getMobileData().getName();
			Log.d( TAG, "Returning Name: " + ret[0] );
		}
		else if ( notes.length() < 2 )
		{
			ret[0] = getSelectedEvent().getMobileData().getName();
			ret[1] = notes;
			Log.d( TAG, "Returning Name: " + ret[0] );
			Log.d( TAG, "         Notes: " + ret[1] );
		}
		else
		{
			int start = notes.indexOf( '[' );
			if ( start < 0 )
			{
				// Back dial index for substring single pass
				start = -1;
			}
			// If no '[' is present, start stays -1, so the search and the substring begin at index
			// 0. If no ']' is present, end falls back to the length, so the whole rest is the
			// description. For example, "[Lunch]\r\nGood" gives "Lunch" as the description and
			// "Good" as the notes.
			int end = notes.indexOf( ']', start+1 );
			if ( end < 0 )
			{
				end = notes.length();
			}
			// Anything before the first '[' is dropped. Text without brackets, such as "Hello",
			// becomes the whole description and leaves the notes empty.
			ret[0] = notes.substring( start+1, end );
			if ( end+1 < notes.length() )
			{
				// Skips the separators, such as the "\r\n" displayNotes puts after the description.
				while( ( end+1 < notes.length() ) && notes.substring( end+1 ).matches( "(?s)^[\\r\\n\\s].*" ) )
					end++;
				ret[1] = notes.substring( end+1 );
			}
			Log.d( TAG, "Desc: "+ ret[0] );
			Log.d( TAG, "Note: "+ ret[1] );
		}
		return( ret );
	}
	
	public void resetForm( boolean clearTrip )
	{
		Log.t( TAG, "resetForm( " + clearTrip + " )" );
		
		// Event edits and trip edits are confirmed separately, so when both are pending there can
		// be two questions, and declining either one stops the reset.
		if ( eventChanged && !isChangeDiscardable() )
		{
			setMessage( TAG, "Event Reset cancelled" );
			return;
		}
		if ( tripChanged && !isChangeDiscardable() )
		{
			setMessage( TAG, "Trip Reset cancelled" );
			return;
		}
		eventChanged = false;
		nearbyTab.clear();
		// Clears the type and subtype selection first. With clearTrip, the whole trip selection is
		// dropped. Otherwise the selected event is reloaded from its record, which undoes unsaved
		// field edits, and since eventChanged was just cleared, selectEvent does not ask again.
		selectEventType( EventType.EMPTY );
		if ( clearTrip )
		{
			Log.d( TAG, "Clearing Trip Data..." );
			tripChanged = false;
			selectTrip( TripDbRecord.EMPTY );
		}
		else
		{
			Log.d( TAG, "Resetting form to selected event..." );
			selectEvent( getSelectedEvent() );
		}
	}
	
	/**
	 * Returns the answer of a yes/no dialog; callers treat true as leave to drop unsaved edits.
	 */
	public boolean isChangeDiscardable()
	{
		return( dialogs.yesNoDialog(
				"All changes will be lost. Continue?", "WARNING" )
			);
	}
	
	////////////////////////////////
	// Event Actions
	////////////////////////////////
	
	public void onTripSelect()
	{
		Log.t( TAG, "onTripSelect()" );
		TripDbRecord t = getSelectedTrip();
		Log.d( TAG, "TripRecord " + t + " selected" );
		// NEW opens a dialog asking for a name. A created trip is flagged as a trip change, the
		// trip list is reloaded, and the trip is opened before it is selected below. A cancelled
		// or failed dialog falls back to EMPTY.
		if ( t == TripDbRecord.NEW )
		{
			ComboDialog<TripDbRecordDisplayItem> cd = new ComboDialog<TripDbRecordDisplayItem>( "Trip", cbTrip );
			if ( cd.showComboDialog( frame ) )
			{
				String name = cd.getUserText();
				Log.d( TAG, "Creating new trip '"+ name +"'!" );
				TripDbRecord nt = controller.createTrip( name );
				if ( nt != TripDbRecord.EMPTY )
				{
					tripChanged = true;
					controller.updateTripList();
					// Opened as a chosen trip is; false only tells that it has no events yet
					controller.openTrip( nt );
					t = nt;
				}
			}
			else
			{
				if ( cd.isCancelled() )
				{
					setMessage( TAG, "New trip cancelled!" );
				}
				else
				{
					DmtController.setError( TAG, "Failed to create trip - " + cd.getReason() );
				}
				t = TripDbRecord.EMPTY;
			}
		}
		else if ( t != TripDbRecord.EMPTY )
		{
			// An existing trip first has the form cleared by resetForm(true) and is then opened.
			// If opening returns false, the method stops and the form stays as resetForm left it.
			resetForm( true );
			if ( !controller.openTrip( t ) )
			{
				return;
			}
		}
		// Every path that reaches here selects t in the combo and switches the controls to the
		// trip-selected state, EMPTY included.
		selectTrip( t );
		enableOnTripSelected();
	}
	
	public void onEventSelect()
	{
		Log.t( TAG, "onEventSelect()" );
		if ( eventChanged && !isChangeDiscardable() )
		{
			Log.d( TAG, "Event change aborted" );
			// The combo goes back to the event the form still shows, so Save keeps to it
			selectEventPart( shownEvent );
			return;
		}
		// Cleared before selectEvent, so it does not ask a second time.
		eventChanged = false;
		EventRecord e = getSelectedEvent();
		Log.d( TAG, "EventRecord " + e + " selected" );
		// NEW works as it does in onTripSelect. A created event marks the trip as changed, since
		// the trip's event list now differs, and the list is reloaded for its trip before the new
		// event is shown.
		if ( e == EventRecord.NEW )
		{
			ComboDialog<EventRecordDisplayItem> cd = new ComboDialog<EventRecordDisplayItem>( "Event", cbEvent );
			if ( cd.showComboDialog( frame ) )
			{
				String name = cd.getUserText();
				Log.d( TAG, "Creating new event '"+ name +"'!" );
				EventRecord ne = controller.createEvent( name );
				if ( ne != EventRecord.EMPTY )
				{
					tripChanged = true;
					controller.updateEventList( ne.getTripId() );
					e = ne;
				}
			}
			else
			{
				if ( cd.isCancelled() )
				{
					setMessage( TAG, "New event cancelled!" );
				}
				else
				{
					DmtController.setError( TAG, "Failed to create event - " + cd.getReason() );
				}
				e = EventRecord.EMPTY;
			}
		}
		selectEvent( e );
	}
	
	public void onEventTypeSelect()
	{
		Log.t( TAG, "onEventTypeSelect()" );
		EventType t = getSelectedEventType();
		Log.d( TAG, "EventType " + t + " selected" );
		// If NEW fails or is cancelled, t falls back to the type of the event's stored subtype, so
		// the combo returns to what the event holds rather than staying on NEW.
		if ( t == EventType.NEW )
		{
			EventRecord er = getSelectedEvent();
			ComboDialog<EventTypeDisplayItem> cd = new ComboDialog<EventTypeDisplayItem>( "Type", cbEventType );
			if ( cd.showComboDialog( frame ) )
			{
				String name = cd.getUserText();
				Log.d( TAG, "Creating new event type '"+ name +"'!" );
				EventType nt = controller.createEventType( name );
				if ( nt != EventType.EMPTY )
				{
					eventChanged = true;
					controller.updateEventTypeList();
					t = nt;
				}
				else
				{
					t = er.getEventSubType().getType();
				}
			}
			else
			{
				if ( cd.isCancelled() )
				{
					setMessage( TAG, "New event type cancelled!" );
				}
				else
				{
					DmtController.setError( TAG, "Failed to create event type - " + cd.getReason() );
				}
				t = er.getEventSubType().getType();
			}
		}
		selectEventType( t );
		enableOnEventTypeSelected();
	}
	
	public void onEventSubTypeSelect()
	{
		Log.t( TAG, "onEventSubTypeSelect()" );
		EventSubType t = getSelectedEventSubType();
		Log.d( TAG, "EventSubType " + t + " selected" );
		if ( t == EventSubType.NEW )
		{
			// The parent type is read before the dialog. A new subtype is created under it, and
			// the subtype list is reloaded for it. Failure or cancel returns to the event's stored
			// subtype.
			EventType et = getSelectedEventType();
			EventRecord er = getSelectedEvent();
			ComboDialog<EventSubTypeDisplayItem> cd = new ComboDialog<EventSubTypeDisplayItem>( "Subtype", cbEventSubType );
			if ( cd.showComboDialog( frame ) )
			{
				String name = cd.getUserText();
				Log.d( TAG, "Creating new event subtype '"+ name +"'!" );
				EventSubType nt = controller.createEventSubType( et, name );
				if ( nt != EventSubType.EMPTY )
				{
					eventChanged = true;
					controller.updateEventSubTypeList( et );
					t = nt;
				}
				else
				{
					t = er.getEventSubType();
				}
			}
			else
			{
				if ( cd.isCancelled() )
				{
					setMessage( TAG, "New event subtype cancelled!" );
				}
				else
				{
					DmtController.setError( TAG, "Failed to create event subtype - " + cd.getReason() );
				}
				t = er.getEventSubType();
			}
		}
		selectEventSubType( t );
	}
	
	public boolean isEventDataChanged()
	{
		Log.t( TAG, "isEventDataChanged()" );
		boolean isChanged;
		// Building the form record can report date errors as a side effect.
		EventRecord er = getEventDataFromForm();
		Log.d( TAG, "Comparing Objects:" );
		Log.d( TAG, "   Original: "+ getSelectedEvent() );
		Log.d( TAG, "       Form: "+ er );
		// getEventDataFromForm returns a fresh copy, so the two are compared by their file rows,
		// which hold every field.
		if ( er.generateCsvString().equals( getSelectedEvent().generateCsvString() ) )
		{
			isChanged = false;
		}
		else
		{
			isChanged = true;
		}
		return( isChanged );
	}
	
	/**
	 * Both open methods pass the chosen file to controller.openFile and differ only in the file
	 * filter and the title. A null trip leaves the form unchanged. Otherwise the trip is selected
	 * and the controls switch to the open-trip state, which locks the trip combo.
	 */
	public void openFile()
	{
		Log.t( TAG, "openFile()" );
		FileSelectionTool fc = new FileSelectionTool();
		fc.setBmkCsvFilter();
		if ( fc.display( frame, "CSV File" ) )
		{
			Log.d( TAG, "Opening " + fc.getFile().toString() + "..." );
			TripDbRecord trip = controller.openFile( fc.getFile() );
			if ( trip == null )
			{
				return;
			}
			selectTrip( trip );
			enableOnOpenTrip();
			setMessage( TAG, "Trip " + trip.getTripName() + " loaded" );
		}
	}
	
	/**
	 * Follows the same flow as openFile, but with the plain CSV filter.
	 */
	public void openLegacyFile()
	{
		Log.t( TAG, "openLegacyFile()" );
		FileSelectionTool fc = new FileSelectionTool();
		fc.setCsvFilter();
		if ( fc.display( frame, "Legacy CSV" ) )
		{
			Log.d( TAG, "Opening " + fc.getFile().toString() + "..." );
			TripDbRecord trip = controller.openFile( fc.getFile() );
			if ( trip == null )
			{
				return;
			}
			selectTrip( trip );
			enableOnOpenTrip();
			setMessage( TAG, "Trip " + trip.getTripName() + " loaded" );
		}
	}
	
	/**
	 * The controls change only when the controller reports that the file was written.
	 */
	public void saveAsFile()
	{
		Log.t( TAG, "saveAsFile()" );
		FileSelectionTool fc = new FileSelectionTool();
		fc.setCsvFilter();
		if ( fc.display( frame, "CSV File" ) )
		{
			if ( controller.saveAsFile( fc.getFile() ) )
			{
				enableOnSaveAs();
			}
		}
	}
	
	/**
	 * saveFile(true) writes the bookmark file, and the enables change only when it succeeds.
	 */
	public void saveBookmarkFile()
	{
		Log.t( TAG, "saveookmarkFile()" );
		if ( controller.saveFile( true ) )
		{
			enableOnBookmark();
		}
	}
	
	public void setEndTime()
	{
		Log.t( TAG, "setEndTime()" );
		// Sets the selected event's end time to the start of the next combo entry minus the travel
		// time between the two. For example, a next event at 12:00:00 and a reported duration of
		// 900 s give an end time of 11:45:00.
		int idx = cbEvent.getSelectedIndex();
		EventRecordDisplayItem erdi = (EventRecordDisplayItem) cbEvent.getSelectedItem();
		EventRecord er = erdi.getRecord();
		Log.d( TAG, "Event: "+ er.getDescription() + ", Time: "+ LocationRecord.getDateString( er.getMobileData().getDate() )
					+ ", Long: "+ er.getMobileData().getDate().getTime() );
		// The entry after the selection must exist, and the last entry has none.
		if ( ( idx + 1 ) >= cbEvent.getItemCount() )
		{
			DmtController.setError( TAG, "Cannot assign end time - last record!" );
			return;
		}
		DistanceRecord dr = DistanceRecord.EMPTY;
		EventRecord next = cbEvent.getItemAt( idx + 1 ).getRecord();
		boolean matches = er.getMobileData().getLocation().equals( next.getMobileData().getLocation() );
		Log.d( TAG, "Current Location: "+ er.getMobileData().getLocation().getDisplayString() );
		Log.d( TAG, "   Next Location: "+ next.getMobileData().getLocation().getDisplayString() );
		try
		{
			// A distance is kept only when the geocoder's last status is OK. Any other status, or
			// an IOException, leaves dr as EMPTY.
			dr = DmtController.getGeocoder().getDistance( er, next );
			String status = DmtController.getGeocoder().getLastRequestStatus();
			if ( status.equals( Geocoder.STATUS_OK ) )
			{
				erdi.setDistance( dr );
			}
			else
			{
				dr = DistanceRecord.EMPTY;
				DmtController.setError( TAG, "Last request failed, RC="+ status );
			}
		}
		catch ( IOException e )
		{
			Log.e( TAG, "Failed to get distance for "+ er +" - "+ e );
		}
		// Identical locations with no usable distance get a 1-second duration, so the end time
		// falls one second before the next event. A returned duration of zero is raised to 1
		// second in the same way.
		if ( ( dr == DistanceRecord.EMPTY ) && matches )
		{
			Log.d( TAG, "Locations match, using time - 1" );
			// Works on a copy, so the shared EMPTY instance is not filled with these values.
			dr = DistanceRecord.EMPTY.copy();
			dr.setOrigin( er.getGeoData() );
			dr.setDestination( next.getGeoData() );
			dr.setDistance( 0L );
			dr.setTextDistance( "same" );
			dr.setDuration( 1L );
			dr.setTextDuration( "1 sec" );
		}
		else if ( ( dr != DistanceRecord.EMPTY ) && ( dr.getDuration() == 0L ) )
		{
			dr.setDuration( 1L ); // artificial duration set to 1 second
		}
		if ( dr == DistanceRecord.EMPTY )
		{
			DmtController.setError( TAG, "Failed to assign end time" );
		}
		else
		{
			long time = next.getMobileData().getDate().getTime() 
						- ( dr.getDuration() * 1000L ); // subtract milliseconds
			Log.d( TAG, "Next Time: "+ LocationRecord.getDateString( next.getMobileData().getDate() ) +
						" ("+ next.getMobileData().getDate().getTime() + "), "+
						"Dur: "+ dr.getDuration() +", Result: "+ time );
			// The new end time is written into the record taken from the selected combo item, and
			// selectEvent then refreshes the fields from it, asking first if edits are pending.
			er.getMobileData().setEndTime( new Date( time ) );
			selectEvent( er );
			enableOnSetEndTime();
			setMessage( TAG, "End time set: " + LocationRecord.getDateString( er.getMobileData().getEndTime() ) );
		}
	}
	
	public void saveEvent()
	{
		Log.t( TAG, "saveEvent()" );
		EventRecord event = getEventDataFromForm();
		// The controller saves the form's record and returns the trip's event list, or null on
		// failure, in which case the flags and the form stay as they are. The flags are cleared
		// before setEventList, so its selectEvent(EMPTY) does not ask.
		ArrayList<EventRecord> list = controller.saveEvent( event );
		if ( list != null )
		{
			tripChanged = false;
			eventChanged = false;
			setEventList( list );
			enableOnSaveEvent();
			setMessage( TAG, "Event[" + event.getEventId() + "] - " + event.getDescription() + " Saved!" );
		}
	}
	
	public void deleteEvent()
	{
		Log.t( TAG, "deleteEvent()" );
		EventRecord er = getSelectedEvent();
		if ( !dialogs.yesNoDialog( "Do you really wish to delete "+ er +"?", "CAUTION" ) )
		{
			return;
		}
		// A removal marks the trip as changed, reloads the event list for the event's trip, and
		// clears the fields.
		if ( controller.removeEvent( er ) )
		{
			tripChanged = true;
			controller.updateEventList( er.getTripId() );
			selectEvent( EventRecord.EMPTY );
			enableOnDeleteEvent();
			DmtController.setMessage( TAG, "Event '"+ er +"' removed!" );
		}
	}
	
	public void closeTrip()
	{
		Log.t( TAG, "closeTrip()" );
		// Read before closing, because resetForm and setTripList then move the combo to EMPTY.
		String name = getSelectedTrip().getTripName();
		if ( eventChanged || tripChanged )
		{
			if ( !isChangeDiscardable() )
			{
				setMessage( TAG, "Close cancelled" );
				return;
			}
		}
		// closeFile returns the trips to list afterwards, or null when closing failed, which
		// leaves the form unchanged.
		ArrayList<TripDbRecord> trips = controller.closeFile();
		if ( trips != null )
		{
			resetForm( true );
			setTripList( trips );
			enableOnCloseTrip();
			setMessage( TAG, "Trip " + name + " closed" );
		}
	}
	
	public void geocodeLocation()
	{
		Log.t( TAG, "geocodeLocation()" );
		EventRecord guiData = getEventDataFromForm();
		// The GeoData objects are compared by identity, not by content. A differing object in the
		// form record is treated as a location edit, which the geocode would replace, so
		// confirmation is asked first.
		EventRecord storedData = getSelectedEvent();
		// Deny forced updates
		if ( ( guiData.getGeoData() != storedData.getGeoData() )
			&& !isChangeDiscardable() )
		{
			setMessage( TAG, "Geocode cancelled!" );
			return;
		}
		// The address searched is the form's formatted address. A single match is applied at once;
		// several matches go to the Search tab for the user to pick.
		ArrayList<MatchRecord> list = controller.geocode( guiData.getGeoData().getFormattedAddress() );
		if ( ( list == null ) || ( list.size() == 0 ) )
		{
			setMessage( TAG, "List empty, geocode failed" );
		}
		else if ( list.size() == 1 )
		{
			Log.d( TAG, "List returned a size of 1, exact match" );
			guiData.setGeoData( list.get( 0 ).getRecord() );
			selectEvent( guiData );
			// Set after selectEvent, which clears the flag, so the new location counts as unsaved
			// when it differs from the stored one.
			eventChanged = ( guiData.getGeoData() != storedData.getGeoData() );
			enableOnGeocode();
			setMessage( TAG, "Geocode successful!" );
		}
		else // (size > 1)
		{
			Log.d( TAG, "List returned "+ list.size() +" items, user action required" );
			nearbyTab.setNearbyLocations( list );
			tabbedPane.setSelectedIndex( 1 );
			setMessage( TAG, "Multiple associations exist!" );
		}
	}
	
	public void updateAssociation()
	{
		Log.t( TAG, "updateAssociation()" );
		EventRecord guiData = getEventDataFromForm();
		EventRecord storedData = getSelectedEvent();
		// Deny forced updates
		if ( ( guiData.getGeoData() != storedData.getGeoData() )
			&& !isChangeDiscardable() )
		{
			setMessage( TAG, "Update associatiation cancelled!" );
			return;
		}
		// The controller returns the updated record, or null when it could not settle on a single
		// association, in which case the Search tab is shown.
		guiData = controller.updateAssociation( guiData );
		if ( guiData != null )
		{
			selectEvent( guiData );
			eventChanged = ( guiData.getGeoData() != storedData.getGeoData() );
			enableOnUpdateAssociation();
			setMessage( TAG, "Association confirmed!" );
		}
		else
		{
			tabbedPane.setSelectedIndex( 1 );
			setMessage( TAG, "Multiple associations exist!" );
		}
	}
	
	public void saveTrip()
	{
		Log.t( TAG, "saveTrip()" );
		// commitChanges returns EMPTY on failure. Otherwise the saved trip's events are reloaded
		// into the combo.
		TripDbRecord tdr = controller.commitChanges();
		if ( tdr != TripDbRecord.EMPTY )
		{
			setEventList( tdr.getList() );
			enableOnSaveTrip();
			setMessage( TAG, "Trip["+ tdr.getTripId() +"] "+ tdr.getTripName() +
					" saved!" );
		}
	}
	
	/**
	 * Only clears the event flag and updates the controls; the record itself is not changed here.
	 */
	public void changeTrip()
	{
		Log.t( TAG, "changeTrip()" );
		eventChanged = false;
		enableOnChangeTrip();
		setMessage( TAG, "Event changed to new trip" );
	}
	
	public void setAssociation()
	{
		Log.t( TAG, "setAssociation()" );
		MatchRecord mr = nearbyTab.getSelectedObject();
		EventRecord er = controller.setAssociation( mr );
		if ( er != null )
		{
			// The match's geo location is copied into the record the controller returned before
			// the record is shown. The flag is set after selectEvent, which clears it, and tab 0
			// (Details) is brought back.
			er.getGeoData().setGeoLocation( mr.getRecord().getGeoLocation() );
			selectEvent( er );
			eventChanged = true;
			tabbedPane.setSelectedIndex( 0 );
			enableOnSetAssociation();
			setMessage( TAG, "Assigned new association to event" );
		}
	}
	
	public void dbConnect( boolean connect )
	{
		Log.t( TAG, "dbConnect( "+ connect +" )" );
		// After a disconnected start the lists are still empty: fill them as a connected start does
		if ( controller.connectToDb( connect ) && connect && ( cbTrip.getItemCount() == 0 ) )
		{
			controller.updateEventTypeList();
			controller.updateEventSubTypeList( EventType.EMPTY );
			controller.updateTripList();
		}
		// The enables follow the actual connection state, not the request, so a failed connect
		// shows the disconnected state.
		if ( DmtController.getDb().isConnected() )
		{
			enableOnDbConnect();
		}
		else
		{
			enableOnDbDisconnect();
		}
	}
	
	/**
	 * The removal question goes through the controller's dialog. Only a yes leads to the file
	 * chooser, and the enables change only when the import succeeds.
	 */
	public void importDb()
	{
		Log.t( TAG, "importDb()" );
		if ( DmtController.getInstance().yesNoDialog(
				"Do you wish to remove the existing database?",
				"Import Database"
			) )
		{
			FileSelectionTool fc = new FileSelectionTool();
			fc.setSqlFilter();
			if ( fc.display( DmtController.getDisplay().getFrame(), "SQL File" ) )
			{
				if ( DmtController.getInstance().importDb( fc.getFile() ) )
				{
					enableOnImportDb();
				}
			}
		}
		else
		{
			DmtController.setMessage( TAG, "Import Database Cancelled!" );
		}
	}
	
	/**
	 * The enables change only when the export succeeds.
	 */
	public void exportDb()
	{
		Log.t( TAG, "exportDb()" );
		FileSelectionTool fc = new FileSelectionTool();
		fc.setSqlFilter();
		if ( fc.display( DmtController.getDisplay().getFrame(), "SQL File" ) )
		{
			if ( DmtController.getInstance().exportDb( fc.getFile() ) )
			{
				enableOnExportDb();
			}
		}
	}
	
	/**
	 * The ExternalProgram gets this form as its close handler, so programStopped receives the
	 * command when the program ends and reverses these enables.
	 */
	public void startQgis()
	{
		Log.t( TAG, "startQgis()" );
		new ExternalProgram( EventForm.QGIS_PROGRAM, this ).start();
		enableOnQgisOpen();
	}
	
	/**
	 * The analysis form's enables are set before the form is shown.
	 */
	public void startAnalyzer()
	{
		Log.t( TAG, "startAnalyzer()" );
		AnalysisForm form = new AnalysisForm();
		enableOnAnalyzeOpen();
		form.display();
	}
	
	/**
	 * Compares the ended command with the two known commands by string equality; any other command
	 * changes nothing.
	 */
	@Override
	public void programStopped( String cmd )
	{
		Log.t( TAG, "programStopped()" );
		if ( cmd.equals( QGIS_PROGRAM ) )
		{
			enableOnQgisClose();
		}
		else if ( cmd.equals( ANALYZE_PROGRAM ) )
		{
			enableOnAnalyzeClose();
		}
	}
	
	public void closeProgram()
	{
		Log.t( TAG, "closeProgram()" );
		// This reads as (neither flag set) or (the user agrees), so with no pending edits no
		// question is asked.
		if ( !tripChanged && !eventChanged || isChangeDiscardable() )
		{
			// The user agreed to drop the event edits, so exitApplication asks only about the trip
			eventChanged = false;
			controller.exitProgram();
		}
		// This line is reached only when the exit did not go ahead; exitProgram ends the program.
		DmtController.setMessage( TAG, "Close Cancelled!" );
	}
	
	public void searchNearby()
	{
		Log.t( TAG, "searchNearby()" );
		// Searches around the event's recorded mobile location, not its geocoded address, using
		// the radius and keyword from the Search tab. Old results are cleared before the new list,
		// if any, is shown.
		EventRecord er = getSelectedEvent();
		ArrayList<MatchRecord> list =
			controller.searchNearby( er.getMobileData().getLocation(),
									 nearbyTab.getRadius(),
									 nearbyTab.getKeyword()
									);
		nearbyTab.clear();
		if ( ( list == null ) || ( list.size() == 0 ) )
		{
			setMessage( TAG, "List empty, geocode failed" );
		}
		else if ( list.size() > 0 )
		{
			Log.d( TAG, "List returned "+ list.size() +" items, user action required" );
			nearbyTab.setNearbyLocations( list );
			enableOnSearch();
			setMessage( TAG, "Search processing complete!" );
		}
	}
	
	/**
	 * In the start state, only the trip combo and the Exit button can be used; everything about
	 * events waits for a trip.
	 */
	@Override
	public void enableOnFormCreate()
	{
		Log.t( TAG, "enableOnFormCreate()" );
		
		eventMenu.enableOnFormCreate();
		nearbyTab.enableOnFormCreate();
		locationTab.enableOnFormCreate();
		btnSave.setEnabled( false );
		btnReset.setEnabled( false );
		btnDelete.setEnabled( false );
		btnClose.setEnabled( true );
		btnClose.setText( EXIT );
		cbTrip.setEnabled( true );
		cbEvent.setEnabled( false );
		txtDate.setEnabled( false );
		cbEventType.setEnabled( false );
		cbEventSubType.setEnabled( false );
		txtEndTime.setEnabled( false );
		txtNotes.setEnabled( false );
	}
	
	/**
	 * Any edit makes Save and Reset available.
	 */
	@Override
	public void enableOnChanged()
	{
		Log.t( TAG, "enableOnChanged()" );
		
		eventMenu.enableOnChanged();
		nearbyTab.enableOnChanged();
		locationTab.enableOnChanged();
		btnSave.setEnabled( true );
		btnReset.setEnabled( true );
	}
	
	@Override
	public void enableOnDbConnect()
	{
		Log.t( TAG, "enableOnDbConnect()" );
		
		eventMenu.enableOnDbConnect();
		nearbyTab.enableOnDbConnect();
		locationTab.enableOnDbConnect();
	}
	
	@Override
	public void enableOnDbDisconnect()
	{
		Log.t( TAG, "enableOnDbDisconnect()" );
		
		eventMenu.enableOnDbDisconnect();
		nearbyTab.enableOnDbDisconnect();
		locationTab.enableOnDbDisconnect();
	}
	
	/**
	 * An open trip locks the trip combo, so another trip can be chosen only after this one is
	 * closed, and it unlocks the event combo.
	 */
	@Override
	public void enableOnOpenTrip()
	{
		Log.t( TAG, "enableOnOpenTrip()" );
		
		eventMenu.enableOnOpenTrip();
		nearbyTab.enableOnOpenTrip();
		locationTab.enableOnOpenTrip();
		cbTrip.setEnabled( false );
		cbEvent.setEnabled( true );
		btnClose.setText( CLOSE );
	}
	
	@Override
	public void enableOnSaveAs()
	{
		Log.t( TAG, "enableOnSaveAs()" );
		
		eventMenu.enableOnSaveAs();
		nearbyTab.enableOnSaveAs();
		locationTab.enableOnSaveAs();
	}
	
	@Override
	public void enableOnBookmark()
	{
		Log.t( TAG, "enableOnBookmark()" );
		
		eventMenu.enableOnBookmark();
		nearbyTab.enableOnBookmark();
		locationTab.enableOnBookmark();
	}

	@Override
	public void enableOnSetEndTime()
	{
		Log.t( TAG, "enableOnSetEndTime()" );
		
		eventMenu.enableOnSetEndTime();
		nearbyTab.enableOnSetEndTime();
		locationTab.enableOnSetEndTime();
	}
	
	@Override
	public void enableOnSaveTrip()
	{
		Log.t( TAG, "enableOnSaveTrip()" );
		
		eventMenu.enableOnSaveTrip();
		nearbyTab.enableOnSaveTrip();
		locationTab.enableOnSaveTrip();
	}
	
	@Override
	public void enableOnImportDb()
	{
		Log.t( TAG, "enableOnImportDb()" );
		
		eventMenu.enableOnImportDb();
		nearbyTab.enableOnImportDb();
		locationTab.enableOnImportDb();
	}
	
	@Override
	public void enableOnExportDb()
	{
		Log.t( TAG, "enableOnExportDb()" );
		
		eventMenu.enableOnExportDb();
		nearbyTab.enableOnExportDb();
		locationTab.enableOnExportDb();
	}
	
	@Override
	public void enableOnQgisOpen()
	{
		Log.t( TAG, "enableOnQgisOpen()" );
		
		eventMenu.enableOnQgisOpen();
		nearbyTab.enableOnQgisOpen();
		locationTab.enableOnQgisOpen();
	}
	
	@Override
	public void enableOnQgisClose()
	{
		Log.t( TAG, "enableOnQgisClose()" );
		
		eventMenu.enableOnQgisClose();
		nearbyTab.enableOnQgisClose();
		locationTab.enableOnQgisClose();
	}
	
	@Override
	public void enableOnAnalyzeOpen()
	{
		Log.t( TAG, "enableOnAnalyzeOpen()" );
		
		eventMenu.enableOnAnalyzeOpen();
		nearbyTab.enableOnAnalyzeOpen();
		locationTab.enableOnAnalyzeOpen();
	}
	
	@Override
	public void enableOnAnalyzeClose()
	{
		Log.t( TAG, "enableOnAnalyzeClose()" );
		
		eventMenu.enableOnAnalyzeClose();
		nearbyTab.enableOnAnalyzeClose();
		locationTab.enableOnAnalyzeClose();
	}

	@Override
	public void enableOnResetEvent()
	{
		Log.t( TAG, "enableOnResetEvent()" );
		
		eventMenu.enableOnResetEvent();
		nearbyTab.enableOnResetEvent();
		locationTab.enableOnResetEvent();
	}
	
	@Override
	public void enableOnDeleteEvent()
	{
		Log.t( TAG, "enableOnDeleteEvent()" );
		
		eventMenu.enableOnDeleteEvent();
		nearbyTab.enableOnDeleteEvent();
		locationTab.enableOnDeleteEvent();
	}
	
	@Override
	public void enableOnSaveEvent()
	{
		Log.t( TAG, "enableOnSaveEvent()" );
		
		eventMenu.enableOnSaveEvent();
		nearbyTab.enableOnSaveEvent();
		locationTab.enableOnSaveEvent();
	}

	/**
	 * Returns the form to the start state, except that btnClose keeps its current enabled state.
	 */
	@Override
	public void enableOnCloseTrip()
	{
		Log.t( TAG, "enableOnCloseTrip()" );
		
		eventMenu.enableOnCloseTrip();
		nearbyTab.enableOnCloseTrip();
		locationTab.enableOnCloseTrip();
		btnSave.setEnabled( false );
		btnReset.setEnabled( false );
		btnDelete.setEnabled( false );
		btnClose.setText( EXIT );
		cbTrip.setEnabled( true );
		cbEvent.setEnabled( false );
		txtDate.setEnabled( false );
		cbEventType.setEnabled( false );
		cbEventSubType.setEnabled( false );
		txtEndTime.setEnabled( false );
		txtNotes.setEnabled( false );
	}
	
	/**
	 * Type and subtype stay disabled until an event is selected.
	 */
	@Override
	public void enableOnTripSelected()
	{
		Log.t( TAG, "enableOnTripSelected()" );
		
		eventMenu.enableOnTripSelected();
		nearbyTab.enableOnTripSelected();
		locationTab.enableOnTripSelected();
		btnClose.setText( CLOSE );
		cbTrip.setEnabled( false );
		cbEvent.setEnabled( true );
		cbEventType.setEnabled( false );
		cbEventSubType.setEnabled( false );
	}
	
	@Override
	public void enableOnEventSelected( boolean editableEvent )
	{
		Log.t( TAG, "enableOnEventSelected( " + editableEvent + " )" );
		
		eventMenu.enableOnEventSelected( editableEvent );
		nearbyTab.enableOnEventSelected( editableEvent );
		locationTab.enableOnEventSelected( editableEvent );
		btnSave.setEnabled( true );
		btnReset.setEnabled( true );
		btnDelete.setEnabled( editableEvent );
		// The subtype combo depends on whether the selected event's stored subtype has a real
		// type, not on editableEvent. Save and Reset are enabled even for EMPTY.
		boolean editableSubType = ( getSelectedEvent().getEventSubType().getType() != EventType.EMPTY );
		txtDate.setEnabled( editableEvent );
		cbEventType.setEnabled( editableEvent );
		cbEventSubType.setEnabled( editableSubType ); // enabled if valid type
		txtEndTime.setEnabled( editableEvent );
		txtNotes.setEnabled( editableEvent );
	}
	
	@Override
	public void enableOnEventTypeSelected()
	{
		Log.t( TAG, "enableOnEventTypeSelected()" );
		
		eventMenu.enableOnEventTypeSelected();
		nearbyTab.enableOnEventTypeSelected();
		locationTab.enableOnEventTypeSelected();
		boolean editableEvent = ( getSelectedEvent() != EventRecord.EMPTY );
		cbEventSubType.setEnabled( editableEvent ); // enabled if an event is selected
	}
	
	@Override
	public void enableOnEventSubTypeSelected()
	{
		Log.t( TAG, "enableOnEventSubTypeSelected()" );
		
		eventMenu.enableOnEventSubTypeSelected();
		nearbyTab.enableOnEventSubTypeSelected();
		locationTab.enableOnEventSubTypeSelected();
	}

	@Override
	public void enableOnSetAssociation()
	{
		Log.t( TAG, "enableOnSetAssociation()" );
		
		eventMenu.enableOnSetAssociation();
		nearbyTab.enableOnSetAssociation();
		locationTab.enableOnSetAssociation();
	}

	/**
	 * Also brings the Search tab forward to show the results.
	 */
	@Override
	public void enableOnSearch()
	{
		Log.t( TAG, "enableOnSearch()" );
		
		eventMenu.enableOnSearch();
		nearbyTab.enableOnSearch();
		locationTab.enableOnSearch();
		tabbedPane.setSelectedIndex( 1 );
	}
	
	@Override
	public void enableOnRefresh()
	{
		Log.t( TAG, "enableOnRefresh()" );
		
		eventMenu.enableOnRefresh();
		nearbyTab.enableOnRefresh();
		locationTab.enableOnRefresh();
	}
	
	@Override
	public void enableOnMatchSelected()
	{
		Log.t( TAG, "enableOnMatchSelected()" );
		
		eventMenu.enableOnMatchSelected();
		nearbyTab.enableOnMatchSelected();
		locationTab.enableOnMatchSelected();
	}

	@Override
	public void enableOnGeocode()
	{
		Log.t( TAG, "enableOnGeocode()" );
		
		eventMenu.enableOnGeocode();
		nearbyTab.enableOnGeocode();
		locationTab.enableOnGeocode();
	}
	
	@Override
	public void enableOnChangeTrip()
	{
		Log.t( TAG, "enableOnChangeTrip()" );
		
		eventMenu.enableOnChangeTrip();
		nearbyTab.enableOnChangeTrip();
		locationTab.enableOnChangeTrip();
	}
	
	@Override
	public void enableOnUpdateAssociation()
	{
		Log.t( TAG, "enableOnUpdateAssociation()" );
		
		eventMenu.enableOnUpdateAssociation();
		nearbyTab.enableOnUpdateAssociation();
		locationTab.enableOnUpdateAssociation();
	}
}
