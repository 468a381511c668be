/*
 * Builds the application's menu bar of File, Db and GIS menus and turns its items on and off
 * through the EventEnabler hooks as the form changes state. initialize must be called before any
 * hook, because the items are only created there. Every item reports to one shared
 * EventMenuActionListener. The database connection state lives only in miDbConnect's text, which
 * switches between CONNECT and DISCONNECT; several hooks read that text to decide whether database
 * items may be enabled.
 */
package com.cymeno.dmt.ui;

import com.cymeno.dmt.ui.listeners.EventEnabler;
import com.cymeno.dmt.ui.listeners.EventMenuActionListener;
import com.cymeno.dmt.util.LogTranslator;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class EventFormMenu extends JMenuBar  implements EventEnabler {
	private static final long serialVersionUID = -8969626602964137020L;

	/**
	 * A submenu rather than an item, holding the two open choices, CSV and legacy CSV.
	 */
	private JMenu menuFileOpen;	
	private JMenuItem miFileOpenCsv;
	private JMenuItem miFileOpenLegacy;
	private JMenuItem miFileClose;
	private JMenuItem miFileSave;
	private JMenuItem miFileSaveAs;
	private JMenuItem miBookmark;
	private JMenuItem miSetEndTime;	
	private JMenuItem miExit;
	
	private JMenuItem miDbConnect;
	private JMenuItem miDbUpdate;
	private JMenuItem miDbExport;
	private JMenuItem miDbImport;
	private JMenuItem miDbExportTrip;
	
	private JMenuItem miGisView;
	private JMenuItem miGisAnalyze;
	
	public static final String TAG = EventFormMenu.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);

	/**
	 * Item labels; a JMenuItem's action command defaults to its text, so these strings also reach
	 * the shared listener. Changing one changes what the listener receives.
	 */
	public static final String CSV_FILE = "CSV File";	
	public static final String LEGACY_FILE = "Legacy CSV";
	public static final String CLOSE = "Close";	
	public static final String SAVE = "Save";	
	public static final String SAVE_AS = "Save As...";	
	public static final String BOOKMARK = "Bookmark";
	public static final String SET_END_TIME = "Set End Time";	
	public static final String EXIT = "Exit";
	public static final String CONNECT = "Connect";
	public static final String DISCONNECT = "Disconnect";
	public static final String COMMIT_DB = "Commit to Db"; 
	public static final String IMPORT_DB = "Import Db";
	public static final String EXPORT_DB = "Export Db"; 
	public static final String EXPORT_TRIP = "Export Trip"; 
	public static final String GIS_VIEW = "View";
	public static final String ANALYZE = "Analyze";
	
	public void initialize() {
		Log.t(TAG,"initialize()");
		
		initializeMenu();	
	}
	
	private void initializeMenu( ) {
		// Parsed from the AWT keystroke string form; Ctrl+O opens CSV, Ctrl+E sets the end time
		// and Ctrl+X exits.
		KeyStroke ctrlOKeyStroke = KeyStroke.getKeyStroke("control O");
		KeyStroke ctrlXKeyStroke = KeyStroke.getKeyStroke("control X");
		KeyStroke ctrlEKeyStroke = KeyStroke.getKeyStroke("control E");
		
		EventMenuActionListener listener = new EventMenuActionListener();
		
		
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
			
		menuFileOpen = new JMenu("Open...");
		menuFileOpen.setMnemonic(KeyEvent.VK_O);
		fileMenu.add(menuFileOpen);
			
		miFileOpenCsv = new JMenuItem(CSV_FILE);
		miFileOpenCsv.setMnemonic(KeyEvent.VK_V);
		miFileOpenCsv.setAccelerator(ctrlOKeyStroke);
		miFileOpenCsv.addActionListener(listener);
		menuFileOpen.add(miFileOpenCsv);
		
		miFileOpenLegacy = new JMenuItem(LEGACY_FILE);
		miFileOpenLegacy.addActionListener(listener);
		menuFileOpen.add(miFileOpenLegacy); 
		
		miFileClose = new JMenuItem(CLOSE);
		miFileClose.setMnemonic(KeyEvent.VK_C);
		miFileClose.addActionListener(listener);
		fileMenu.add(miFileClose);
		fileMenu.addSeparator();
		
		miFileSave = new JMenuItem(SAVE);
		miFileSave.setMnemonic(KeyEvent.VK_S);
		miFileSave.addActionListener(listener);
		fileMenu.add(miFileSave);
		
		miFileSaveAs = new JMenuItem(SAVE_AS);
		miFileSaveAs.setMnemonic(KeyEvent.VK_A);
		miFileSaveAs.addActionListener(listener);
		fileMenu.add(miFileSaveAs);
		
		miBookmark = new JMenuItem(BOOKMARK);
		miBookmark.setMnemonic(KeyEvent.VK_B);
		miBookmark.addActionListener(listener);
		fileMenu.add(miBookmark);
		
		fileMenu.addSeparator();
		miSetEndTime = new JMenuItem(SET_END_TIME);
		miSetEndTime.setMnemonic(KeyEvent.VK_T);
		miSetEndTime.setAccelerator(ctrlEKeyStroke);
		miSetEndTime.addActionListener(listener);
		fileMenu.add(miSetEndTime);
		
		fileMenu.addSeparator();
		// This constructor sets the mnemonic directly, the same as a separate setMnemonic call.
		miExit = new JMenuItem(EXIT, KeyEvent.VK_X);		
		miExit.setAccelerator(ctrlXKeyStroke);
		miExit.addActionListener(listener);
		fileMenu.add(miExit);
		add(fileMenu);
		
		JMenu dbMenu = new JMenu("Db");
		dbMenu.setMnemonic(KeyEvent.VK_D);

		miDbConnect = new JMenuItem(CONNECT);
		miDbConnect.addActionListener(listener);
		dbMenu.add(miDbConnect);
	
		miDbUpdate = new JMenuItem(COMMIT_DB, KeyEvent.VK_U);
		miDbUpdate.addActionListener(listener);
		dbMenu.add(miDbUpdate);

		miDbExportTrip = new JMenuItem(EXPORT_TRIP, KeyEvent.VK_T);
		miDbExportTrip.addActionListener(listener);
		dbMenu.add(miDbExportTrip);
		
		dbMenu.addSeparator();
		
		miDbImport = new JMenuItem(IMPORT_DB);
		miDbImport.setMnemonic(KeyEvent.VK_I);
		miDbImport.addActionListener(listener);
		dbMenu.add(miDbImport);
		
		miDbExport = new JMenuItem(EXPORT_DB);
		miDbExport.setMnemonic(KeyEvent.VK_E);
		miDbExport.addActionListener(listener);
		dbMenu.add(miDbExport);
		
		add(dbMenu);
	
		// The GIS menu itself gets no mnemonic, unlike File and Db; its items still have one.
		JMenu gisMenu = new JMenu("GIS");
		miGisView = new JMenuItem(GIS_VIEW);
		miGisView.setMnemonic(KeyEvent.VK_G);
		miGisView.addActionListener(listener);
		gisMenu.add(miGisView);
		
		miGisAnalyze = new JMenuItem(ANALYZE);
		miGisAnalyze.setMnemonic(KeyEvent.VK_Z);
		miGisAnalyze.addActionListener(listener);
		gisMenu.add(miGisAnalyze);
		
		add(gisMenu);
	}
	
	/**
	 * Resets items to the no-trip state. miDbImport is only switched on, never off, here, and
	 * miDbExport is left untouched, so both keep whatever the connect and disconnect hooks set.
	 */
	@Override
	public void enableOnFormCreate() {
		miFileOpenCsv.setEnabled(true);
		miFileOpenLegacy.setEnabled(true);
		miFileSave.setEnabled(false);
		miFileSaveAs.setEnabled(false);
		miBookmark.setEnabled(false);
		miFileClose.setEnabled(false);
		miSetEndTime.setEnabled(false);
		miDbConnect.setEnabled(true);
		miDbUpdate.setEnabled(false);
		miGisView.setEnabled(false);	
		miGisAnalyze.setEnabled(false);
		miDbExportTrip.setEnabled(false);
		
		// Import is only offered while connected to the db.
		if (miDbConnect.getText().equals(DISCONNECT))
			miDbImport.setEnabled(true);
		
	}
	
	@Override
	public void enableOnChanged() {		
		// Any change makes the trip savable and bookmarkable again.
		miBookmark.setEnabled(true);
		miFileSave.setEnabled(true);		
	}

	@Override
	public void enableOnDbConnect() {
		// The other hooks test connection state by comparing the text against DISCONNECT.
		miDbConnect.setText(DISCONNECT);
		// Exporting the database needs only a connection, not an open trip.
		miDbExport.setEnabled(true);
		// Commit comes back for a trip opened from a file, as enableOnOpenTrip offers it
		miDbUpdate.setEnabled(miFileSaveAs.isEnabled());
	}

	@Override
	public void enableOnDbDisconnect() {
		// Disconnecting turns off every item that needs the connection.
		miDbConnect.setText(CONNECT);
		// miDbConnect's text goes back to CONNECT first, so later hooks that compare it with
		// DISCONNECT treat the database as closed.
		miDbUpdate.setEnabled(false);
		miDbExport.setEnabled(false);
		miDbImport.setEnabled(false);
		miDbExportTrip.setEnabled(false);
	}

	/**
	 * While a trip is open, the open items are off and close, save-as, bookmark and both GIS items
	 * are on; commit is offered only if already connected.
	 */
	@Override
	public void enableOnOpenTrip() {
		miFileOpenCsv.setEnabled(false);
		miFileOpenLegacy.setEnabled(false);
		miFileClose.setEnabled(true);
		miFileSaveAs.setEnabled(true);
		miBookmark.setEnabled(true);

		if (miDbConnect.getText().equals(DISCONNECT))
			miDbUpdate.setEnabled(true);
		
		miGisView.setEnabled(true);	
		miGisAnalyze.setEnabled(true);
	}

	/**
	 * Hooks left empty in this class do not change the menu.
	 */
	@Override
	public void enableOnSaveAs() {
	}

	@Override
	public void enableOnBookmark() {
		// Bookmark stays off until enableOnChanged or enableOnOpenTrip turns it back on.
		miBookmark.setEnabled(false);
	}

	@Override
	public void enableOnSetEndTime() {
	}

	@Override
	public void enableOnSaveTrip() {		
		// Commit to Db is turned off after a trip save until enableOnOpenTrip or enableOnDbConnect
		// enables it again.
		miDbUpdate.setEnabled(false);
	}

	@Override
	public void enableOnImportDb() {
	}

	@Override
	public void enableOnExportDb() {
		// Export is disabled after one export; enableOnDbConnect is the hook here that re-enables
		// it.
		miDbExport.setEnabled(false);	
	}

	@Override
	public void enableOnQgisOpen() {
		// The View and Analyze pairs keep each window from being opened twice: opening disables
		// the item and closing enables it again.
		miGisView.setEnabled(false);		
	}

	@Override
	public void enableOnQgisClose() {
		miGisView.setEnabled(true);	
	}

	@Override
	public void enableOnAnalyzeOpen() {
		miGisAnalyze.setEnabled(false);
		
	}

	@Override
	public void enableOnAnalyzeClose() {
		miGisAnalyze.setEnabled(true);
		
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
	 * Mirrors enableOnFormCreate except that miDbConnect is left alone and miDbExportTrip is
	 * disabled.
	 */
	@Override
	public void enableOnCloseTrip() {
		miFileOpenCsv.setEnabled(true);
		miFileOpenLegacy.setEnabled(true);
		miFileSave.setEnabled(false);
		miFileSaveAs.setEnabled(false);
		miBookmark.setEnabled(false);
		miFileClose.setEnabled(false);
		miSetEndTime.setEnabled(false);
		miDbUpdate.setEnabled(false);
		miDbExportTrip.setEnabled(false);
		miGisView.setEnabled(false);	
		miGisAnalyze.setEnabled(false);
		
		// Import is only offered while connected to the db.
		if (miDbConnect.getText().equals(DISCONNECT))
			miDbImport.setEnabled(true);
	}

	/**
	 * Selecting a trip disables import and enables trip export and both GIS items, with no check
	 * of the connection text.
	 */
	@Override
	public void enableOnTripSelected() {
		miFileOpenCsv.setEnabled(false);
		miFileOpenLegacy.setEnabled(false);
		miFileClose.setEnabled(true);
		miDbImport.setEnabled(false);
		miDbExportTrip.setEnabled(true);
		miGisView.setEnabled(true);	
		miGisAnalyze.setEnabled(true);
	}

	@Override
	public void enableOnEventSelected(boolean isEventDirty) {
		// Save is enabled for any selected event, while Set End Time needs the event to be dirty.
		miFileSave.setEnabled(true);	
		miSetEndTime.setEnabled(isEventDirty);
	}

	@Override
	public void enableOnEventTypeSelected() {
	}

	@Override
	public void enableOnEventSubTypeSelected() {
	}

	@Override
	public void enableOnSetAssociation() {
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
