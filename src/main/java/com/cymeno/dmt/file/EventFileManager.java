/*
 * Specialises FileManager for ".bmk" files whose first line is a trip header and whose remaining
 * lines are event records. The list items are already EventRecords, so both conversion hooks
 * return their argument unchanged. On reading, the header comes from
 * TripDbRecord.buildFromCsvArray and each later line from EventRecord.buildFromCsvArray; writing
 * uses each record's generateCsvString.
 */
package com.cymeno.dmt.file;

import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LogTranslator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/*========================================================================================+\
|| Methods for saving and reading lists of events from a CSV file
\+========================================================================================*/

public class EventFileManager extends FileManager<TripDbRecord,EventRecord> {
	public static final String TAG = EventFileManager.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);
	
	//*=========================================================================================
	// Constructors
	//*=========================================================================================
	public EventFileManager(String basename) {
		// The postfix is stripped first; for example, "trip_5.bmk" becomes "trip". The null file
		// then makes the base class place the original at trip.bmk in the base directory.
		super(null,stripBasePostfix(basename));
	}
	public EventFileManager(File file) {
		super(file);
	}
	public EventFileManager(File file, String basename) {
		super(file,basename);
	}
	public EventFileManager(File file, String basename, boolean overwrite) {
		super(file,basename,overwrite);
	}
	
	//*=========================================================================================
	// Methods
	//*=========================================================================================
	@Override
	public String getExtension() {
		// Replaces ".csv" in both the original and the working file names.
		return ".bmk";
	} 
	
	@Override
	protected EventRecord itemToEvent(EventRecord item) {
		return item;
	}
	@Override
	protected EventRecord eventToItem(EventRecord event) {
		return event;
	}
	//*=========================================================================================
	// CSV Helper Methods
	//*=========================================================================================

	@Override
	protected TripDbRecord readHeader(BufferedReader br) throws IOException {
		Log.t(TAG,"readHeader( "+br+" )");
		String[] strings = super.parseLine(br);
		TripDbRecord h = TripDbRecord.buildFromCsvArray(strings);
		// Relies on the base constructor having set originalFile before read runs. The header
		// takes the original's name without its extension, even when the data came from the
		// working file.
		h.setFileName(DmtUtils.removeExtension(this.originalFile.getName()));
		return h;
	}
	@Override
	protected EventRecord readListItem(String[] strings) throws IOException {
		Log.t(TAG,"readCsvString( "+strings.length+" )");
		return EventRecord.buildFromCsvArray(strings);
	}
	
	//*=========================================================================================
	// CSV List Methods
	//*=========================================================================================

	@Override
	protected boolean writeHeader(FileWriter fw, TripDbRecord h) throws IOException {
 	    // Always returns true, so FileManager.write counts the header as one written line.
 	    fw.append(h.generateCsvString()+"\n");
		return true;
	}
	@Override
	protected String getListItemString(EventRecord e) {
		return e.generateCsvString();
	}

}
