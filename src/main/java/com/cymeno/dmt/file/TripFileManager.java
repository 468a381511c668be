/*
 * Reads and writes trip CSV files whose first line is a TripRecord and whose remaining lines are
 * LocationRecords. Each location is wrapped in an EventRecord, so the shared FileManager logic
 * works on events, and eventToItem unwraps it again. When overwriting the original, header and
 * rows go back out in trip format. Otherwise they use event format under a TripDbRecord header
 * that carries the trip name. getAvailableTrips lists the storage directory and returns each file
 * name without its last extension.
 */
package com.cymeno.dmt.file;

import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LogTranslator;
import com.cymeno.shared.types.LocationRecord;
import com.cymeno.shared.types.TripRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class TripFileManager extends FileManager<TripRecord, LocationRecord> {
	/*
	 * Constants, Statics, Etc.
	 */
	public static final String TAG = TripFileManager.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);

	/*
	 * Static Methods
	 */
	public static ArrayList<String> getAvailableTrips() throws IOException {
        Log.d(TAG, "getAvailableTrips()");
        File parentDir = FileManager.getAlbumStorageDir();

        Log.d(TAG, "Reading " + parentDir + "...");
        ArrayList<String> fileNames = new ArrayList<String>();
        // listFiles gives null when the path is not a readable directory, and in that case an
        // empty list is returned.
        File[] files = parentDir.listFiles();
        if (files!= null) {
			Log.d(TAG, "Number of files: " + files.length);
            for(int i=0; i<files.length; i++) {
                // Remove file ending from name
                String name = files[i].getName();
                // Removes the last dot and everything after it, so "trip.2.csv" becomes "trip.2",
                // a name without a dot stays as it is, and ".csv" becomes an empty string.
                fileNames.add(name.replaceFirst("[.][^.]+$", ""));
				Log.d(TAG, "Adding File '" + files[i].getName() + "'");
            }
        }
        return fileNames;
    }


	/*
	 * Constructor(s)
	 */
	public TripFileManager(String fileName) {
		// No source file is given here, and the name is first passed through stripBasePostfix.
		super(null, stripBasePostfix(fileName));
	}

	public TripFileManager(File file) {
		super(file);
	}

	public TripFileManager(File file, String newFileName) {
		// Uses the two-argument superclass constructor, which leaves forceRead to FileManager.
		super(file, newFileName);
	}

	public TripFileManager(File file, String newFileName, boolean forceRead) {
		super(file, newFileName, forceRead);
	}

	/*
	 * Overridden Functions
	 */
	@Override protected EventRecord itemToEvent(LocationRecord l) {
		// Each location gets a new EventRecord wrapper.
		return new EventRecord(l);
	}
	@Override protected LocationRecord eventToItem(EventRecord r) {
		// Gives back the location held inside the event.
		return r.getMobileData();
	}

	@Override protected TripRecord readHeader(BufferedReader lineReader) throws IOException {
		Log.t(TAG, "readHeader( " + lineReader + " )");
		String[] strData = super.parseLine(lineReader);
		TripRecord r = TripRecord.buildFromCsvArray(strData);
		// The file name replaces any name from the CSV, with its extension removed.
		r.setFileName(DmtUtils.removeExtension(originalFile.getName()));
		return r;
	}

	@Override protected EventRecord readListItem(String[] arr) throws IOException {
		Log.t(TAG, "readCsvString( " + arr.length + " )");
		// Each row is parsed as a location, then wrapped.
		return itemToEvent(LocationRecord.buildFromCsvArray(arr));
	}

	/**
	 * When overwriting, the header keeps the trip format of the original file. Otherwise the rows
	 * are events, so it is the event file's trip record.
	 */
	@Override protected boolean writeHeader(FileWriter writer, TripRecord header) throws IOException {
		if( overWriteOriginal )
			writer.append(header.generateCsvString() + "\n");
		else
			writer.append(new TripDbRecord(0, header.getTripName()).generateCsvString() + "\n");
		return true;
	}

	@Override protected String getListItemString(EventRecord item) {
		// Overwriting writes only the location part of each event, which matches the original row
		// format.
		if( overWriteOriginal )
			return item.getMobileData().generateCsvString();
		else
			return item.generateCsvString();
	}

}
